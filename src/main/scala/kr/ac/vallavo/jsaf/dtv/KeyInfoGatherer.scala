package kr.ac.vallavo.jsaf.dtv

import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.Span

/** The methods of each scene X: `SceneX.prototype.m = function ...`, `SceneX.prototype = {m: function ...}` and
  * the empty handlers DTVRewriter gives its instance, `sf.scene.__i.X.m = function ...`. */
class KeyInfoGatherer(ast: Program) {
  /** scene -> (method name, span of a function assigned to it). */
  val scene2cfgnode: Map[String, Set[(String, Span)]] = {
    val found = scala.collection.mutable.ListBuffer[(String, (String, Span))]()
    def scene(e: Expr): Option[String] = e match {
      case Dot(_, VarRef(_, Id(_, c, _, _)), Id(_, "prototype", _, _)) if c.startsWith("Scene") => Some(c.drop(5))
      case Dot(_, Dot(_, Dot(_, VarRef(_, Id(_, "sf", _, _)), Id(_, "scene", _, _)), Id(_, "__i", _, _)), Id(_, x, _, _)) => Some(x)
      case _ => None
    }
    def visit(n: Any): Unit = {
      n match {
        case AssignOpApp(_, Dot(_, o, Id(_, m, _, _)), Op(_, "="), FunExpr(_, f)) => scene(o).foreach(s => found += s -> (m -> f.info.span))
        case AssignOpApp(_, o, Op(_, "="), ObjectExpr(_, ms)) => scene(o).foreach(s => ms.foreach {
          case Field(_, p, FunExpr(_, f)) => found += s -> (p.name -> f.info.span)
          case _ =>
        })
        case _ =>
      }
      n match {
        case l: Iterable[_] => l.foreach(visit)
        case p: Product => p.productIterator.foreach(visit)
        case _ =>
      }
    }
    visit(ast)
    found.toList.groupMap(_._1)(_._2).map { case (s, ms) => s -> ms.toSet }
  }
}
