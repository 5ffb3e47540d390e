/*
 * Exceptions for bad user input and for errors tied to a source span.
 */
package kr.ac.vallavo.jsaf.exceptions

import kr.ac.vallavo.jsaf.nodes_util.Span

class UserError(msg: String) extends RuntimeException(msg)

class StaticError(val description: String, val span: Span) extends RuntimeException(description) {
  /**
   * The span comes first, so messages read "span: description".
   */
  override def getMessage: String = span.toString + ": " + description
  override def toString: String = getMessage
}
