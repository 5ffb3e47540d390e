package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.analysis.typing.domain._

/** The initial heap: the global object and the built-in models. */
class InitHeap(cfg: CFG) {
  private var heap = Heap()
  def getInitHeap: Heap = heap
  def setInitHeap(h: Heap): Unit = heap = h

  def initialize: Unit = {
    val g = Value.loc(Loc.Global)
    heap = Heap() (Loc.Global) = Obj(proto = Value.loc(Loc.ObjProto), cls = "Global")
    heap = heap.write(g, "window", g).write(g, "self", g)
  }

  def checkPredefined: Unit = ()
}
