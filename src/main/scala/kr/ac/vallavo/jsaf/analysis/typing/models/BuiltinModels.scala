/*
 * Builds the starting heap of the ECMAScript built-ins and a few browser objects, each method a
 * native defined through Natives.define. The private helpers all read and replace the one mutable
 * heap h, so build's steps take effect in order, and a later step sees what an earlier one made.
 * Natives fold constants where every input is constant and fall back to top values otherwise.
 * Calls back into user code go through Config.typingInterface.callback, and many repeats them
 * until the heap stops growing.
 */
package kr.ac.vallavo.jsaf.analysis.typing.models

import java.util.regex.{Matcher, Pattern}
import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.analysis.typing._
import kr.ac.vallavo.jsaf.analysis.typing.Ops._
import kr.ac.vallavo.jsaf.analysis.typing.domain._

object BuiltinModels {
  /** addEventListener(type, f): joins f into the "@listeners" of this (the global object when none). */
  def listen(c: NativeCall): NativeResult = {
    // A call with no locations for this, such as a bare addEventListener(...), lands on the global
    // object.
    val t = if (c.thisV.locs.isEmpty) Set(Loc.Global) else c.thisV.locs
    NativeResult(Value.Undef, t.foldLeft(c.heap) { (h, l) =>
      // Only the listener's locations are joined in, so primitive arguments are dropped; present
      // strips absent, and earlier listeners stay.
      val o = h(l); h(l) = o.update("@listeners", o("@listeners").present + Value.locs(c.arg(1).locs)) })
  }
}

/** The ECMAScript built-ins and browser basics, each method a native model of __builtin__.js. */
class BuiltinModels(cfg: CFG) {
  private var h = Heap()
  private val (g, op, fp, ap, sp) = (Loc.Global, Loc.ObjProto, Loc.FunProto, Loc.ArrayProto, Loc.StringProto)
  private val (u, n, s, b) = (Value.Undef, Value.NumTop, Value.StrTop, Value.BoolTop)
  private def L(p: String) = Loc("#" + p)
  private def V(l: Loc) = Value.loc(l)
  /**
   * A single location makes Heap.write a strong update, so put replaces a property's value.
   */
  private def put(l: Loc, ps: (String, Value)*): Unit = ps.foreach { case (k, v) => h = h.write(V(l), k, v) }
  private def props(l: Loc, v: Value, names: String*): Unit = names.foreach(k => put(l, k -> v))
  private def obj(l: Loc, proto: Value = V(op), cls: String = "Object"): Loc = { h = h(l) = Obj(proto = proto, cls = cls); l }
  /**
   * Makes the object "#path" under Object.prototype and binds it on the global object under the
   * same name.
   */
  private def ns(path: String): Loc = { obj(L(path)); put(g, path -> V(L(path))); L(path) }
  /**
   * The property name is the last dotted segment, so "Array.prototype.push" defines "push" on
   * owner; the returned "#path" is what ctor treats as the function object.
   */
  private def fh(owner: Loc, path: String)(f: NativeCall => NativeResult): Loc = {
    h = Natives.define(cfg, h, owner, path.split('.').last, path)(f); L(path)
  }
  private def fn(owner: Loc, path: String)(f: NativeCall => Value): Loc = fh(owner, path)(c => NativeResult(f(c), c.heap))
  private def consts(owner: Loc, prefix: String, v: Value, names: String*): Unit = names.foreach(k => fn(owner, prefix + k)(_ => v))
  /**
   * ctor keeps a prototype that already exists, such as Object.prototype, and links
   * constructor.prototype and prototype.constructor both ways.
   */
  private def ctor(name: String, proto: Loc, parent: Loc = op, cls: String = "Object")(f: NativeCall => NativeResult): Loc = {
    if (!h.contains(proto)) obj(proto, V(parent), cls)
    val l = fh(g, name)(f); put(l, "prototype" -> V(proto)); put(proto, "constructor" -> V(l)); l
  }
  /** A new object made by call c at its site, joined with what the site made before. */
  private def mk(c: NativeCall, o: Obj, h0: Heap = null): NativeResult = {
    // With h0 null, the object is allocated on the call's heap; callers pass h0 when a step such
    // as running callbacks or blurring changed the heap first.
    val l = AddressManager.newLoc(c.site); NativeResult(V(l), alloc(Option(h0).getOrElse(c.heap), l, o))
  }
  private def wrap(c: NativeCall, v: Value, proto: Loc, cls: String) =
    // Only with new is a wrapper object made, holding the primitive in prim; a plain call returns
    // the converted primitive.
    if (c.isNew) mk(c, Obj(proto = V(proto), cls = cls, prim = v)) else NativeResult(v, c.heap)
  private def cb(c: NativeCall, f: Value, t: Value, as: List[Value], h0: Heap) = Config.typingInterface.callback(f, t, as, h0, c.site)
  /** Calls f any number of times (none included): the heaps joined to a fixpoint. */
  private def many(c: NativeCall, f: Value, t: Value, as: List[Value]): (Value, Heap) = {
    // Starts from c.heap, so the zero-calls case is in the join. Each round calls f on the joined
    // heap and stops once the new join adds nothing; a callback that sets one property grows the
    // heap in round one and stops the loop in round two.
    var (v, hh, go) = (Value.Bot, c.heap, true)
    while (go) { val (v2, h2) = cb(c, f, t, as, hh); v += v2; val j = hh + h2; go = !(j <= hh); hh = j }
    (v, hh)
  }
  /**
   * A missing argument counts as undefined; NaN becomes 0 and other numbers are truncated, so 3.7
   * gives 3.
   */
  private def ai(a: List[Any], i: Int) = { val d = cnum(a.lift(i).getOrElse(JUndef)); if (d.isNaN) 0 else d.toInt }
  private def as(a: List[Any], i: Int) = cstr(a.lift(i).getOrElse(JUndef))
  /**
   * True when argument i is missing or undefined.
   */
  private def no(a: List[Any], i: Int) = a.lift(i).forall(_ == JUndef)
  private def str0(v: Value) = if (v == u) Value.str("") else toStr(v)
  /**
   * Drops the properties isIdx accepts, joins their values into an absent-marked default and makes
   * length any number.
   */
  private def blur(o: Obj) = o.copy(props = o.props.filterNot(p => isIdx(p._1)) + ("length" -> n),
    dflt = (o.dflt + join(o.props.collect { case (k, x) if isIdx(k) => x })).copy(absent = true))
  /**
   * Only when elemList gives an exact list and every part and the separator are constants is the
   * result a constant string. Undefined and null elements give "", and a missing separator is ",",
   * so ["a","b"] with "-" gives "a-b".
   */
  private def joinS(hp: Heap, t: Value, sep: Value): Value = elemList(hp, t).fold(s) { l =>
    val parts = l.map(v => one(map(v)(x => if (x == JUndef || x == JNull) "" else cstr(x))(s)))
    (one(if (sep == u) Value.str(",") else toStr(sep)), parts.forall(_.isDefined)) match {
      case (Some(x), true) => Value.str(parts.flatten.mkString(x.toString))
      case _ => s
    }
  }
  /**
   * parseFloat matches this against the trimmed string's prefix, so "3.5px" gives 3.5.
   */
  private val FloatRe = """[+-]?(Infinity|(\d+\.?\d*|\.\d+)([eE][+-]?\d+)?)""".r
  /**
   * (?s) lets the trailing .* span newlines. Group 1 is the sign, group 3 hex digits and group 4
   * decimal digits, so " -0x1Fz" gives -31.
   */
  private val IntRe = """(?s)\s*([+-]?)(0[xX]([0-9a-fA-F]+)|(\d+)).*""".r
  private def nullArr(c: NativeCall) = { val r = mk(c, unkArr(s + u)); r.copy(value = r.value + Value.Null) }

  def build: Heap = {
    // Object.prototype keeps Obj's default proto, null, so every prototype chain ends there.
    h = h(op) = Obj(cls = "Object")
    obj(fp, cls = "Function")
    // This replaces whatever was at g, so no write to the global object may come before it.
    h = h(g) = Obj(proto = V(op), cls = "Global")
    put(g, "window" -> V(g), "self" -> V(g), "undefined" -> u, "NaN" -> Value.num(Double.NaN),
      "Infinity" -> Value.num(Double.PositiveInfinity))
    ctor("Object", op) { c => val a = c.arg(0)
      // Only a value made purely of objects is returned as it is; anything with a primitive part
      // gives a fresh plain object.
      if (a.locs.nonEmpty && !a.hasPrimitive) NativeResult(Value.locs(a.locs), c.heap) else mk(c, Obj(proto = V(op)))
    }
    fh(L("Object"), "Object.keys") { c => val v = c.arg(0)
      // Internal names starting with "@", such as "@listeners", and properties whose value is only
      // absent are skipped.
      val own = v.locs.toList.flatMap(l => c.heap(l).props.collect { case (k, x) if !k.startsWith("@") && !x.present.isBottom => k })
      // Exact sorted keys come only from one object with no default properties; otherwise the
      // result is an array of any strings.
      mk(c, if (v.locs.size == 1 && c.heap(v.locs.head).dflt.present.isBottom) arrObj(own.sorted.map(Value.str)) else unkArr(s))
    }
    // Undefined is dropped from the prototype argument; null stays and ends the chain.
    fh(L("Object"), "Object.create")(c => mk(c, Obj(proto = c.arg(0).copy(undef = false))))
    consts(op, "Object.prototype.", s, "toString", "toLocaleString")
    consts(op, "Object.prototype.", b, "hasOwnProperty")
    fn(op, "Object.prototype.valueOf")(_.thisV)
    val uf = Natives.unknown(cfg)
    // The body of a made function is unknown, so its object carries the unknown CFG function id.
    ctor("Function", fp)(c => mk(c, Obj(proto = V(fp), cls = "Function", fid = Set(uf))))
    fh(fp, "Function.prototype.call") { c => val (v, h2) = cb(c, c.thisV, c.arg(0), c.args.drop(1), c.heap); NativeResult(v, h2) }
    fh(fp, "Function.prototype.apply") { c => val a = c.arg(1)
      // An exact element list becomes the arguments; otherwise four arguments are passed, each any
      // element or undefined.
      val args = if (a.locs.isEmpty) Nil else elemList(c.heap, a).getOrElse(List.fill(4)(elems(c.heap, a) + u))
      val (v, h2) = cb(c, c.thisV, c.arg(0), args, c.heap); NativeResult(v, h2)
    }
    consts(fp, "Function.prototype.", s, "toString")
    ctor("Array", ap, cls = "Array")(c => mk(c, c.args match {
      // A single argument that is only a number gives an empty array of that length; any other
      // arguments become the elements.
      case List(l) if l == Value(num = l.num) => Obj(Map("length" -> l), proto = V(ap), cls = "Array")
      case l => arrObj(l)
    }))
    put(ap, "length" -> Value.num(0))
    fn(L("Array"), "Array.isArray")(c => Value(bools = c.arg(0).locs.map(c.heap(_).cls == "Array") ++
      (if (c.arg(0).hasPrimitive) Set(false) else Set())))
    def am(k: String)(f: NativeCall => NativeResult) = fh(ap, "Array.prototype." + k)(f)
    // With a constant length, each argument goes to index len+i: length 2 with push(x, y) writes
    // "2" and "3" and sets length 4. With an unknown length, the arguments join the default and
    // length becomes any number.
    am("push") { c => val h2 = upd(c.heap, c.thisV)(o => o("length").num match {
      case FConst(len) => c.args.zipWithIndex.foldLeft(o)((x, p) => x.update((len + p._2).toLong.toString, p._1))
        .update("length", Value.num(len + c.args.size))
      case _ => o.copy(dflt = o.dflt + join(c.args)).update("length", n)
    })
      // The length is read back from the new heap, so several receivers' lengths are joined.
      NativeResult(h2.lookup(c.thisV, "length"), h2)
    }
    am("pop") { c => elemList(c.heap, c.thisV) match {
      // A known non-empty list loses its last index and shrinks length by one; an unknown array
      // yields any element or undefined and is blurred.
      case Some(l) if l.nonEmpty => NativeResult(l.last, upd(c.heap, c.thisV)(o =>
        o.update((l.size - 1).toString, Value.Absent).update("length", Value.num(l.size - 1))))
      case Some(_) => NativeResult(u, c.heap)
      case None => NativeResult(elems(c.heap, c.thisV) + u, upd(c.heap, c.thisV)(blur))
    }}
    // Used by in-place methods whose effect on indices isn't tracked: the receiver is blurred and
    // v returned.
    def bl(c: NativeCall, v: Value) = NativeResult(v, upd(c.heap, c.thisV)(o => blur(o).copy(dflt = o.dflt + join(c.args))))
    am("shift")(c => bl(c, elems(c.heap, c.thisV) + u))
    am("unshift")(c => bl(c, n))
    for (k <- List("reverse", "sort")) am(k)(c => bl(c, c.thisV))
    am("splice")(c => mk(c, unkArr(elems(c.heap, c.thisV)), bl(c, u).heap))
    am("join")(c => NativeResult(joinS(c.heap, c.thisV, c.arg(0)), c.heap))
    am("slice")(c => mk(c, unkArr(elems(c.heap, c.thisV))))
    // The result holds each array's elements plus the primitive parts of this and of every
    // argument.
    am("concat")(c => mk(c, unkArr(join((c.thisV :: c.args).map(a => elems(c.heap, a) + a.copy(locs = Set()))))))
    // The callback gets (element, any number, array), with argument 1 as this, and may run any
    // number of times.
    def iter(c: NativeCall) = many(c, c.arg(0), c.arg(1), List(elems(c.heap, c.thisV), n, c.thisV))
    am("forEach")(c => NativeResult(u, iter(c)._2))
    am("map") { c => val (v, h2) = iter(c); mk(c, unkArr(v), h2) }
    am("filter")(c => mk(c, unkArr(elems(c.heap, c.thisV)), iter(c)._2))
    for (k <- List("every", "some")) am(k)(c => NativeResult(b, iter(c)._2))
    consts(ap, "Array.prototype.", n, "indexOf", "lastIndexOf")
    consts(ap, "Array.prototype.", s, "toString")
    ctor("String", sp, cls = "String")(c => wrap(c, if (c.args.isEmpty) Value.str("") else toStr(c.arg(0)), sp, "String"))
    consts(L("String"), "String.", s, "fromCharCode")
    def sm(k: String, top: Value)(f: (String, List[Any]) => Any) = fn(sp, "String.prototype." + k)(c =>
      (toStr(c.thisV).str, c.args.map(one)) match {
        // Folds only when the receiver string and every argument are constants; "abc".charAt(1)
        // gives "b", and anything else gives top.
        case (FConst(x), a) if a.forall(_.isDefined) => of(f(x, a.flatten))
        case _ => top
      })
    sm("charAt", s) { (x, a) => val i = ai(a, 0); if (i >= 0 && i < x.length) x(i).toString else "" }
    sm("charCodeAt", n) { (x, a) => val i = ai(a, 0); if (i >= 0 && i < x.length) x(i).toDouble else Double.NaN }
    sm("indexOf", n)((x, a) => x.indexOf(as(a, 0), ai(a, 1)).toDouble)
    sm("substring", s) { (x, a) => def c(i: Int) = i max 0 min x.length
      // Both ends are clamped to [0, length] and swapped when reversed, so "hello".substring(4, 1)
      // gives "ell".
      val (p, q) = (c(ai(a, 0)), if (no(a, 1)) x.length else c(ai(a, 1))); x.substring(p min q, p max q)
    }
    // Negative ends count from the end, so "hello".slice(-3) gives "llo".
    sm("slice", s) { (x, a) => def c(i: Int) = if (i < 0) (x.length + i) max 0 else i min x.length
      val (p, q) = (c(ai(a, 0)), if (no(a, 1)) x.length else c(ai(a, 1))); if (p < q) x.substring(p, q) else ""
    }
    sm("toLowerCase", s)((x, _) => x.toLowerCase); sm("toUpperCase", s)((x, _) => x.toUpperCase)
    sm("trim", s)((x, _) => x.trim); sm("concat", s)((x, a) => x + a.map(cstr).mkString)
    // Replaces the first literal occurrence only; quoting keeps regex metacharacters and "$"
    // literal.
    sm("replace", s)((x, a) => x.replaceFirst(Pattern.quote(as(a, 0)), Matcher.quoteReplacement(as(a, 1))))
    consts(sp, "String.prototype.", n, "search", "localeCompare", "lastIndexOf")
    consts(sp, "String.prototype.", s, "substr", "toString", "valueOf")
    fh(sp, "String.prototype.split")(c => mk(c, (one(toStr(c.thisV)), one(c.arg(0))) match {
      case (Some(x: String), Some(JUndef)) => arrObj(List(Value.str(x)))
      case (Some(x: String), Some(p: String)) =>
        // An empty separator gives the characters; limit -1 keeps trailing empties, so
        // "a,b,".split(",") gives "a", "b" and "".
        arrObj((if (p.isEmpty) x.map(_.toString).toList else x.split(Pattern.quote(p), -1).toList).map(Value.str))
      case _ => unkArr(s)
    }))
    fh(sp, "String.prototype.match")(nullArr)
    val np = Loc.NumberProto
    ctor("Number", np, cls = "Number")(c => wrap(c, if (c.args.isEmpty) Value.num(0) else toNum(c.arg(0)), np, "Number"))
    consts(np, "Number.prototype.", s, "toString", "toFixed")
    fn(np, "Number.prototype.valueOf")(c => toNum(c.thisV))
    val bp = Loc.BooleanProto
    ctor("Boolean", bp, cls = "Boolean")(c => wrap(c, Value(bools = toBool(c.arg(0))), bp, "Boolean"))
    consts(bp, "Boolean.prototype.", s, "toString")
    val m = ns("Math")
    put(m, "PI" -> Value.num(math.Pi), "E" -> Value.num(math.E))
    // Looks up the java.lang.Math method named k taking ar double parameters.
    def jm(k: String, ar: Int) = classOf[Math].getMethod(k, List.fill(ar)(java.lang.Double.TYPE): _*)
    for (k <- List("abs", "floor", "ceil", "sqrt", "sin", "cos", "atan", "exp", "log"))
      fn(m, "Math." + k)(c => map(c.arg(0))(x => jm(k, 1).invoke(null, Double.box(cnum(x))))(n))
    for (k <- List("pow", "atan2"))
      fn(m, "Math." + k)(c => map2(c.arg(0), c.arg(1))((x, y) => jm(k, 2).invoke(null, Double.box(cnum(x)), Double.box(cnum(y))))(n))
    // floor(x + 0.5) rounds halves up, so -2.5 gives -2.
    fn(m, "Math.round")(c => map(c.arg(0))(x => math.floor(cnum(x) + 0.5))(n))
    for ((k, z, f) <- List[(String, Double, (Double, Double) => Double)](("max", Double.NegativeInfinity, math.max),
      ("min", Double.PositiveInfinity, math.min)))
      // The fold starts from the identity, so Math.max() with no arguments gives -Infinity.
      fn(m, "Math." + k)(c => c.args.foldLeft(Value.num(z))((a, v) => map2(a, v)((x, y) => f(cnum(x), cnum(y)))(n)))
    consts(m, "Math.", n, "random")
    val js = ns("JSON")
    fh(js, "JSON.parse") { c => val l = AddressManager.newLoc(c.site)
      // One location per site whose properties are any primitive or that same object, so nested
      // parse results share it.
      NativeResult(Value.PrimTop + V(l), alloc(c.heap, l, Obj(dflt = (Value.PrimTop + V(l)).copy(absent = true), proto = V(op))))
    }
    consts(js, "JSON.", s + u, "stringify")
    for (k <- List("Error", "TypeError", "ReferenceError", "RangeError", "SyntaxError", "EvalError", "URIError")) {
      val p = L(k + ".prototype")
      // Error comes first in the list, so its prototype, Loc.ErrorProto, exists before the other
      // kinds use it as their parent.
      ctor(k, p, if (k == "Error") op else Loc.ErrorProto)(c => mk(c, Obj(Map("message" -> str0(c.arg(0))), proto = V(p), cls = "Error")))
      put(p, "name" -> Value.str(k), "message" -> Value.str(""))
      // Also stores an error object of each kind at "err:" plus its name, with a message of any
      // string.
      h = h(Loc("err:" + k)) = Obj(Map("message" -> s), proto = V(p), cls = "Error")
    }
    consts(Loc.ErrorProto, "Error.prototype.", s, "toString")
    val rp = Loc.RegExpProto
    ctor("RegExp", rp)(c => mk(c, Obj(Map("source" -> toStr(c.arg(0)), "global" -> b, "lastIndex" -> Value.num(0)),
      proto = V(rp), cls = "RegExp")))
    consts(rp, "RegExp.prototype.", b, "test")
    fh(rp, "RegExp.prototype.exec")(nullArr)
    val dp = L("Date.prototype")
    // With new, this gives a Date object whose prim is any number; as a plain call, any string.
    ctor("Date", dp)(c => if (c.isNew) mk(c, Obj(proto = V(dp), cls = "Date", prim = n)) else NativeResult(s, c.heap))
    consts(L("Date"), "Date.", n, "now")
    consts(dp, "Date.prototype.get", n, "Time", "FullYear", "Month", "Date", "Day", "Hours", "Minutes", "Seconds")
    consts(dp, "Date.prototype.", s, "toString", "toLocaleString")
    fn(g, "parseInt")(c => map(toStr(c.arg(0)))(x => x.toString match {
      case IntRe(sg, _, hx, d) => (if (sg == "-") -1 else 1) * (if (hx != null) BigInt(hx, 16) else BigInt(d)).toDouble
      case _ => Double.NaN
    })(n))
    fn(g, "parseFloat")(c => map(toStr(c.arg(0)))(x => FloatRe.findPrefixOf(x.toString.trim).fold(Double.NaN)(_.toDouble))(n))
    fn(g, "isNaN")(c => map(c.arg(0))(x => cnum(x).isNaN)(b))
    fn(g, "isFinite")(c => map(c.arg(0))(x => !cnum(x).isNaN && !cnum(x).isInfinite)(b))
    consts(g, "", s, "encodeURIComponent", "decodeURIComponent", "encodeURI", "decodeURI", "escape", "unescape")
    consts(g, "", Value.PrimTop, "eval")
    consts(g, "", u, "alert", "clearTimeout", "clearInterval", "removeEventListener")
    // The callback runs any number of times with no arguments and undefined as this; the id
    // returned is any number.
    for (k <- List("setTimeout", "setInterval")) fh(g, k)(c => NativeResult(n, many(c, c.arg(0), u, Nil)._2))
    fh(g, "addEventListener")(BuiltinModels.listen)
    consts(ns("console"), "console.", u, "log", "error", "warn", "info", "debug")
    props(ns("navigator"), s, "userAgent", "language")
    val lo = ns("location")
    props(lo, s, "href", "search", "hash")
    consts(lo, "location.", u, "reload")
    val ls = ns("localStorage")
    put(ls, "length" -> n)
    consts(ls, "localStorage.", s + Value.Null, "getItem")
    consts(ls, "localStorage.", u, "setItem", "removeItem", "clear")
    consts(obj(L("Event.prototype")), "Event.prototype.", u, "preventDefault", "stopPropagation")
    // Test mode adds globals that hold top values of each primitive kind.
    if (Config.testMode) put(g, "__TOP" -> Value.PrimTop, "__NUM" -> n, "__STR" -> s, "__BOOL" -> b)
    h
  }
}
