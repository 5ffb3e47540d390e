package kr.ac.vallavo.jsaf.analysis.visualization

import edu.rice.cs.plt.tuple.{Option => JOption}
import java.io.PrintWriter
import kr.ac.vallavo.jsaf.analysis.cfg.DotWriter
import kr.ac.vallavo.jsaf.analysis.typing.Typing
import kr.ac.vallavo.jsaf.analysis.typing.domain._

/** An HTML page listing each function's nodes with their source text and, with state, the values of their variables. */
class Visualization(typing: Typing, fileName: String, outOpt: JOption[String]) {
  private def esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  /** The value of a name of env at a node: a global variable, else the join over the environments that hold it. */
  private def valueOf(h: Heap, name: String): Value = {
    val i = name.lastIndexOf('@')
    val (x, depth) = if (i < 0) (name, 0) else (name.substring(0, i), name.substring(i + 1).toIntOption.getOrElse(0))
    if (depth == 0) h(Loc.Global)(x).present
    else h.map.collect { case (l, o) if l.name.startsWith("env:") && o.props.contains(x) => o(x).present }.foldLeft(Value.Bot)(_ + _)
  }

  def run(withState: Boolean): Unit = {
    val out = if (outOpt.isSome) outOpt.unwrap else fileName + ".html"
    val cfg = typing.cfg
    val states = typing.mergedStates
    val env = typing.env
    val w = new PrintWriter(out, "UTF-8")
    w.println("<html><head><meta charset=\"UTF-8\"><title>" + esc(fileName) + "</title></head><body>")
    cfg.funcs.filterNot(_.isNative).foreach { f =>
      w.println("<h2>" + esc(if (f.name.isEmpty) "<anonymous>" else f.name) + " (" + esc(f.span.toString) + ")</h2><table border=\"1\">")
      cfg.getNodes.filter(_.fid == f.fid).foreach { n =>
        val vals = if (!withState) "" else states.get(n).map { h =>
          val (defs, uses) = env.getOrElse(n, (Set[String](), Set[String]()))
          (defs ++ uses).toList.sorted.map(x => x + " = " + valueOf(h, x)).mkString("<br>")
        }.getOrElse("(not reached)")
        w.println("<tr><td>" + n.label + "</td><td><pre>" + esc(DotWriter.cmdText(cfg.getCmd(n))) + "</pre></td><td>" + esc(vals).replace("&lt;br&gt;", "<br>") + "</td></tr>")
      }
      w.println("</table>")
    }
    w.println("</body></html>")
    w.close()
    println("Dumped visualization to " + out)
  }
}
