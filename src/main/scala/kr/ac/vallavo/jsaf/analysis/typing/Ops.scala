/*
 * Evaluates JavaScript operators on abstract values. concs lists the concrete primitives of a
 * value that holds no object and no top number or string. map and map2 run the concrete operation
 * on each case (or each pair of cases) and join the results through of; otherwise they fall back
 * to the approximation given. cnum, cstr and int32 are the concrete conversions. The helpers at
 * the end build and read array objects in a heap.
 */
package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.analysis.typing.domain._

/** JavaScript operations on abstract values, exact where the operands are finitely many constants. */
object Ops {
  case object JUndef
  case object JNull
  /**
   * Turns a concrete result back into a value; JUndef and any type not matched here become Undef.
   */
  def of(x: Any): Value = x match {
    case d: Double => Value.num(d); case s: String => Value.str(s); case b: Boolean => Value.bool(b)
    case JNull => Value.Null; case _ => Value.Undef
  }
  /** The concrete primitives v stands for, when finitely many and v holds no object. */
  def concs(v: Value): Option[List[Any]] = if (v.locs.nonEmpty || v.num == FTop || v.str == FTop) None else
    Some((if (v.undef) List(JUndef) else Nil) ++ (if (v.nul) List(JNull) else Nil) ++ v.bools ++
      v.num.getConst.map(_.doubleValue) ++ v.str.getConst)
  /**
   * Some only when v stands for exactly one primitive; a value that may be undefined or 1 gives
   * None.
   */
  def one(v: Value): Option[Any] = concs(v).collect { case List(x) => x }
  def join(vs: Iterable[Value]): Value = vs.foldLeft(Value.Bot)(_ + _)
  /**
   * Applies f to each concrete primitive and joins the results. approx is evaluated only when
   * concs gives None.
   */
  def map(v: Value)(f: Any => Any)(approx: => Value): Value = concs(v).fold(approx)(xs => join(xs.map(x => of(f(x)))))
  def map2(a: Value, b: Value)(f: (Any, Any) => Any)(approx: => Value): Value = (concs(a), concs(b)) match {
    case (Some(x), Some(y)) => join(for (i <- x; j <- y) yield of(f(i, j)))
    case _ => approx
  }
  def cstr(x: Any): String = x match {
    case JUndef => "undefined"; case JNull => "null"; case d: Double => Value.numToString(d); case o => o.toString
  }
  def cnum(x: Any): Double = x match {
    case JUndef => Double.NaN; case JNull => 0; case b: Boolean => if (b) 1 else 0; case d: Double => d
    case s: String => val t = s.trim; if (t.isEmpty) 0 else if (t.last.isLetter && t.last != 'y') Double.NaN else t.toDoubleOption.getOrElse(Double.NaN)
  }
  /**
   * NaN and infinities give 0. Other numbers truncate through Long and keep the low 32 bits, e.g.
   * 4294967297 gives 1 and -1.5 gives -1.
   */
  def int32(x: Any): Int = { val d = cnum(x); if (d.isNaN || d.isInfinite) 0 else d.toLong.toInt }
  /**
   * Objects are dropped and any string is added in their place, as the result of converting them
   * to a primitive.
   */
  def prim(v: Value): Value = if (v.locs.isEmpty) v else v.copy(locs = Set()) + Value.StrTop
  def toNum(v: Value): Value = map(v)(cnum)(Value.NumTop)
  def toStr(v: Value): Value = map(v)(cstr)(Value.StrTop)
  /**
   * The truth values v may have, e.g. num FConst(0) together with str FConst("a") gives both false
   * and true.
   */
  def toBool(v: Value): Set[Boolean] = {
    val both = Set(true, false)
    v.bools ++ (if (v.undef || v.nul) Set(false) else Set()) ++ (if (v.locs.nonEmpty) Set(true) else Set()) ++
      (v.num match { case FConst(d) => Set(!(d == 0 || d.isNaN)); case FTop => both; case _ => Set() }) ++
      (v.str match { case FConst(s) => Set(s.nonEmpty); case FTop => both; case _ => Set() })
  }
  /**
   * Keeps only the parts of v that may be truthy. Objects, and numbers or strings that are not
   * constants, stay as they are.
   */
  def truthy(v: Value): Value = v.copy(undef = false, nul = false, bools = v.bools - false,
    num = v.num match { case FConst(d) if d == 0 || d.isNaN => FBot; case n => n },
    str = if (v.str == FConst("")) FBot else v.str)
  /**
   * A top string narrows to the constant "", while a top number is kept whole.
   */
  def falsy(v: Value): Value = Value(v.undef, v.nul, v.bools - true,
    v.num match { case FConst(d) if !(d == 0 || d.isNaN) => FBot; case n => n },
    v.str match { case FConst(s) if s.nonEmpty => FBot; case FTop => AbsString.alpha(""); case s => s })
  /**
   * Type tags 0 to 5 (undefined, null, boolean, number, string, object) that v may have. -1 marks
   * a missing type and is removed.
   */
  private def types(v: Value): Set[Int] = Set(if (v.undef) 0 else -1, if (v.nul) 1 else -1, if (v.bools.nonEmpty) 2 else -1,
    if (v.num != FBot) 3 else -1, if (v.str != FBot) 4 else -1, if (v.locs.nonEmpty) 5 else -1) - -1
  /**
   * undefined and null equal each other and nothing else, two strings compare as text, and any
   * other pair compares as numbers, e.g. "1" == true is true.
   */
  def loose(x: Any, y: Any): Boolean = (x, y) match {
    case (JUndef | JNull, JUndef | JNull) => true
    case (JUndef | JNull, _) | (_, JUndef | JNull) => false
    case (s: String, t: String) => s == t
    case _ => cnum(x) == cnum(y)
  }
  /**
   * Canonical index text: digits only, under 10 characters, no leading zero unless the text is
   * "0". So "7" passes, while "07" and "" fail.
   */
  def isIdx(s: String): Boolean = s.nonEmpty && s.length < 10 && s.forall(_.isDigit) && (s == "0" || s(0) != '0')
  def binop(op: String, a: Value, b: Value): Value = op match {
    // Gives a string if either primitive is a string, else numeric addition; the block below is
    // used when either side is not finite.
    case "+" => map2(prim(a), prim(b))((x, y) =>
      if (x.isInstanceOf[String] || y.isInstanceOf[String]) cstr(x) + cstr(y) else cnum(x) + cnum(y)) {
      // s: the side may give a string, including objects through prim. p: the side may give a
      // non-string primitive. A number result needs both sides to be p.
      def s(v: Value) = v.str != FBot || v.locs.nonEmpty
      def p(v: Value) = v.undef || v.nul || v.bools.nonEmpty || v.num != FBot
      (if (s(a) || s(b)) Value.StrTop else Value.Bot) + (if (p(a) && p(b)) Value.NumTop else Value.Bot)
    }
    case "-" | "*" | "/" | "%" => map2(a, b) { (x, y) =>
      val (p, q) = (cnum(x), cnum(y)); op match { case "-" => p - q; case "*" => p * q; case "/" => p / q; case _ => p % q }
    }(Value.NumTop)
    case "&" | "|" | "^" | "<<" | ">>" | ">>>" => map2(a, b) { (x, y) =>
      // Shift counts use only the low 5 bits, e.g. 1 << 33 gives 2.
      val (p, r) = (int32(x), int32(y)); val q = r & 31
      op match {
        case "&" => (p & r).toDouble; case "|" => (p | r).toDouble; case "^" => (p ^ r).toDouble
        case "<<" => (p << q).toDouble; case ">>" => (p >> q).toDouble
        // >>> reads p as unsigned 32-bit, so -1 >>> 0 gives 4294967295.
        case _ => ((p.toLong & 0xffffffffL) >>> q).toDouble
      }
    }(Value.NumTop)
    case "==" | "===" | "!=" | "!==" =>
      val strict = op.length == 3
      val r = map2(a, b)((x, y) => if (strict) x == y else loose(x, y)) {
        // Without finite operands, a single '#'-named location compared with itself is true.
        // Strict equality with no common type, or object-only sides with disjoint locations, is
        // false. Anything else may be either.
        if (a == b && !a.hasPrimitive && a.locs.size == 1 && a.locs.head.name.startsWith("#")) Value.True
        else if (strict && (types(a) & types(b)).isEmpty ||
          !a.hasPrimitive && !b.hasPrimitive && (a.locs & b.locs).isEmpty) Value.False else Value.BoolTop
      }
      // r holds booleans only, so negation flips each of them.
      if (op(0) == '!') Value(bools = r.bools.map(!_)) else r
    case _ => map2(prim(a), prim(b)) { (x, y) =>
      val c = (x, y) match {
        case (s: String, t: String) => s.compareTo(t)
        // 2 marks an unordered pair (a NaN side), and then every relational operator gives false.
        // Strings compare by UTF-16 code unit through compareTo.
        case _ => val (p, q) = (cnum(x), cnum(y)); if (p.isNaN || q.isNaN) 2 else if (p < q) -1 else if (p > q) 1 else 0
      }
      c != 2 && (op match { case "<" => c < 0; case ">" => c > 0; case "<=" => c <= 0; case _ => c >= 0 })
    }(Value.BoolTop)
  }
  def unop(op: String, v: Value): Value = op match {
    case "!" => Value(bools = toBool(v).map(!_))
    case "-" => map(v)(x => -cnum(x))(Value.NumTop)
    case "~" => map(v)(x => (~int32(x)).toDouble)(Value.NumTop)
    case _ => toNum(v)
  }
  /** Allocates o at l, joined with what l held. */
  def alloc(h: Heap, l: Loc, o: Obj): Heap = h(l) = if (h.contains(l)) h(l) + o else o
  /** Applies f to each object of v: strongly to a single location, else joined. */
  def upd(h: Heap, v: Value)(f: Obj => Obj): Heap =
    // With one location the object is replaced (strong update). With several, each keeps its old
    // contents joined with f's, since only one of them is the real target.
    v.locs.foldLeft(h) { (g, l) => val o = g(l); g(l) = if (v.locs.size == 1) f(o) else o + f(o) }
  /**
   * Properties "0" to "n-1" plus an exact length, e.g. two values give keys 0, 1 and length 2.
   */
  def arrObj(vs: List[Value]): Obj = Obj(vs.zipWithIndex.map { case (v, i) => i.toString -> v }.toMap +
    ("length" -> Value.num(vs.size)), proto = Value.loc(Loc.ArrayProto), cls = "Array")
  /** An array of unknown length whose elements are e. */
  def unkArr(e: Value): Obj = Obj(Map("length" -> Value.NumTop), e.copy(absent = true), Value.loc(Loc.ArrayProto), "Array")
  /** Every element the arrays of v may hold. */
  def elems(h: Heap, v: Value): Value = v.locs.foldLeft(Value.Bot) { (a, l) =>
    // Across all locations, joins the present index properties, the default (unknown-name)
    // property and the accumulator.
    val o = h(l); join(o.props.collect { case (k, x) if isIdx(k) => x.present }) + a + o.dflt.present
  }
  /** The elements of the single array v, when its length is known. */
  def elemList(h: Heap, v: Value): Option[List[Value]] = v.locs.toList match {
    case List(l) => h(l)("length").num match {
      // Lists elements only for a constant length up to 64. A larger or unknown length, or several
      // locations, gives None.
      case FConst(n) if n <= 64 => Some((0 until n.toInt).map(i => h.lookup(v, i.toString)).toList)
      case _ => None
    }
    case _ => None
  }
}
