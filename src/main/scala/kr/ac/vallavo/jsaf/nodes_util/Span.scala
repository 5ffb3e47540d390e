/*
 * Source positions: a point in a file, and a begin-end pair whose file, line and printed
 * file:line:column all come from begin.
 */
package kr.ac.vallavo.jsaf.nodes_util

case class SourceLocRats(fileName: String, line: Int, column: Int, offset: Int) {
  def getFileName: String = fileName
  def getLine: Int = line
}

case class Span(begin: SourceLocRats, end: SourceLocRats) {
  def getFileName: String = begin.fileName
  def getLine: Int = begin.line
  override def toString: String = begin.fileName + ":" + begin.line + ":" + begin.column
}
