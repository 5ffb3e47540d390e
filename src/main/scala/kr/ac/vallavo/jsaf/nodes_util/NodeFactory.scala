/*
 * Builds operator nodes and their span info, which carries no comment.
 */
package kr.ac.vallavo.jsaf.nodes_util

import kr.ac.vallavo.jsaf.nodes._

object NodeFactory {
  def makeSpanInfoComment(span: Span): ASTSpanInfo = ASTSpanInfo(span, None)
  def makeOp(span: Span, text: String): Op = Op(makeSpanInfoComment(span), text)
}
