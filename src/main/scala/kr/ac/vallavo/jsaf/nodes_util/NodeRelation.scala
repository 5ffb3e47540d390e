package kr.ac.vallavo.jsaf.nodes_util

import kr.ac.vallavo.jsaf.analysis.cfg._
import kr.ac.vallavo.jsaf.nodes._

/** The AST, IR and CFG of the current analysis, and each CFG node's expression or catch variable. */
object NodeRelation {
  var ast: Program = _
  var ir: Program = _
  var cfg: CFG = _
  var cfg2ast: Map[Node, ASTNode] = Map()

  def set(ast: Program, ir: Program, cfg: CFG, quiet: Boolean): Unit = {
    this.ast = ast; this.ir = ir; this.cfg = cfg
    cfg2ast = cfg.getNodes.flatMap(n => (cfg.getCmd(n) match {
      case CExpr(e) => Some(e)
      case CAssume(e, _) => Some(e)
      case CThrow(e) => Some(e)
      case CForInEnter(e, _) => Some(e)
      case CForInNext(e, _) => Some(e)
      case CReturn(e) => e
      case CCatch(i) => i
      case _ => None
    }).map(n -> _)).toMap
  }
}
