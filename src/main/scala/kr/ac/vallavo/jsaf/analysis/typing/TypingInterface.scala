package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.analysis.cfg.Node
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.nodes_util.Span

/**
 * A likely bug the analysis met at node: kind "ReferenceError" (a read of an undeclared variable),
 * "CallNonFunction", "NewNonFunction" or "PropertyOfUndefOrNull"; msg names the variable or expression.
 */
case class BugFact(node: Node, span: Span, kind: String, msg: String)

/** What SamsungDTVMain, the reports and the built-in models use of an analysis. */
trait TypingInterface {
  def analyze(init: InitHeap): Unit
  /** Prints the final heap's user objects. */
  def dump: Unit
  /** The number of (node, context) states kept. */
  def getStateCount: Int
  def statistics(statDump: Boolean): Unit
  /** Per node, the variables/properties it defines and the ones it uses. */
  def env: Map[Node, (Set[String], Set[String])]
  /** Calls the functions in f with this value and arguments on heap h, for built-in models that call back into user code. */
  /** The bugs met, each once. */
  def bugFacts: List[BugFact]
  /** Property reads of model objects: the dotted API path from the global object, such as "document.getElementById". */
  def apiUses: List[(Span, String)]
  /** Per reached node, the heap before it joined over all contexts. */
  def mergedStates: Map[Node, Heap]
  def callback(f: Value, thisV: Value, args: List[Value], h: Heap, site: String): (Value, Heap)
}
