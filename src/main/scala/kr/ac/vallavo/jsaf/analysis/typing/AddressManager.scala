package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.analysis.typing.models.ModelManager
import scala.collection.mutable

/** The abstract locations made by the analysis and its models (for the space-out check). */
object AddressManager {
  private val made = mutable.Set[Loc]()
  def newLoc(name: String, ctx: String = ""): Loc = { val l = Loc(name, ctx); made += l; l }
  def count: Int = made.size
  /** Clears everything a run keeps globally. */
  def reset: Unit = {
    made.clear(); ModelManager.used_api.values.foreach(_.clear()); Natives.impls.clear(); Natives.kinds.clear()
    AbsString.initCache()
  }
}
