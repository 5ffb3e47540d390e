package kr.ac.vallavo.jsaf.analysis.typing.models

import scala.collection.mutable.{Set => MSet, HashMap}

/** Names of the model functions the analysis called, and which kinds model the same API path. */
object ModelManager {
  val used_api: Map[String, MSet[String]] = Map("Scala" -> MSet(), "TS" -> MSet(), "WIDL" -> MSet())
  private val models = HashMap[String, MSet[String]]()
  def register(kind: String, path: String): Unit = models.getOrElseUpdate(path, MSet()) += kind
  /** A call of API path: used for every kind that models it. */
  def use(path: String): Unit = models.get(path).foreach(_.foreach(used_api(_) += path))
  /** The (other kind, name) pairs that model the same API path as name of kind. */
  def getSameProp(kind: String, name: String): List[(String, String)] =
    models.getOrElse(name, MSet()).filter(_ != kind).toList.map(k => (k, name))
}
