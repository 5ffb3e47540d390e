/*
 * Gathers four sources into one list of BugInfo: static errors given at construction, bug facts
 * from the analysis, external bugs set before the run, and API-check results. It removes
 * duplicates and drops bugs in model or pre/post script files. It then sorts by file, line and
 * column, prints each bug and records it in analysisResult.
 */
package kr.ac.vallavo.jsaf.bug_detector

import java.util.{List => JList}
import kr.ac.vallavo.jsaf.Shell
import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.analysis.typing.{Config, TypingInterface}
import kr.ac.vallavo.jsaf.exceptions.StaticError
import kr.ac.vallavo.jsaf.nodes.Program
import kr.ac.vallavo.jsaf.nodes_util.Span
import scala.jdk.CollectionConverters._

/** Reports the static errors, what the analysis met, external bugs and the API checks, in source order. */
class BugDetector(ast: Program, cfg: CFG, typing: TypingInterface, quiet: Boolean, errors: JList[StaticError]) {
  val analysisResult = new AnalysisResult
  private var external = List[(Span, BugKind, List[Any])]()
  def setExternalBugs(bugs: List[(Span, BugKind, List[Any])]): Unit = external = bugs

  /**
   * A null file name, the built-in model scripts and names starting with "<>" count as model code.
   */
  private def modelFile(f: String) = f == null || f == "__builtin__.js" || f == "__jquery__.js" || f.startsWith("<>")
  /** Bugs in the pre/post scripts are not reported. */
  private def prePost(f: String) = Config.prejsMode && (f == Shell.params.opt_PreJS || f == Shell.params.opt_PostJS)

  def detectBug: Unit = {
    val static = errors.asScala.toList.map {
      case e: CodingGuideError => BugInfo(e.span, BugKind.CodingGuide, e.description)
      case e => BugInfo(e.span, BugKind.StaticError, e.description)
    }
    val met = typing.bugFacts.map(b => BugInfo(b.span, BugKind(b.kind), b.msg))
    val ext = external.map { case (s, k, args) => BugInfo(s, k, args.mkString(" ")) }
    // Duplicates are removed before filtering and sorting, so identical bugs from two sources
    // print once.
    val bugs = (static ++ met ++ ext ++ APICompatibilityChecker.check(typing.apiUses)).distinct
      .filterNot(b => modelFile(b.span.getFileName) || prePost(b.span.getFileName))
      .sortBy(b => (b.span.getFileName, b.span.begin.line, b.span.begin.column))
    // addBug only appends, so running detectBug twice records every bug twice unless
    // initBugInfoList is called between runs.
    bugs.foreach { b => println(b); analysisResult.addBug(b) }
    println("# Total bugs: " + bugs.size)
  }
}
