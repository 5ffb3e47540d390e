package kr.ac.vallavo.jsaf.dtv

import kr.ac.vallavo.jsaf.nodes.Program

/** Appends a run of the scenes reached from the start scenes along the scene graph, in breadth-first order. */
class SceneScenarioBuilder(graph: Map[String, Set[String]], starts: List[String]) {
  def doit(program: Program): Program = {
    def order(todo: List[String], seen: List[String]): List[String] = todo match {
      case Nil => seen
      case s :: rest if seen.contains(s) => order(rest, seen)
      case s :: rest => order(rest ++ graph.getOrElse(s, Set()).toList.sorted, seen :+ s)
    }
    DTV.append(program, order(starts, Nil).map(s =>
      List("initialize", "handleShow", "handleFocus").map(DTV.call(s, _)).mkString + DTV.call(s, "handleKeyDown", DTV.anyKey)).mkString)
  }
}
