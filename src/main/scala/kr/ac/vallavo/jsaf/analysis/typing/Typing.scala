/*
 * Runs the abstract interpretation of a CFG to a fixpoint and gathers what it finds. analyze seeds
 * the top function's entry and drains the worklist. It then invokes the event handlers found in
 * the heap and, in library mode, functions never reached, until their effects stop growing.
 * Finally it steps every state again with record set, so bugs and API uses are collected over the
 * final states. step runs one (node, context) through an Eval, whose exec and ev interpret
 * commands and expressions. joinSt stores states that grow and queues them, and deps wakes callers
 * when a callee's exit changes.
 */
package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.Shell
import kr.ac.vallavo.jsaf.analysis.cfg._
import kr.ac.vallavo.jsaf.analysis.typing.Ops._
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.analysis.typing.models.ModelManager
import kr.ac.vallavo.jsaf.instrument.DumpedHeapReader
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.{NodeRelation, Span}
import scala.collection.mutable
import scala.util.control.ControlThrowable

/** A state: the heap, and the value returned (at exits) or thrown (exception edges, catch, finally). */
case class St(h: Heap, r: Value) {
  def +(o: St): St = St(h + o.h, r + o.r)
  /**
   * this is below o when both its value and its heap are; joinSt uses this to skip states that add
   * nothing.
   */
  def <=(o: St): Boolean = r <= o.r && h <= o.h
}

/** Ends a path that cannot go on: a definite error, or a callee with no result yet. */
private object Stop extends ControlThrowable

/**
 * The abstract interpreter: a worklist fixpoint over (node, context) states. A function invocation keeps its locals
 * in the object Loc("env" + fid, context); a call joins the callee's entry state and reads its exit summary, and
 * callers run again when a summary grows.
 */
class Typing(val cfg: CFG, quiet: Boolean, locclone: Boolean) extends TypingInterface {
  protected def mode: Int = Config.contextSensitivityMode
  protected def loopSens: Boolean = Config.loopSensitiveMode
  type K = (Node, Ctx)
  val states = mutable.HashMap[K, St]()
  /**
   * Pending states in insertion order; being a set, a state queued twice runs once.
   */
  private val work = mutable.LinkedHashSet[K]()
  /**
   * For each callee invocation (fid, context), the call sites (node, caller context) to re-run
   * when its exit or exception exit grows.
   */
  private val deps = mutable.HashMap[(Int, Ctx), mutable.Set[K]]()
  private val bugs = mutable.LinkedHashSet[BugFact]()
  private val apis = mutable.LinkedHashSet[(Span, String)]()
  /**
   * Callee fids seen at each call node; filled only for nodes with a non-negative label.
   */
  private val calls = mutable.HashMap[Node, Set[Int]]()
  /** The functions reached (user functions entered, natives called). */
  val reached = mutable.Set[Int]()
  /**
   * Global names of the initial heap: reads of them are recorded as API uses, and dump hides
   * global properties equal to those in initG.
   */
  private var initNames = Set[String]()
  private var initG = Obj()
  /**
   * The Eval created most recently; callback calls through it, so calls from a model start at the
   * node being evaluated.
   */
  private var cur: Eval = _
  /**
   * True only during the final pass of analyze. fail, api and get record only then.
   */
  private var record = false
  /** The heap after the program, its event handlers and (library mode) its uncalled functions. */
  var finalHeap = Heap()
  private val G = Value.loc(Loc.Global)
  /**
   * Call-site node for the calls analyze makes from outside the program.
   */
  private val ext = Node(0, -1)

  def bugFacts: List[BugFact] = bugs.toList
  def apiUses: List[(Span, String)] = apis.toList
  def getStateCount: Int = states.size
  def computeCallGraph: Map[Node, Set[Int]] = calls.toMap
  /**
   * Heaps joined per node over all contexts. The top function's exit is replaced by finalHeap,
   * which holds the handler and library-mode effects.
   */
  lazy val mergedStates: Map[Node, Heap] = states.groupMapReduce(_._1._1)(_._2.h)(_ + _) + (cfg.getFunc(0).exit -> finalHeap)
  /** Variables as their unique names, properties as their names. */
  lazy val env: Map[Node, (Set[String], Set[String])] = cfg.getNodes.map { n =>
    // d gathers names written at the node and u names read.
    val d, u = mutable.Set[String]()
    def w(x: Any, df: Boolean): Unit = x match {
      case VarRef(_, id) => (if (df) d else u) += id.uniqueName.getOrElse(id.text)
      case Dot(_, o, m) => (if (df) d else u) += m.text; w(o, false)
      // A compound assignment reads and writes l, e.g. x += 1 puts x in both sets.
      case AssignOpApp(_, l, op, r) => w(l, true); if (op.text != "=") w(l, false); w(r, false)
      case UnaryAssignOpApp(_, l, _) => w(l, true); w(l, false)
      case CForInNext(l, _) => w(l, true)
      case CCatch(Some(id)) => w(VarRef(id.info, id), true)
      // Function bodies are not entered here.
      case _: Functional =>
      // Any other AST node: its fields are walked as reads.
      case p: Product => p.productIterator.foreach(w(_, false))
      case _ =>
    }
    w(cfg.getCmd(n), false)
    n -> (d.toSet, u.toSet)
  }.toMap

  def analyze(init: InitHeap): Unit = {
    Config.setTypingInterface(this)
    // Clears the API uses recorded by any earlier run.
    ModelManager.used_api.values.foreach(_.clear())
    val top = cfg.getFunc(0)
    val e = new Eval(ext, Ctx(), init.getInitHeap)
    cur = e
    initG = e.h(Loc.Global); initNames = initG.props.keySet
    // When NodeRelation's IR belongs to this CFG, its top-level vars become undefined globals,
    // unless the initial heap already has them.
    Option(NodeRelation.ir).filter(_ => NodeRelation.cfg eq cfg)
      .foreach(_.body.vds.foreach(v => if (!initNames(v.name.text)) e.writeVar(v.name, Value.Undef)))
    // Binds top-level function declarations before the run starts: functions of parent 0 whose
    // unique name is the plain name at depth 0.
    for (f <- cfg.funcs; fn <- f.functional if f.parent == 0 && fn.name.text.nonEmpty && fn.name.uniqueName.contains(fn.name.text + "@0"))
      e.writeVar(fn.name, e.closure(f.fid, Set(), ""))
    joinSt((top.entry, Ctx()), St(e.h, Value.Undef))
    run()
    // The heap at the top exit, else at its exception exit, else at its entry. head fails if none
    // of the three has a state.
    var fin = List(top.exit, top.excExit, top.entry).flatMap(x => states.get((x, Ctx()))).head.h
    // calls each (function, this, arguments) on fin, any number of times: joins their effects into fin to a fixpoint
    def phase(fs: List[(Loc, Value, List[Value])]): Unit = {
      // Invokes each function once from fin in a fresh Eval and joins the heaps, thrown states
      // included. A Stop leaves acc unchanged for that call.
      def once(): Heap = fs.foldLeft(fin) { case (acc, (f, tv, as)) =>
        val x = new Eval(ext, Ctx(), fin); cur = x
        val a = try acc + x.invoke(Value.loc(f), tv, as, false, "ext")._2 catch { case Stop => acc }
        x.exc.fold(a)(a + _.h)
      }
      var go = true
      // The first once seeds callee entries, run solves them, and the second once reads the grown
      // summaries. The loop ends when the heap stops growing or on timeout.
      while (go && !stopped) { once(); run(); val f2 = once(); go = !(f2 <= fin); fin = f2 }
    }
    val done = mutable.Set[Loc]()
    var hs: List[(Loc, Loc)] = Nil
    // Handlers not yet run are taken in batches, keeping one (object, function) pair per function.
    // Each batch shares one fresh event object whose target may be any of its holder objects.
    while (!Config.disableEventMode && !stopped && { hs = handlers(fin).filterNot(p => done(p._2)).distinctBy(_._2); hs.nonEmpty }) {
      done ++= hs.map(_._2)
      val ev = AddressManager.newLoc("event")
      fin = alloc(fin, ev, Obj(Map("type" -> Value.StrTop, "keyCode" -> Value.NumTop, "target" -> Value.locs(hs.map(_._1).toSet)),
        proto = Value.loc(Loc("#Event.prototype"))))
      phase(hs.map { case (o, f) => (f, Value.loc(o), List(Value.loc(ev))) })
    }
    // Calls each unreached user function with the global object as this and any primitive for each
    // parameter. Its closure is looked up in fin, or else made with its parent's env objects as
    // scope.
    if (Config.libMode) for (f <- cfg.funcs if f.fid > 0 && !f.isNative && !reached(f.fid) && !stopped) {
      val x = new Eval(ext, Ctx(), fin)
      val fl = fin.map.collectFirst { case (l, o) if o.fid(f.fid) => l }
        .getOrElse(x.closure(f.fid, fin.map.keySet.filter(_.name == "env" + f.parent), "").locs.head)
      fin = x.h
      phase(List((fl, G, f.params.map(_ => Value.PrimTop))))
    }
    finalHeap = fin
    if (Config.compareMode) DumpedHeapReader.compare(fin)
    // Steps each state again with recording on; the keys are copied first because step may add
    // states.
    record = true
    states.keys.toList.foreach(step)
    record = false
  }

  private def stopped = Shell.getIsTimeout() || Shell.getIsSpaceout()
  private def run(): Unit = while (work.nonEmpty && !Shell.checkTimeout() && !Shell.checkSpaceout(AddressManager.count)) {
    val k = work.head; work -= k; step(k)
  }
  private def handlers(h: Heap): List[(Loc, Loc)] = h.map.toList.filterNot(_._1.name.startsWith("env")).flatMap { case (l, o) =>
    o.props.toList.filter { case (k, _) => k == "@listeners" || k.startsWith("on") && k.length > 2 }
      .flatMap(_._2.locs.filter(h(_).isFunction).map(l -> _))
  }.sortBy(_.toString)

  /**
   * A state is stored and queued only if it adds something. An exit or exception exit also queues
   * every recorded caller, which then rereads the grown summary.
   */
  private def joinSt(k: K, st: St): Unit = {
    val old = states.get(k)
    if (old.forall(o => !(st <= o))) {
      states(k) = old.fold(st)(_ + st); work += k; reached += k._1.fid
      cfg.getCmd(k._1) match { case CExit | CExcExit => deps.get((k._1.fid, k._2)).foreach(work ++= _); case _ => }
    }
  }

  // per loop head: the nodes on a path from it back to it, and its exit branch
  private lazy val bodies: Map[Int, Set[Node]] = {
    def next(n: Node) = cfg.getSuccs(n) ++ cfg.getExcSucc(n)
    val preds = cfg.getNodes.flatMap(n => next(n).map(_ -> n)).groupMap(_._1)(_._2)
    // A loop body is the set of nodes reachable forward from the head that also reach back to it.
    // For a head CAssume(c, true), the CAssume(c, false) successors of its predecessors are added
    // as its exit branch.
    cfg.loopHeads.toList.map { t =>
      def reach(f: Node => List[Node]) = {
        val seen = mutable.Set(t); var todo = f(t)
        // Depth-first walk; seen.add skips nodes already visited.
        while (todo.nonEmpty) { val x = todo.head; todo = todo.tail; if (seen.add(x)) todo = f(x) ++ todo }
        seen.toSet
      }
      val exits = cfg.getCmd(t) match {
        case CAssume(c, true) => preds.getOrElse(t, Nil).flatMap(cfg.getSuccs).filter(m => cfg.getCmd(m) match {
          case CAssume(d, false) => d eq c; case _ => false })
        case _ => Nil
      }
      t.label -> ((reach(next) & reach(preds.getOrElse(_, Nil))) ++ exits)
    }.toMap
  }
  /** The context along from -> to: counts of loops left are dropped; a loop head counts iterations. */
  private def loopCtx(from: Node, to: Node, c: Ctx): Ctx = {
    // Drops the counts of loops whose body does not contain to, i.e. loops being left.
    var l = c.loop.filter(p => bodies(p._1)(to))
    if (cfg.loopHeads(to)) {
      // back: the head is entered from inside its body, i.e. another iteration.
      val back = bodies(to.label)(from)
      // for-in heads keep the count step sets; entering one from outside clears it.
      if (cfg.getCmd(to).isInstanceOf[CForInNext]) { if (!back) l -= to.label }
      else if (loopSens) l += to.label -> (if (back) (c.loop.getOrElse(to.label, 0) + 1) min Config.defaultUnrollingCount else 0)
    }
    // Keeps the same Ctx when nothing changed.
    if (l == c.loop) c else c.copy(loop = l)
  }

  private def step(k: K): Unit = {
    val (n, c) = k
    val s = states(k)
    // Successor contexts go through loopCtx only with loop sensitivity or loop mode on.
    def go(m: Node, st: St, c2: Ctx = c) = joinSt((m, if (loopSens || Config.loopMode) loopCtx(n, m, c2) else c2), st)
    def eval(f: Eval => Unit): Unit = {
      val e = new Eval(n, c, s.h); cur = e
      // A Stop ends the path with no successors. Exceptions gathered before it still flow along
      // exception edges.
      try f(e) catch { case Stop => }
      e.exc.foreach(x => cfg.getExcSucc(n).foreach(go(_, x)))
    }
    cfg.getCmd(n) match {
      case CForInNext(lhs, key) =>
        var seen = Set[Loc](); var unk = false
        // Names that may be present, excluding ones starting with '@', then those of the prototype
        // chain. '#' locations and locations already seen are skipped, and a default property that
        // may be present marks the names as unknown.
        def enum(ls: Set[Loc]): Set[String] = ls.filterNot(l => seen(l) || l.name.startsWith("#")).flatMap { l =>
          seen += l; val o = s.h(l); unk ||= !o.dflt.present.isBottom
          o.props.collect { case (k, x) if !k.startsWith("@") && !x.present.isBottom => k }.toSet ++ enum(o.proto.locs)
        }
        // Sorted, so the order of the names is fixed.
        val names = enum(new Eval(n, c, s.h).local("@forin" + key).locs).toList.sorted
        val List(body, exit) = cfg.getSuccs(n)
        def run(v: Value, c2: Ctx) = eval { e => e.ref(lhs)._2(v); go(body, St(e.h, s.r), c2) }
        val (lm, max) = (Config.loopMode, Config.defaultForinUnrollingCount)
        // In loop mode each pass takes the next name, e.g. names a, b, c with max 2 run a, then b,
        // then c alone while also going to exit.
        val nx = if (lm) c.loop.get(n.label).fold(0)(_ + 1) min max else 0
        if (lm && nx < max && nx < names.size) run(Value.str(names(nx)), c.copy(loop = c.loop + (n.label -> nx)))
        else {
          // The names not yet taken, plus any string when unk is set.
          val rest = names.drop(nx).foldLeft(if (unk) Value.StrTop else Value.Bot)(_ + Value.str(_))
          if (!rest.isBottom) run(rest, if (lm) c.copy(loop = c.loop + (n.label -> max)) else c)
          go(exit, s)
        }
      // Any other command: exec once, then send the resulting state to every normal successor.
      case cmd => eval(e => { val o = e.exec(cmd, s); cfg.getSuccs(n).foreach(go(_, o)) })
    }
  }

  /**
   * Calls from models: only function locations are called, from cur, with the site cut at its
   * first '@'. Without any function the result is undefined and h.
   */
  def callback(f: Value, thisV: Value, args: List[Value], h: Heap, site: String): (Value, Heap) = {
    val fs = f.locs.filter(h(_).isFunction)
    if (fs.isEmpty) (Value.Undef, h) else cur.invoke(Value.locs(fs), thisV, args, false, site.takeWhile(_ != '@'), h)
  }

  /** The objects the program made, and the global object's properties that it added or changed. */
  def dump: Unit = finalHeap.map.toList.filter(p => p._1 == Loc.Global || !p._1.name.startsWith("#")).sortBy(_._1.toString).foreach { case (l, o) =>
    // For the global object, properties equal to their initial values are hidden.
    val ps = if (l == Loc.Global) o.props.filterNot(p => initG.props.get(p._1).contains(p._2)) else o.props
    println(l + " (" + o.cls + ", proto " + o.proto + ") " + ps.toList.sortBy(_._1).map(p => p._1 + ": " + p._2).mkString("{", ", ", "}"))
  }

  def statistics(statDump: Boolean): Unit = {
    val lines = List("# Nodes: " + cfg.getNodes.size, "# Reached nodes: " + states.keySet.map(_._1).size,
      "# Reached functions: " + reached.size + "/" + cfg.funcs.size, "# Locations: " + finalHeap.map.size, "# Bugs: " + bugs.size)
    lines.foreach(println)
    // The same lines are also written to the file .stat in the working directory.
    if (statDump) java.nio.file.Files.write(java.nio.file.Paths.get(".stat"), lines.mkString("", "\n", "\n").getBytes)
  }

  /** Evaluation at node n in context ctx from heap h; raised exceptions join into exc. */
  class Eval(n: Node, ctx: Ctx, var h: Heap) {
    private val fi = cfg.getFunc(n.fid)
    /**
     * Depth-0 code has no env object and works on the global object.
     */
    private val env = if (fi.depth == 0) None else Some(Loc("env" + n.fid, ctx.callName))
    var exc: Option[St] = None
    private var k = 0
    /**
     * The node label plus a counter per Eval, e.g. 12.1, then 12.2, so each allocation at the node
     * gets its own name.
     */
    private def site = { k += 1; n.label + "." + k }
    /**
     * Allocation context names are used only with locclone.
     */
    private def lctx(c: Ctx) = if (locclone) c.locName else ""
    private def addExc(st: St) = exc = Some(exc.fold(st)(_ + st))
    /**
     * Errors are thrown as the location err:<kind>.
     */
    private def err(kind: String) = addExc(St(h, Value.loc(Loc("err:" + kind))))
    private def fail(e: ASTNode, kind: String, msg: String, ek: String): Value = {
      if (record) bugs += BugFact(n, e.info.span, kind, msg)
      err(ek)
      // In noStopMode the path goes on with undefined; otherwise it ends.
      if (Config.noStopMode) Value.Undef else throw Stop
    }
    private def show(e: Expr): String = e match {
      case VarRef(_, id) => id.text; case Dot(_, o, m) => show(o) + "." + m.text; case This(_) => "this"
      case Bracket(_, o, _) => show(o) + "[]"; case FunApp(_, f, _) => show(f) + "()"; case _ => "expression"
    }
    /**
     * The number after the last '@' of the unique name; no unique name means 0, the global scope.
     */
    private def depthOf(id: Id) = id.uniqueName.fold(0)(u => u.substring(u.lastIndexOf('@') + 1).toInt)
    /**
     * Follows scope links (fi.depth - d) times from this env, e.g. depth 3 and d 1 take two steps.
     */
    private def envs(d: Int) = (d until fi.depth).foldLeft(env.toSet)((s, _) => s.flatMap(h(_).scope))
    private def home = Value.loc(env.getOrElse(Loc.Global))
    def local(name: String): Value = h.lookup(home, name).present
    private def thisV = if (env.isEmpty) G else local("@this")
    private def api(e: Expr, p: String) = if (record) apis += ((e.info.span, p))

    def readVar(e: Expr, id: Id, tyof: Boolean = false): Value = depthOf(id) match {
      case 0 =>
        val v = h.lookup(G, id.text, Value.Absent)
        if (initNames(id.text)) api(e, id.text)
        // A name that may exist gives its value, plus undefined if it may be absent; typeof never
        // fails. A surely missing name fails with ReferenceError, and a maybe missing one raises
        // it but goes on.
        if (!v.absent || tyof) v.present + (if (v.absent) Value.Undef else Value.Bot)
        else if (v.present.isBottom) fail(e, "ReferenceError", "'" + id.text + "' is not defined.", "ReferenceError")
        else { err("ReferenceError"); v.present }
      // With no env object reached, the result is any primitive.
      case d => val ls = envs(d); if (ls.isEmpty) Value.PrimTop else join(ls.map(h(_)(id.text).present))
    }
    def writeVar(id: Id, v: Value): Unit = h = h.write(depthOf(id) match { case 0 => G; case d => Value.locs(envs(d)) }, id.text, v)

    /** Whether b may have properties; reports and raises the TypeError of undefined/null. */
    private def base(be: Expr, b: Value): Boolean = {
      // Surely undefined or null: reports a bug and stops (false in noStopMode). Possibly
      // undefined or null: raises a TypeError and goes on.
      if (b.isUndefOrNullOnly) { fail(be, "PropertyOfUndefOrNull", "'" + show(be) + "' is undefined or null.", "TypeError"); return false }
      if (b.undef || b.nul) err("TypeError")
      true
    }
    private def get(e: Expr, be: Expr, b: Value, nm: Flat[String]): Value = if (!base(be, b)) Value.Undef else {
      // On strings, length and indices are answered directly, so String.prototype is not searched
      // for them.
      val own = nm.getConst.exists(s => s == "length" || isIdx(s))
      val ls = b.locs ++ List((b.num != FBot) -> Loc.NumberProto, b.bools.nonEmpty -> Loc.BooleanProto,
        (b.str != FBot && !own) -> Loc.StringProto).collect { case (true, l) => l }
      // A constant string answers directly, e.g. "abc"[1] is "b" and "abc"[5] is undefined. An
      // unknown string or name gives tops.
      val sv = if (b.str == FBot) Value.Bot else nm match {
        case FConst("length") => b.str.getConst.fold(Value.NumTop)(s => Value.num(s.length))
        case FConst(i) if isIdx(i) =>
          b.str.getConst.fold(Value.StrTop + Value.Undef)(s => if (i.toInt < s.length) Value.str(s(i.toInt).toString) else Value.Undef)
        case FConst(_) => Value.Bot
        case _ => Value.StrTop + Value.NumTop + Value.Undef
      }
      sv + (nm match {
        case FConst(s) =>
          // '#' locations are recorded by their name without '#', dumped locations by their path.
          if (record) ls.foreach(l => if (l == Loc.Global) { if (initNames(s)) api(e, s) }
            else (if (l.name.startsWith("#")) Some(l.name.drop(1)) else DumpedHeapReader.locPaths.get(l)).foreach(p => api(e, p + "." + s)))
          h.lookup(Value.locs(ls), s)
        case _ => h.lookupAny(Value.locs(ls))
      })
    }
    private def put(be: Expr, b: Value, nm: Flat[String], v: Value): Unit = if (base(be, b)) {
      val o = Value.locs(b.locs)
      // Writing an index into an array raises length to at least index+1, e.g. writing "4" with
      // length 2 gives 5. An unknown name makes the length any number.
      def len(f: Value => Value) = b.locs.foreach(l => if (h(l).cls == "Array") h = upd(h, Value.loc(l))(x => x("length") = f(x("length"))))
      nm match {
        case FConst(s) => h = h.write(o, s, v)
          if (isIdx(s)) len(x => map2(x, Value.num(s.toDouble + 1))((a, c) => math.max(cnum(a), cnum(c)))(Value.NumTop))
        case _ => h = h.writeAny(o, v, Config.unsoundMode); len(_ => Value.NumTop)
      }
    }
    private def prop(x: Expr): (Expr, Value, Flat[String]) = x match {
      case Dot(_, o, m) => (o, ev(o), AbsString.alpha(m.text))
      case Bracket(_, o, i) => val b = ev(o); (o, b, toStr(ev(i)).str)
    }
    /**
     * Base and name are evaluated once, up front. Other expressions are evaluated now, and writes
     * to them are dropped.
     */
    def ref(l: Expr): (() => Value, Value => Unit) = l match {
      case VarRef(_, id) => (() => readVar(l, id), writeVar(id, _))
      case Dot(_, _, _) | Bracket(_, _, _) => val (o, b, nm) = prop(l); (() => get(l, o, b, nm), put(o, b, nm, _))
      case _ => val v = ev(l); (() => v, _ => ())
    }

    private def mk(proto: Loc, cls: String, props: Map[String, Value], pv: Value = Value.Bot): Value = {
      val l = AddressManager.newLoc("n" + site, lctx(ctx))
      h = alloc(h, l, Obj(props, proto = Value.loc(proto) + pv, cls = cls)); Value.loc(l)
    }
    /**
     * The function object and its prototype object point to each other; length is the parameter
     * count.
     */
    def closure(fid: Int, scope: Set[Loc], c: String): Value = {
      val l = AddressManager.newLoc("fn" + fid, c)
      val p = AddressManager.newLoc("fn" + fid + ".prototype", c)
      h = alloc(h, p, Obj(Map("constructor" -> Value.loc(l)), proto = Value.loc(Loc.ObjProto)))
      h = alloc(h, l, Obj(Map("prototype" -> Value.loc(p), "length" -> Value.num(cfg.getFunc(fid).params.size)),
        proto = Value.loc(Loc.FunProto), cls = "Function", fid = Set(fid), scope = scope))
      Value.loc(l)
    }
    /** Runs each alternative (when its guard holds) from the current heap; joins the results of those that go on. */
    private def alt(ts: (Boolean, () => Value)*): Value = {
      val h0 = h; var rh: Option[Heap] = None; var rv = Value.Bot
      // Each branch starts from h0; a Stop drops only that branch.
      for ((g, t) <- ts if g) try { h = h0; rv += t(); rh = Some(rh.fold(h)(_ + h)) } catch { case Stop => }
      // If no branch went on, the path stops.
      h = rh.getOrElse(throw Stop); rv
    }

    def ev(e: Expr): Value = e match {
      case This(_) => thisV
      case NullLit(_) => Value.Null
      case Bool(_, b) => Value.bool(b)
      case NumberLiteral(_, _, d) => Value.num(d)
      case StringLiteral(_, _, s) => Value.str(s)
      case RegularExpression(_, b, f) =>
        mk(Loc.RegExpProto, "RegExp", Map("source" -> Value.str(b), "global" -> Value.bool(f.contains('g')), "lastIndex" -> Value.num(0)))
      case VarRef(_, id) => readVar(e, id)
      case ArrayExpr(_, es) => val vs = es.map(_.fold(Value.Undef)(ev)); mk(Loc.ArrayProto, "Array", arrObj(vs).props)
      case ObjectExpr(_, ms) =>
        mk(Loc.ObjProto, "Object", ms.map { case Field(_, p, x) => p.name -> ev(x); case m => m.prop.name -> Value.PrimTop }.toMap)
      case FunExpr(_, f) => closure(cfg.funOf(f), env.toSet, lctx(ctx))
      case ExprList(_, es) => es.foldLeft(Value.Undef)((_, x) => ev(x))
      case Cond(_, c, t, f) => val bs = toBool(ev(c)); alt(bs(true) -> (() => ev(t)), bs(false) -> (() => ev(f)))
      case InfixOpApp(_, l, op, r) => val a = ev(l); op.text match {
        case "&&" | "||" =>
          // For &&, a falsy left part is kept as the result and a truthy one leads to evaluating
          // r; || swaps these.
          val (keep, go) = if (op.text == "&&") (falsy(a), truthy(a)) else (truthy(a), falsy(a))
          alt(!keep.isBottom -> (() => keep), !go.isBottom -> (() => ev(r)))
        case "in" => val b = ev(r)
          if (b.hasPrimitive) err("TypeError")
          // With a known name: false if the property may be absent, true if it may be present.
          toStr(a).str.getConst.fold(Value.BoolTop) { s => val v = h.lookup(Value.locs(b.locs), s, Value.Absent)
            Value(bools = (if (v.absent) Set(false) else Set()) ++ (if (v.present.isBottom) Set() else Set(true)))
          }
        case "instanceof" => val b = ev(r)
          // The prototype objects of the right side's functions; having none raises TypeError.
          val ps = h.lookup(Value.locs(b.locs.filter(h(_).isFunction)), "prototype").locs
          if (ps.isEmpty) err("TypeError")
          var seen = Set[Loc]()
          // Walks the prototype chain: true on reaching one of ps, false at a chain with no
          // prototype; seen stops cycles.
          def up(l: Loc): Set[Boolean] = if (seen(l)) Set() else {
            seen += l; val p = h(l).proto
            (if (p.locs.isEmpty) Set(false) else Set()) ++ p.locs.flatMap(q => if (ps(q)) Set(true) else up(q))
          }
          Value(bools = (if (a.hasPrimitive) Set(false) else Set()) ++ a.locs.flatMap(up))
        case o => binop(o, a, ev(r))
      }
      case PrefixOpApp(_, op, r) => op.text match {
        case "typeof" =>
          val v = r match { case VarRef(_, id) => readVar(r, id, true); case _ => ev(r) }
          join(List(v.undef -> "undefined", (v.nul || v.locs.exists(!h(_).isFunction)) -> "object", v.bools.nonEmpty -> "boolean",
            (v.num != FBot) -> "number", (v.str != FBot) -> "string", v.locs.exists(h(_).isFunction) -> "function")
            .collect { case (true, s) => Value.str(s) })
        case "delete" => r match {
          case Dot(_, _, _) | Bracket(_, _, _) => val (_, b, nm) = prop(r)
            // Removes only a known name, by writing Absent, and gives true in every case.
            nm.getConst.foreach(s => h = upd(h, Value.locs(b.locs))(o => o(s) = Value.Absent)); Value.True
          case _ => ev(r); Value.BoolTop
        }
        case "void" => ev(r); Value.Undef
        case o => unop(o, ev(r))
      }
      case UnaryAssignOpApp(_, l, op) =>
        val (rd, wr) = ref(l); val old = toNum(rd())
        // Adds +1 or -1 to the number. An operator text starting with x gives the old number, any
        // other the new one.
        val nv = binop("+", old, Value.num(if (op.text.contains("++")) 1 else -1)); wr(nv)
        if (op.text.startsWith("x")) old else nv
      case AssignOpApp(_, l, op, r) =>
        val (rd, wr) = ref(l)
        // A compound operator reads l, then evaluates r, then applies the operator without its
        // trailing =, e.g. += becomes +.
        val v = if (op.text == "=") ev(r) else { val a = rd(); binop(op.text.dropRight(1), a, ev(r)) }
        wr(v); v
      case Dot(_, _, _) | Bracket(_, _, _) => val (o, b, nm) = prop(e); get(e, o, b, nm)
      case New(_, x) =>
        val (f, as) = x match { case FunApp(_, f, as) => (f, as); case f => (f, Nil) }
        val fv = ev(f); val args = as.map(ev)
        val pr = h.lookup(Value.locs(fv.locs.filter(h(_).isFunction)), "prototype")
        // Uses the first prototype location when prototype holds only objects, else
        // Object.prototype; pv joins all prototype locations into proto.
        val o = mk(if (pr.locs.isEmpty || pr.hasPrimitive) Loc.ObjProto else pr.locs.head, "Object", Map(), Value.locs(pr.locs))
        callExpr(e, f, fv, o, args, true)
      case FunApp(_, f, as) =>
        val (fv, tv) = f match {
          // A method call passes its base as this.
          case Dot(_, _, _) | Bracket(_, _, _) => val (o, b, nm) = prop(f); (get(f, o, b, nm), b)
          case _ => (ev(f), Value.Undef)
        }
        callExpr(e, f, fv, tv, as.map(ev), false)
      case _ => Value.PrimTop
    }

    private def callExpr(e: Expr, fe: Expr, fv: Value, tv: Value, args: List[Value], isNew: Boolean): Value = {
      val fs = fv.locs.filter(h(_).isFunction)
      // A bottom callee ends the path without an error.
      if (fv.isBottom) throw Stop
      if (fs.isEmpty) return fail(e, if (isNew) "NewNonFunction" else "CallNonFunction", "'" + show(fe) + "' is not a " + (if (isNew) "constructor." else "function."), "TypeError")
      // A part that is not a function raises TypeError, but the function parts are still called.
      if (fv.hasPrimitive || fs.size < fv.locs.size) err("TypeError")
      invoke(Value.locs(fs), tv, args, isNew, site, h)._1
    }
    /** Calls the functions of fv from heap h0: natives run their model, user functions their summary. */
    def invoke(fv: Value, tv: Value, args: List[Value], isNew: Boolean, st: String, h0: Heap = h): (Value, Heap) = {
      h = h0
      // Each (location, fid) pair is one branch of alt, so calls to several functions join their
      // results and heaps.
      val v = alt(fv.locs.toList.flatMap(l => h0(l).fid.toList.map(l -> _)).map { case (l, fid) => true -> (() => {
        val f = cfg.getFunc(fid)
        if (n.label >= 0) calls(n) = calls.getOrElse(n, Set()) + fid
        if (f.isNative) {
          reached += fid; ModelManager.use(f.name)
          val r = Natives.impls(f.name)(NativeCall(tv, args, h, Seq(st, lctx(ctx)).filter(_.nonEmpty).mkString("@"), isNew))
          if (!r.exc.isBottom) addExc(St(r.heap, r.exc))
          // A bottom result from a model ends the path.
          h = r.heap; if (r.value.isBottom) throw Stop; r.value
        } else user(l, f, tv, args, isNew, st)
      }) }: _*)
      (v, h)
    }
    private def user(fl: Loc, f: FunInfo, tv: Value, args: List[Value], isNew: Boolean, st: String): Value = {
      val fn = f.functional.get
      // A call that is not new, with undefined or null as this, gets the global object in their
      // place.
      val th = if (isNew || !(tv.undef || tv.nul)) tv else tv.copy(undef = false, nul = false) + G
      val cc = CallContext.make(mode, Config.contextSensitivityDepth, ctx, st, th, args)
      val el = AddressManager.newLoc("env" + f.fid, cc.callName)
      val al = AddressManager.newLoc("args" + f.fid, cc.callName)
      h = alloc(h, al, arrObj(args).copy(proto = Value.loc(Loc.ObjProto), cls = "Arguments").update("callee", Value.loc(fl)))
      // A named function binds its own name in its env when the unique name matches its depth.
      val self = if (fn.name.text.nonEmpty && fn.name.uniqueName.contains(fn.name.text + "@" + f.depth)) List(fn.name.text -> Value.loc(fl)) else Nil
      // toMap keeps the last entry, so a parameter overrides a var of the same name. Missing
      // arguments are undefined.
      h = h(el) = Obj((self ++ fn.vds.map(_.name.text -> Value.Undef) ++ fn.params.zipWithIndex.map { case (p, i) =>
        p.text -> (if (i < args.size) args(i) else Value.Undef) } ++ List("arguments" -> Value.loc(al), "@this" -> th)).toMap,
        proto = Value.Bot, scope = h(fl).scope)
      // Inner function declarations close over the new env.
      fn.fds.foreach { d => val c = closure(cfg.funOf(d.ftn), Set(el), lctx(cc)); h = h.write(Value.loc(el), d.ftn.name.text, c) }
      // Only joins into the callee entry; the callee body runs later from the worklist.
      joinSt((f.entry, cc), St(h, Value.Undef))
      // Records the caller, so a grown exit queues it again.
      if (n.label >= 0) deps.getOrElseUpdate((f.fid, cc), mutable.Set()) += ((n, ctx))
      states.get((f.excExit, cc)).foreach(addExc)
      // With no exit state yet the path stops; deps re-runs the caller once the exit is reached.
      val x = states.getOrElse((f.exit, cc), throw Stop)
      h = x.h
      // For new, object results are kept, and a primitive or missing result adds the created
      // object tv.
      if (!isNew) x.r else Value.locs(x.r.locs) + (if (x.r.hasPrimitive || x.r.locs.isEmpty) tv else Value.Bot)
    }

    def exec(c: Cmd, s: St): St = c match {
      case CExpr(e) => ev(e); St(h, s.r)
      case CAssume(e, b) =>
        // Stops paths where e cannot be b.
        if (!toBool(ev(e))(b)) throw Stop
        def refine(x: Expr, b: Boolean): Unit = x match {
          // Narrows a variable only when it resolves to a single env object, so the write is a
          // strong update; ! flips the branch.
          case VarRef(_, id) if depthOf(id) > 0 && envs(depthOf(id)).size == 1 =>
            val v = readVar(x, id); writeVar(id, if (b) truthy(v) else falsy(v))
          case PrefixOpApp(_, op, y) if op.text == "!" => refine(y, !b)
          case _ =>
        }
        refine(e, b); St(h, s.r)
      case CReturn(e) => val v = e.fold(Value.Undef)(ev); St(h, v)
      case CThrow(e) => val v = ev(e); addExc(St(h, v)); throw Stop
      // s.r holds the thrown value.
      case CCatch(Some(id)) => writeVar(id, s.r); St(h, Value.Undef)
      case CRethrow => addExc(s); throw Stop
      // Stores only the object locations, under @forin<key>, in the env (or the global object).
      case CForInEnter(o, key) => val v = ev(o); h = h.write(home, "@forin" + key, Value.locs(v.locs)); St(h, s.r)
      case _ => s
    }
  }
}
