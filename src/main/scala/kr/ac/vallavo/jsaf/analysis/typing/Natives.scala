package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.analysis.cfg.{CFG, Node}
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.analysis.typing.models.ModelManager
import scala.collection.mutable

/**
 * A call of a built-in model: this value, argument values, the heap, and site, a name of the call
 * site in its context that the model uses for the locations it allocates. isNew: called by `new`.
 */
case class NativeCall(thisV: Value, args: List[Value], heap: Heap, site: String, isNew: Boolean) {
  def arg(i: Int): Value = if (i < args.size) args(i) else Value.Undef
}
/** What a built-in model gives back: its result, the heap after, and what it may throw (Bot: nothing). */
case class NativeResult(value: Value, heap: Heap, exc: Value = Value.Bot)

/** The bodies of built-in models by path, and how their function objects are made. */
object Natives {
  type Fn = NativeCall => NativeResult
  val impls = mutable.HashMap[String, Fn]()
  /** Model path -> "Scala", "TS" or "WIDL" (ModelManager.used_api). */
  val kinds = mutable.HashMap[String, String]()

  /**
   * Adds built-in model path as a function of the CFG (file __builtin__.js) and as a function object
   * at Loc("#" + path), bound as property name of owner.
   */
  def define(cfg: CFG, h: Heap, owner: Loc, name: String, path: String, kind: String = "Scala")(fn: Fn): Heap = {
    val fid = cfg.addNative(path)
    impls(path) = fn
    kinds(path) = kind
    ModelManager.register(kind, path)
    val l = Loc("#" + path)
    val fo = Obj(proto = Value.loc(Loc.FunProto), cls = "Function", fid = Set(fid))
    val h1 = h(l) = fo("prototype") = Value.loc(Loc.ObjProto)
    h1.write(Value.loc(owner), name, Value.loc(l))
  }

  /** The fid of the native whose calls give an unknown value: functions that no model describes. */
  def unknown(cfg: CFG): Int = {
    impls("<unknown>") = c => NativeResult(Value.PrimTop, c.heap)
    cfg.funcs.find(_.name == "<unknown>").fold(cfg.addNative("<unknown>"))(_.fid)
  }
}
