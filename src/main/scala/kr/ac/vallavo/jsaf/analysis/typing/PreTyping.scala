package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.analysis.typing.domain.Heap

/** The pre-analysis: the same engine, context-insensitive unless -pre-context-sensitive. */
class PreTyping(cfg: CFG, quiet: Boolean, locclone: Boolean) extends Typing(cfg, quiet, locclone) {
  Config.setTypingInterface(this)
  override protected def mode: Int = if (Config.preContextSensitiveMode) super.mode else Config.Context_Insensitive
  override protected def loopSens: Boolean = Config.preContextSensitiveMode && super.loopSens
  /** The joined final heap. */
  def getMergedState: Heap = finalHeap
}
