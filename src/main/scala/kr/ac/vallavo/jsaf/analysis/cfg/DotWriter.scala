package kr.ac.vallavo.jsaf.analysis.cfg

import java.io.{File, PrintWriter}
import kr.ac.vallavo.jsaf.nodes_util.JSAstToConcrete

/** Writes the data-dependence graph or the flow graph as DOT, then runs Graphviz for the SVG. */
object DotWriter {
  type Env = Map[Node, (Set[String], Set[String])]

  /** The source text of a command. */
  def cmdText(c: Cmd): String = c match {
    case CExpr(e) => JSAstToConcrete.doit(e)
    case CAssume(e, b) => (if (b) "assume " else "assume !") + JSAstToConcrete.doit(e)
    case CReturn(e) => "return " + e.map(JSAstToConcrete.doit).getOrElse("")
    case CThrow(e) => "throw " + JSAstToConcrete.doit(e)
    case CCatch(id) => "catch " + id.map(_.text).getOrElse("")
    case CForInEnter(e, k) => "for-in " + JSAstToConcrete.doit(e)
    case CForInNext(l, k) => "for-in next " + JSAstToConcrete.doit(l)
    case CNative(p) => "native " + p
    case c => c.toString
  }
  private def id(n: Node) = "n" + n.fid + "_" + n.label
  private def label(cfg: CFG, n: Node) =
    id(n) + " [label=\"" + (n.fid + ":" + n.label + " " + cmdText(cfg.getCmd(n))).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\"];"
  /** A variable of a function (uniqueName x@d with d > 0), as opposed to a global or a property. */
  private def local(name: String) = name.lastIndexOf('@') match {
    case -1 => false
    case i => name.substring(i + 1).toIntOption.exists(_ > 0)
  }
  private def reach(cfg: CFG, from: Node): Set[Node] = {
    var seen = Set[Node]()
    def go(n: Node): Unit = (cfg.getSuccs(n) ++ cfg.getExcSucc(n)).foreach(m => if (!seen(m)) { seen += m; go(m) })
    go(from); seen
  }

  private def write(dot: String, svg: String, dotExe: String, body: Seq[String]): Unit = {
    val w = new PrintWriter(dot)
    w.println("digraph G {"); body.foreach(l => w.println("  " + l)); w.println("}"); w.close()
    println("Dumped " + dot)
    try {
      if (new ProcessBuilder(dotExe, "-Tsvg", dot, "-o", svg).inheritIO.start.waitFor == 0) println("Dumped " + svg)
      else println("Graphviz failed; kept " + dot)
    } catch { case _: java.io.IOException => println("Graphviz (" + dotExe + ") is not installed; kept " + dot) }
  }

  /** Def -> use edges of the names in env; intraOnly: within one function; isGlobalSparse false: function-local variables only. */
  def ddgwrite(cfg: CFG, env: Env, dot: String, svg: String, dotExe: String, intraOnly: Boolean, isGlobalSparse: Boolean): Unit = {
    val edges = for {
      (d, (defs, _)) <- env.toSeq; reached = reach(cfg, d); (u, (_, uses)) <- env.toSeq
      x <- defs.intersect(uses) if isGlobalSparse || local(x)
      if (if (d.fid == u.fid) reached(u) else !intraOnly)
    } yield (d, u, x)
    val nodes = edges.flatMap(e => List(e._1, e._2)).distinct
    write(dot, svg, dotExe, nodes.map(label(cfg, _)) ++ edges.map { case (d, u, x) => id(d) + " -> " + id(u) + " [label=\"" + x + "\"];" })
  }

  /** The flow graph: every node with its normal and (dashed) exception edges. */
  def fgwrite(cfg: CFG, env: Env, dot: String, svg: String, dotExe: String, isGlobalSparse: Boolean): Unit = {
    val nodes = cfg.getNodes
    write(dot, svg, dotExe, nodes.map(label(cfg, _)) ++ nodes.flatMap(n =>
      cfg.getSuccs(n).map(m => id(n) + " -> " + id(m) + ";") ++ cfg.getExcSucc(n).map(m => id(n) + " -> " + id(m) + " [style=dashed];")))
  }
}
