/*
 * Lists the CFG's functions by whether the analysis passed to set reached them. set must be called
 * first, because list reads t.
 */
package kr.ac.vallavo.jsaf.analysis.typing

/** The functions an analysis reached, and those it did not. */
class Coverage {
  private var t: Typing = _
  def set(ti: TypingInterface): Unit = t = ti.asInstanceOf[Typing]
  /**
   * Skips fid 0. After the header, each function gets one line of name (or <anonymous>), file and
   * start line, e.g. "f a.js:3".
   */
  private def list(covered: Boolean, head: String) = t.cfg.funcs.filter(f => f.fid != 0 && t.reached(f.fid) == covered)
    .map(f => (if (f.name.isEmpty) "<anonymous>" else f.name) + " " + f.fileName + ":" + f.span.getLine + "\n")
    .mkString(head + "\n", "", "")
  def coveredFIDSetToString: String = list(true, "* Covered Functions *")
  def notCoveredFIDSetToString: String = list(false, "* Not Covered Functions *")
}
