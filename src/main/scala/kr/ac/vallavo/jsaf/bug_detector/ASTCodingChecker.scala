package kr.ac.vallavo.jsaf.bug_detector

import java.util.{List => JList}
import kr.ac.vallavo.jsaf.exceptions.StaticError
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.{Span, SourceLocRats}
import kr.ac.vallavo.jsaf.scala_src.nodes.Walker
import kr.ac.vallavo.jsaf.scala_src.useful.Lists
import kr.ac.vallavo.jsaf.useful.Triple
import scala.jdk.CollectionConverters._

/** The coding-guide checks: rules on the AST and on the source lines. */
object ASTCodingChecker {
  val MaxLineLength = 120
  private var errors = List[StaticError]()
  /** Hands over the errors found, once. */
  def getErrors: JList[StaticError] = try Lists.toJavaList(errors) finally errors = Nil
  private def add(d: String, s: Span): Unit = errors :+= new CodingGuideError(d, s)

  /** `==`/`!=` (use `===`/`!==`) and calls of eval; starts a new list of errors. */
  def doit(program: Program): Unit = {
    errors = Nil
    object checker extends Walker {
      override def walk(node: Any): Any = {
        node match {
          case InfixOpApp(info, _, Op(_, op), _) if op == "==" || op == "!=" =>
            add("Use '" + op + "=' instead of '" + op + "'.", info.span)
          case FunApp(info, VarRef(_, Id(_, "eval", _, _)), _) => add("Do not use eval.", info.span)
          case _ =>
        }
        super.walk(node)
      }
    }
    checker.walk(program)
  }

  /** Lines longer than MaxLineLength characters. */
  def checkCodingRule(sourceCode: JList[Triple[String, Integer, String]]): Unit =
    if (sourceCode != null) sourceCode.asScala.foreach { t =>
      t.third.split("\n", -1).zipWithIndex.foreach { case (l, i) =>
        if (l.length > MaxLineLength) {
          val loc = SourceLocRats(t.first, t.second + i, 1, 0)
          add("Line is longer than " + MaxLineLength + " characters.", Span(loc, loc))
        }
      }
    }
}
