package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.Shell
import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.analysis.typing.models.BuiltinModels

/** The initial heap: the global object and the built-in models. */
class InitHeap(cfg: CFG) {
  private var heap = Heap()
  def getInitHeap: Heap = heap
  def setInitHeap(h: Heap): Unit = heap = h

  def initialize: Unit = heap = new BuiltinModels(cfg).build

  def checkPredefined: Unit = if (Shell.pred != null)
    Shell.pred.all.filterNot(heap(Loc.Global).props.contains).foreach(n => println("# [WARNING] Predefined name without a model: " + n))
}
