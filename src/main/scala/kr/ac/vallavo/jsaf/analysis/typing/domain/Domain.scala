package kr.ac.vallavo.jsaf.analysis.typing.domain

import scala.collection.mutable

/** An abstract location: a model name ("#Global", "#Object.prototype", ...) or an allocation site, with a context. */
case class Loc(name: String, ctx: String = "") {
  override def toString: String = if (ctx.isEmpty) name else name + "@" + ctx
}

object Loc {
  val Global = Loc("#Global")
  val ObjProto = Loc("#Object.prototype")
  val FunProto = Loc("#Function.prototype")
  val ArrayProto = Loc("#Array.prototype")
  val StringProto = Loc("#String.prototype")
  val NumberProto = Loc("#Number.prototype")
  val BooleanProto = Loc("#Boolean.prototype")
  val ErrorProto = Loc("#Error.prototype")
  val RegExpProto = Loc("#RegExp.prototype")
}

/** A flat lattice: Bot below constants below Top. Constants compare with equals, so NaN equals NaN. */
sealed abstract class Flat[+T] {
  def join[U >: T](o: Flat[U]): Flat[U] = (this, o) match {
    case (FBot, x) => x
    case (x, FBot) => x
    case (FConst(a), FConst(b)) if java.util.Objects.equals(a, b) => this
    case _ => FTop
  }
  def <=[U >: T](o: Flat[U]): Boolean = o == FTop || this == FBot || this == o
  def getConst: Option[T] = this match { case FConst(v) => Some(v); case _ => None }
}
case object FBot extends Flat[Nothing]
case object FTop extends Flat[Nothing]
case class FConst[T](v: T) extends Flat[T] {
  override def equals(o: Any): Boolean = o match {
    case FConst(w) => java.util.Objects.equals(v.asInstanceOf[AnyRef], w.asInstanceOf[AnyRef])
    case _ => false
  }
  override def hashCode: Int = java.util.Objects.hashCode(v.asInstanceOf[AnyRef])
}

/** Abstract strings: a constant, or any string. Constants are kept in a cache. */
object AbsString {
  private val cache = mutable.HashMap[String, Flat[String]]()
  def initCache(): Unit = cache.clear()
  def alpha(s: String): Flat[String] = cache.getOrElseUpdate(s, FConst(s))
  val Top: Flat[String] = FTop
}

/**
 * An abstract value. absent marks a property that may not exist (only inside objects);
 * undef, nul, bools, num, str and locs are the possible JavaScript values.
 */
case class Value(undef: Boolean = false, nul: Boolean = false, bools: Set[Boolean] = Set(),
                 num: Flat[java.lang.Double] = FBot, str: Flat[String] = FBot, locs: Set[Loc] = Set(),
                 absent: Boolean = false) {
  def +(o: Value): Value =
    if (this eq o) this
    else Value(undef || o.undef, nul || o.nul, bools ++ o.bools, num.join(o.num), str.join(o.str), locs ++ o.locs, absent || o.absent)
  def <=(o: Value): Boolean = (this eq o) || (!undef || o.undef) && (!nul || o.nul) && bools.subsetOf(o.bools) &&
    num <= o.num && str <= o.str && locs.subsetOf(o.locs) && (!absent || o.absent)
  def isBottom: Boolean = this == Value.Bot
  def present: Value = if (absent) copy(absent = false) else this
  /** Only undefined and/or null. */
  def isUndefOrNullOnly: Boolean = (undef || nul) && bools.isEmpty && num == FBot && str == FBot && locs.isEmpty
  def hasPrimitive: Boolean = undef || nul || bools.nonEmpty || num != FBot || str != FBot
  override def toString: String = {
    val parts = List(if (undef) Some("undefined") else None, if (nul) Some("null") else None,
      if (bools.isEmpty) None else Some(if (bools.size == 2) "Bool" else bools.head.toString),
      num match { case FBot => None; case FTop => Some("Number"); case FConst(d) => Some(Value.numToString(d)) },
      str match { case FBot => None; case FTop => Some("String"); case FConst(s) => Some("\"" + s + "\"") },
      if (locs.isEmpty) None else Some(locs.mkString("{", ",", "}")), if (absent) Some("absent") else None).flatten
    if (parts.isEmpty) "bot" else parts.mkString(" | ")
  }
}

object Value {
  val Bot = Value()
  val Undef = Value(undef = true)
  val Null = Value(nul = true)
  val True = Value(bools = Set(true))
  val False = Value(bools = Set(false))
  val BoolTop = Value(bools = Set(true, false))
  val NumTop = Value(num = FTop)
  val StrTop = Value(str = FTop)
  val Absent = Value(absent = true)
  /** Any value: primitives of every kind (no objects). */
  val PrimTop = Value(true, true, Set(true, false), FTop, FTop)
  def num(d: Double): Value = Value(num = FConst(java.lang.Double.valueOf(d)))
  def str(s: String): Value = Value(str = AbsString.alpha(s))
  def bool(b: Boolean): Value = if (b) True else False
  def loc(l: Loc): Value = Value(locs = Set(l))
  def locs(ls: Set[Loc]): Value = Value(locs = ls)
  def numToString(d: Double): String =
    if (d.isNaN) "NaN" else if (d.isInfinite) (if (d > 0) "Infinity" else "-Infinity")
    else if (d == d.toLong && math.abs(d) < 1e21) d.toLong.toString else d.toString
}

/**
 * An abstract object. A name missing from props has the value dflt (Absent for ordinary objects);
 * an absent part of a property's value means the lookup goes on to proto.
 * fid: the CFG function of a function object; scope: its closure's environment locations.
 */
case class Obj(props: Map[String, Value] = Map(), dflt: Value = Value.Absent, proto: Value = Value.Null,
               cls: String = "Object", fid: Set[Int] = Set(), scope: Set[Loc] = Set(), prim: Value = Value.Bot) {
  def apply(name: String): Value = props.getOrElse(name, dflt)
  def update(name: String, v: Value): Obj = copy(props = props + (name -> v))
  def +(o: Obj): Obj = if (o <= this) this else if (this <= o) o else {
    val keys = props.keySet ++ o.props.keySet
    Obj(keys.iterator.map(k => k -> (this(k) + o(k))).toMap, dflt + o.dflt, proto + o.proto,
      cls, fid ++ o.fid, scope ++ o.scope, prim + o.prim)
  }
  def <=(o: Obj): Boolean = (this eq o) || props.forall { case (k, v) => v <= o(k) } &&
    o.props.forall { case (k, v) => props.contains(k) || dflt <= v } && dflt <= o.dflt &&
    proto <= o.proto && fid.subsetOf(o.fid) && scope.subsetOf(o.scope) && prim <= o.prim
  def isFunction: Boolean = fid.nonEmpty
}

/** The abstract heap: location -> object. */
case class Heap(map: Map[Loc, Obj] = Map()) {
  def apply(l: Loc): Obj = map.getOrElse(l, Obj(dflt = Value.Bot, proto = Value.Bot))
  def contains(l: Loc): Boolean = map.contains(l)
  def update(l: Loc, o: Obj): Heap = Heap(map + (l -> o))
  def +(o: Heap): Heap = if (this eq o) this else {
    val (small, big) = if (map.size < o.map.size) (this, o) else (o, this)
    Heap(small.map.foldLeft(big.map) { case (m, (l, ob)) => m.get(l) match {
      case Some(x) => val j = x + ob; if (j eq x) m else m.updated(l, j)
      case None => m.updated(l, ob)
    } })
  }
  def <=(o: Heap): Boolean = (this eq o) || map.forall { case (l, ob) => o.map.get(l).exists(ob <= _) }

  /** The value of property name, following prototypes where it may be absent; end where a chain ends. */
  def lookup(v: Value, name: String, end: Value = Value.Undef): Value = {
    var seen = Set[Loc]()
    def go(locs: Set[Loc]): Value = locs.filterNot(seen).foldLeft(Value.Bot) { (acc, l) =>
      seen += l
      val o = this(l)
      val pv = o(name)
      val rest = if (pv.absent || !contains(l)) {
        val p = o.proto
        (if (p.nul || p.undef) end else Value.Bot) + go(p.locs)
      } else Value.Bot
      acc + pv.present + rest
    }
    go(v.locs)
  }
  /** Every value any property may hold (an unknown property name), along the prototype chains. */
  def lookupAny(v: Value): Value = {
    var seen = Set[Loc]()
    def go(locs: Set[Loc]): Value = locs.filterNot(seen).foldLeft(Value.Undef) { (acc, l) =>
      seen += l
      val o = this(l)
      o.props.values.foldLeft(acc + o.dflt.present)(_ + _.present) + go(o.proto.locs)
    }
    go(v.locs)
  }
  /** Writes a property of every object in v: strongly to a single location, else joined. */
  def write(v: Value, name: String, value: Value): Heap = {
    val strong = v.locs.size == 1
    v.locs.foldLeft(this) { (h, l) =>
      val o = h(l)
      h(l) = o(name) = if (strong) value else o(name) + value
    }
  }
  /** Writes under an unknown name: the default, and (unless unsound) every known property, joined. */
  def writeAny(v: Value, value: Value, unsound: Boolean): Heap = v.locs.foldLeft(this) { (h, l) =>
    val o = h(l)
    val props = if (unsound) o.props else o.props.map { case (k, x) => k -> (x + value) }
    h(l) = o.copy(props = props, dflt = o.dflt + value)
  }
}
