package kr.ac.vallavo.jsaf.analysis.cfg

import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.{Span, SourceLocRats}
import scala.collection.mutable

/** A CFG node: a statement-level command of function fid. */
case class Node(fid: Int, label: Int)

/** Statement-level commands; expressions stay AST expressions. */
sealed abstract class Cmd
case object CEntry extends Cmd
case object CExit extends Cmd
case object CExcExit extends Cmd
/** Evaluates an expression (a `var x = e` initializer becomes the assignment `x = e`). */
case class CExpr(expr: Expr) extends Cmd
/** Continues only where expr may be truthy (branch true) or falsy (branch false). */
case class CAssume(expr: Expr, branch: Boolean) extends Cmd
case class CReturn(expr: Option[Expr]) extends Cmd
case class CThrow(expr: Expr) extends Cmd
/** Start of a catch block: binds the exception to id; with None, keeps it for CRethrow (finally). */
case class CCatch(id: Option[Id]) extends Cmd
/** Rethrows the exception kept by the CCatch(None) that leads here. */
case object CRethrow extends Cmd
/** Evaluates obj once before a for-in loop; key names the loop. */
case class CForInEnter(obj: Expr, key: Int) extends Cmd
/** The for-in step: assigns one property name of loop key's object to lhs (successors: body, then exit). */
case class CForInNext(lhs: LHS, key: Int) extends Cmd
/** The body of a built-in model function, run natively. */
case class CNative(path: String) extends Cmd

/** A function of the CFG; fid 0 is the top-level program, depth 0. Native models have no functional. */
case class FunInfo(fid: Int, name: String, params: List[Id], span: Span, functional: Option[Functional],
                   depth: Int, parent: Int, entry: Node, exit: Node, excExit: Node) {
  def isNative: Boolean = functional.isEmpty && fid != 0
  def fileName: String = span.getFileName
}

class CFG {
  val funcs = mutable.ArrayBuffer[FunInfo]()
  private val cmds = mutable.LinkedHashMap[Node, Cmd]()
  private val spans = mutable.HashMap[Node, Span]()
  private val succs = mutable.HashMap[Node, List[Node]]()
  private val excs = mutable.HashMap[Node, Node]()
  private val byFunctional = new java.util.IdentityHashMap[Functional, Integer]()
  private var counter = 0
  var reachable: Set[Node] = Set()
  /** The head node of each loop (for loop-sensitive contexts). */
  val loopHeads = mutable.Set[Node]()

  def newFunction(name: String, params: List[Id], span: Span, functional: Option[Functional], depth: Int, parent: Int): FunInfo = {
    val fid = funcs.size
    def mk(c: Cmd) = { counter += 1; val n = Node(fid, counter); cmds(n) = c; spans(n) = span; n }
    val f = FunInfo(fid, name, params, span, functional, depth, parent, mk(CEntry), mk(CExit), mk(CExcExit))
    funcs += f
    functional.foreach(fn => byFunctional.put(fn, fid))
    f
  }
  def newNode(fid: Int, cmd: Cmd, span: Span): Node = {
    counter += 1
    val n = Node(fid, counter); cmds(n) = cmd; spans(n) = span; n
  }
  def addEdge(from: Node, to: Node): Unit = succs(from) = succs.getOrElse(from, Nil) :+ to
  def setExcSucc(from: Node, to: Node): Unit = excs(from) = to

  def getNodes: List[Node] = cmds.keys.toList
  def getCmd(n: Node): Cmd = cmds(n)
  def getSpan(n: Node): Span = spans(n)
  def getSuccs(n: Node): List[Node] = succs.getOrElse(n, Nil)
  def getExcSucc(n: Node): Option[Node] = excs.get(n)
  def getFunc(fid: Int): FunInfo = funcs(fid)
  /** The fid of a function literal or declaration's functional. */
  def funOf(fn: Functional): Int = byFunctional.get(fn)

  /** Adds a built-in model as a function of file __builtin__.js: entry -> native body -> exit. */
  def addNative(path: String): Int = {
    val loc = SourceLocRats("__builtin__.js", 0, 0, 0)
    val f = newFunction(path, Nil, Span(loc, loc), None, 1, 0)
    val body = newNode(f.fid, CNative(path), f.span)
    addEdge(f.entry, body); addEdge(body, f.exit); setExcSucc(body, f.excExit)
    f.fid
  }

  /** The nodes reachable from every function's entry along normal and exception edges. */
  def computeReachableNodes: Unit = {
    val seen = mutable.LinkedHashSet[Node]()
    def go(n: Node): Unit = if (seen.add(n)) (getSuccs(n) ++ getExcSucc(n)).foreach(go)
    funcs.foreach(f => go(f.entry))
    reachable = seen.toSet
  }

  def dump: Unit = funcs.foreach { f =>
    println("function[" + f.fid + "] " + f.name + " (" + f.span + ")")
    cmds.keys.filter(_.fid == f.fid).foreach { n =>
      println("  " + n.label + ": " + cmds(n).toString.takeWhile(_ != '(') + " -> " + getSuccs(n).map(_.label).mkString(",") +
        getExcSucc(n).map(e => " exc " + e.label).getOrElse(""))
    }
  }
}
