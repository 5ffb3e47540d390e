/*
 * Reads the global object of the final heap and reports every failing pair at once, sorted by
 * name, in a single AssertionError.
 */
package kr.ac.vallavo.jsaf.tests

import kr.ac.vallavo.jsaf.analysis.typing.{Typing, TypingInterface}
import kr.ac.vallavo.jsaf.analysis.typing.domain.Loc

/** Regression checks written in the analyzed program: each global __resultN must include __expectN. */
object SemanticsTest {
  def checkResult(t: TypingInterface): Unit = {
    val g = t.asInstanceOf[Typing].finalHeap(Loc.Global)
    val fails = g.props.keys.filter(_.startsWith("__result")).toList.sorted.flatMap { r =>
      // drop(8) strips the prefix __result, so __result1 pairs with __expect1. A bottom
      // expectation always fails.
      val i = r.drop(8); val (v, e) = (g(r).present, g("__expect" + i).present)
      if (!e.isBottom && e <= v) None else Some(r + " = " + v + " does not include __expect" + i + " = " + e)
    }
    if (fails.nonEmpty) throw new AssertionError("Semantics test failed:\n" + fails.mkString("\n"))
  }
}
