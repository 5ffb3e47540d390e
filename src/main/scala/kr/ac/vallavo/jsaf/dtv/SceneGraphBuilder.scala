package kr.ac.vallavo.jsaf.dtv

import kr.ac.vallavo.jsaf.analysis.cfg.{CFG, Node}
import kr.ac.vallavo.jsaf.nodes_util.Span

/** Which scene shows or focuses which, from the call graph: calls of a scene's handleShow/handleFocus. */
class SceneGraphBuilder(cfg: CFG, dtv: DTV) {
  private var graph = Map[String, Set[String]]()
  private var starts = List[String]()
  def getSceneGraph: Map[String, Set[String]] = graph
  /** Scenes shown or focused outside the scenes (as by onStart), else the first scene. */
  def getStartScenes: List[String] = starts

  def drawSG(callGraph: Map[Node, Set[Int]], scene2cfgnode: Map[String, Set[(String, Span)]]): Unit = {
    val names = dtv.getSceneNames
    val method = (for (f <- cfg.funcs; s <- names; (m, sp) <- scene2cfgnode.getOrElse(s, Set()) if f.functional.exists(_.info.span == sp))
      yield f.fid -> (s, m)).toMap
    def sceneOf(fid: Int): Option[String] =
      method.get(fid).map(_._1).orElse(if (fid <= 0 || cfg.getFunc(fid).isNative) None else sceneOf(cfg.getFunc(fid).parent))
    val edges = for ((n, cs) <- callGraph.toList; c <- cs; (t, m) <- method.get(c) if m == "handleShow" || m == "handleFocus")
      yield (sceneOf(n.fid), t)
    graph = names.map(s => s -> edges.collect { case (Some(`s`), t) if t != s => t }.toSet).toMap
    val outside = edges.collect { case (None, t) => t }
    starts = if (outside.isEmpty) names.take(1) else names.filter(outside.contains)
  }
}
