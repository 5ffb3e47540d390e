/*
 * Each value is the companion object itself, so SId(...) builds an ordinary Id and a pattern
 * SId(...) matches any Id, however it was made.
 */
package kr.ac.vallavo.jsaf.scala_src

import kr.ac.vallavo.jsaf.nodes

// Scala-style names of the AST case classes, for pattern matching and construction.
package object nodes {
  val SProgram = kr.ac.vallavo.jsaf.nodes.Program
  val STopLevel = kr.ac.vallavo.jsaf.nodes.TopLevel
  val SSourceElements = kr.ac.vallavo.jsaf.nodes.SourceElements
  val SExprStmt = kr.ac.vallavo.jsaf.nodes.ExprStmt
  val SAssignOpApp = kr.ac.vallavo.jsaf.nodes.AssignOpApp
  val SVarRef = kr.ac.vallavo.jsaf.nodes.VarRef
  val SId = kr.ac.vallavo.jsaf.nodes.Id
  val SNew = kr.ac.vallavo.jsaf.nodes.New
  val SFunApp = kr.ac.vallavo.jsaf.nodes.FunApp
  val SDot = kr.ac.vallavo.jsaf.nodes.Dot
}
