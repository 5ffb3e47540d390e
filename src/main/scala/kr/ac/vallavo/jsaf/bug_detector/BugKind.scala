/*
 * Bug kinds are names wrapped in a case class, so BugKind built from any string equals the
 * constant of the same name. BugInfo prints as span, bracketed kind and message. AnalysisResult
 * collects the reported bugs in order, along with time-out and space-out flags.
 */
package kr.ac.vallavo.jsaf.bug_detector

import kr.ac.vallavo.jsaf.exceptions.StaticError
import kr.ac.vallavo.jsaf.nodes_util.Span

/** The kinds of bugs reported. */
case class BugKind(name: String) {
  override def toString: String = name
}

/**
 * The kinds named here; other names, such as those from analysis bug facts, are still valid kinds.
 */
object BugKind {
  val StaticError = BugKind("StaticError")
  val CodingGuide = BugKind("CodingGuide")
  val ReferenceError = BugKind("ReferenceError")
  val CallNonFunction = BugKind("CallNonFunction")
  val NewNonFunction = BugKind("NewNonFunction")
  val PropertyOfUndefOrNull = BugKind("PropertyOfUndefOrNull")
  val APICompatibility = BugKind("APICompatibility")
  val TizenAPIVersion = BugKind("TizenAPIVersion")
  val TizenAPIPrivilege = BugKind("TizenAPIPrivilege")
}

/** A coding-guide violation, reported as its own kind. */
class CodingGuideError(description: String, span: Span) extends StaticError(description, span)

case class BugInfo(span: Span, kind: BugKind, msg: String) {
  override def toString: String = span + ": [" + kind + "] " + msg
}

/**
 * Keeps bugs in the order added; initBugInfoList empties the list.
 */
class AnalysisResult {
  private var bugs = List[BugInfo]()
  var timeOut = 0
  var isSpaceOut = false
  def initBugInfoList(): Unit = bugs = Nil
  def addBug(b: BugInfo): Unit = bugs :+= b
  def getBugList: java.util.List[BugInfo] = kr.ac.vallavo.jsaf.scala_src.useful.Lists.toJavaList(bugs)
  /** The analysis stopped after sec seconds. */
  def setTimeOut(sec: Int): Unit = timeOut = sec
  def setSpaceOut: Unit = isSpaceOut = true
}
