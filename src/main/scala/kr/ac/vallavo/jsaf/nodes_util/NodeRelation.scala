package kr.ac.vallavo.jsaf.nodes_util

import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.nodes._

/** The AST, IR and CFG of the current analysis; each CFG node's command holds its AST expression. */
object NodeRelation {
  var ast: Program = _
  var ir: Program = _
  var cfg: CFG = _

  def set(ast: Program, ir: Program, cfg: CFG, quiet: Boolean): Unit = {
    this.ast = ast; this.ir = ir; this.cfg = cfg
  }
}
