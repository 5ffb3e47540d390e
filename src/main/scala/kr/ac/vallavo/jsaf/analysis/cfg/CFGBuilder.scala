/*
 * Turns an IR program into a CFG: build makes function 0 for the top level, then depth first one
 * function per nested Functional, so a parent's fid precedes its children's. Statements thread a
 * list of open predecessors: each case links them to the nodes it makes and returns the nodes
 * control falls out of, empty meaning nothing falls through. Ctx carries the current function, its
 * exit, where exceptions go and a stack of break and continue targets that Break and Continue fill
 * and the enclosing construct drains.
 */
package kr.ac.vallavo.jsaf.analysis.cfg

import kr.ac.vallavo.jsaf.exceptions.StaticError
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.Span
import scala.collection.mutable.ListBuffer

/** Builds the CFG of an IR program: fid 0 is the top level, then one function per Functional. */
class CFGBuilder(ir: Program) {
  private val cfg = new CFG
  private val errors = new java.util.ArrayList[StaticError]
  /**
   * One counter for the whole program, so each for-in gets its own key, from 1, shared by its
   * CForInEnter and CForInNext.
   */
  private var forInKeys = 0
  /** A break/continue target: its labels, kind (0 labeled statement, 1 switch, 2 loop) and pending jumps. */
  private case class J(labels: Set[String], kind: Int, brk: ListBuffer[Node] = ListBuffer(), cont: ListBuffer[Node] = ListBuffer())
  private case class Ctx(fid: Int, exit: Node, exc: Node, jumps: List[J])

  def getErrors: java.util.List[StaticError] = errors

  def build: CFG = {
    val t = ir.body
    function("<>global", Nil, ir.info.span, None, 0, 0, t.stmts.flatMap(_.body), funs(t.fds) ++ funs(t.stmts))
    cfg
  }

  /** The Functionals in n that are not nested in another one. */
  private def funs(n: Any): List[Functional] = n match {
    case f: Functional => List(f)
    // Walks every field of a case class, lists included, but stops at the first Functional,
    // leaving nested ones to the recursion in function.
    case p: Product => p.productIterator.toList.flatMap(funs)
    case _ => Nil
  }

  private def function(name: String, params: List[Id], span: Span, fn: Option[Functional], depth: Int, parent: Int,
                       body: List[Stmt], inner: List[Functional]): Unit = {
    val f = cfg.newFunction(name, params, span, fn, depth, parent)
    // Falling off the end of a body flows to the exit, like a return.
    stmts(body, List(f.entry), Ctx(f.fid, f.exit, f.excExit, Nil)).foreach(cfg.addEdge(_, f.exit))
    inner.foreach(g => function(g.name.text, g.params, g.info.span, Some(g), depth + 1, f.fid, g.stmts.body,
      funs(g.fds) ++ funs(g.stmts)))
  }

  private def node(c: Cmd, e: ASTNode, in: List[Node], x: Ctx): Node = {
    val n = cfg.newNode(x.fid, c, e.info.span)
    in.foreach(cfg.addEdge(_, n))
    // Every node made here throws to the current exception target, except CCatch nodes.
    c match { case CCatch(_) => case _ => cfg.setExcSucc(n, x.exc) }
    n
  }
  private def edges(from: List[Node], to: Node): Unit = from.foreach(cfg.addEdge(_, to))
  private def noop(e: ASTNode, in: List[Node], x: Ctx) = List(node(CAssume(Bool(e.info, true), true), e, in, x))

  private def stmts(ss: List[Stmt], in: List[Node], x: Ctx): List[Node] = {
    // rep lets only the first unreachable statement of a list be reported, and only if the list
    // was entered: for return; a(); b(); the error is at a(). Later statements are still built,
    // with no predecessors.
    var rep = in.nonEmpty
    ss.foldLeft(in) { (p, s) =>
      if (p.isEmpty && rep && !s.isInstanceOf[EmptyStmt]) {
        rep = false; errors.add(new StaticError("Unreachable code", s.info.span))
      }
      stmt(s, p, x, Set())
    }
  }

  private def assign(vd: VarDecl, e: Expr) = AssignOpApp(vd.info, VarRef(vd.info, vd.name), Op(vd.info, "="), e)
  private def vars(vds: List[VarDecl], in: List[Node], x: Ctx) =
    vds.foldLeft(in)((p, vd) => vd.expr.fold(p)(e => List(node(CExpr(assign(vd, e)), vd, p, x))))

  private def stmt(s: Stmt, in: List[Node], x: Ctx, ls: Set[String]): List[Node] = s match {
    case ExprStmt(_, e, _) => List(node(CExpr(e), s, in, x))
    case VarStmt(_, vds) => vars(vds, in, x)
    case Block(_, ss) => stmts(ss, in, x)
    case If(_, c, t, f) =>
      stmt(t, List(node(CAssume(c, true), c, in, x)), x, Set()) ++ {
        val n = List(node(CAssume(c, false), c, in, x)); f.fold(n)(stmt(_, n, x, Set())) }
    case While(_, c, b) => loop(in, c, b, None, false, ls, x)
    case DoWhile(_, b, c) => loop(in, c, b, None, true, ls, x)
    case For(i, init, c, a, b) =>
      loop(init.fold(in)(e => List(node(CExpr(e), e, in, x))), c.getOrElse(Bool(i, true)), b, a, false, ls, x)
    case ForVar(i, vds, c, a, b) => loop(vars(vds, in, x), c.getOrElse(Bool(i, true)), b, a, false, ls, x)
    case ForIn(_, lhs, o, b) => forIn(in, lhs, o, b, ls, x)
    case ForVarIn(_, vd, o, b) =>
      forIn(vd.expr.fold(in)(e => List(node(CExpr(assign(vd, e)), vd, in, x))), VarRef(vd.info, vd.name), o, b, ls, x)
    case LabelStmt(_, l, b) => b match {
      // Labels on a loop go into the loop's own target so a labeled continue finds it; on any
      // other statement a kind 0 target catches only breaks to those labels.
      case _: While | _: DoWhile | _: For | _: ForVar | _: ForIn | _: ForVarIn | _: LabelStmt => stmt(b, in, x, ls + l.id.text)
      case _ => val j = J(ls + l.id.text, 0); stmt(b, in, x.copy(jumps = j :: x.jumps), Set()) ++ j.brk
    }
    // An unlabeled break takes the nearest switch or loop, a labeled one the nearest target
    // holding that label; nothing falls through either way.
    case Break(_, t) => x.jumps.find(j => t.fold(j.kind > 0)(l => j.labels(l.id.text))).foreach(_.brk ++= in); Nil
    case Continue(_, t) => x.jumps.find(j => j.kind == 2 && t.forall(l => j.labels(l.id.text))).foreach(_.cont ++= in); Nil
    case Return(_, e) => edges(List(node(CReturn(e), s, in, x)), x.exit); Nil
    case Throw(_, e) => node(CThrow(e), s, in, x); Nil
    // Case tests form one chain in source order, front cases then back ones; each hit enters its
    // body along with the previous body's fall-through. The default body is entered after the last
    // miss or from front fall-through and flows into the back cases. For case 1: A; default: D;
    // case 2: B, D runs when both tests miss or A falls through.
    case Switch(_, d, front, df, back) =>
      val j = J(ls, 1)
      val y = x.copy(jumps = j :: x.jumps)
      var miss = in
      val hits = (front ++ back).map { c =>
        val e = InfixOpApp(c.info, d, Op(c.info, "==="), c.cond)
        val t = node(CAssume(e, true), c, miss, x)
        miss = List(node(CAssume(e, false), c, miss, x)); t
      }
      val (fh, bh) = hits.splitAt(front.size)
      def run(cs: List[Case], hs: List[Node], p: List[Node]) = cs.zip(hs).foldLeft(p) { case (p, (c, h)) => stmts(c.body, p :+ h, y) }
      val p = run(front, fh, Nil)
      run(back, bh, df.fold(p)(stmts(_, p ++ miss, y))) ++ (if (df.isEmpty) miss else Nil) ++ j.brk
    // Try-body exceptions go to the catch head, else the finally head, else outward. The finally
    // block is built twice: from its head ending in CRethrow to the outer target, and after the
    // normal exits of try and catch.
    case Try(_, b, c, fin) =>
      def head(id: Option[Id]) = cfg.newNode(x.fid, CCatch(id), s.info.span)
      val fh = fin.map(_ => head(None))
      val ch = c.map(k => head(Some(k.id)))
      val out = stmts(b, in, x.copy(exc = ch.orElse(fh).getOrElse(x.exc))) ++
        c.fold(List[Node]())(k => stmts(k.body, ch.toList, x.copy(exc = fh.getOrElse(x.exc))))
      fin.fold(out) { f =>
        val r = cfg.newNode(x.fid, CRethrow, s.info.span)
        cfg.setExcSucc(r, x.exc)
        edges(stmts(f, fh.toList, x), r)
        stmts(f, out, x)
      }
    case _ => in
  }

  private def loop(in: List[Node], c: Expr, b: Stmt, a: Option[Expr], isDo: Boolean, ls: Set[String], x: Ctx): List[Node] = {
    val t = node(CAssume(c, true), c, Nil, x)
    cfg.loopHeads += t
    val j = J(ls, 2)
    // A do loop enters its body straight from in; while and for loops enter only through the true
    // test.
    val out = stmt(b, (if (isDo) in else Nil) :+ t, x.copy(jumps = j :: x.jumps), Set()) ++ j.cont
    val back = a.fold(out)(e => List(node(CExpr(e), e, out, x)))
    val ent = if (isDo) back else in ++ back
    edges(ent, t)
    // The false test shares the true test's predecessors instead of following it: for while (c) B,
    // both in and B's end lead to assume c and to assume !c.
    node(CAssume(c, false), c, ent, x) :: j.brk.toList
  }

  /** The head CForInNext has exactly two successors: the body's entry, then the loop's exit. */
  private def forIn(in: List[Node], lhs: LHS, o: Expr, b: Stmt, ls: Set[String], x: Ctx): List[Node] = {
    forInKeys += 1
    val n = node(CForInNext(lhs, forInKeys), b, List(node(CForInEnter(o, forInKeys), o, in, x)), x)
    cfg.loopHeads += n
    val j = J(ls, 2)
    // This noop is made first, so addEdge makes it the head's first successor, the body entry; the
    // body's end and its continues go back to the head.
    edges(stmt(b, noop(b, List(n), x), x.copy(jumps = j :: x.jumps), Set()) ++ j.cont, n)
    // The second noop is the head's other successor, the loop exit, joined by the breaks.
    noop(b, List(n), x) ++ j.brk
  }
}
