package kr.ac.vallavo.jsaf.analysis.visualization

import edu.rice.cs.plt.tuple.{Option => JOption}
import java.io.PrintWriter
import kr.ac.vallavo.jsaf.analysis.cfg.{DotWriter, Node}
import kr.ac.vallavo.jsaf.analysis.typing.Typing
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.nodes._

/** An HTML page listing each function's nodes with their source text and, with state, the values of their variables. */
class Visualization(typing: Typing, fileName: String, outOpt: JOption[String]) {
  private def esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  private val cfg = typing.cfg

  /**
   * The value of a name of env at node n: a global variable; a variable of depth d, joined over the environments of
   * n's enclosing function of depth d; a property name, on the objects that n reads it from (Bot when unknown).
   */
  private def valueOf(h: Heap, n: Node, name: String): Value = name.lastIndexOf('@') match {
    case -1 =>
      def dots(x: Any): List[Dot] = x match {
        case _: Functional => Nil
        case d: Dot if d.member.text == name => d :: dots(d.obj)
        case p: Product => p.productIterator.toList.flatMap(dots)
        case _ => Nil
      }
      def read(e: Expr): Value = e match {
        case VarRef(_, id) => valueOf(h, n, id.uniqueName.getOrElse(id.text))
        case Dot(_, o, m) => h.lookup(read(o), m.text)
        case _ => Value.Bot
      }
      dots(cfg.getCmd(n)).foldLeft(Value.Bot)((v, d) => v + h.lookup(read(d.obj), name).present)
    case i =>
      val (x, d) = (name.substring(0, i), name.substring(i + 1).toInt)
      if (d == 0) h(Loc.Global)(x).present
      else {
        val f = Iterator.iterate(cfg.getFunc(n.fid))(g => cfg.getFunc(g.parent)).find(_.depth <= d).get
        h.map.collect { case (l, o) if l.name == "env" + f.fid => o(x).present }.foldLeft(Value.Bot)(_ + _)
      }
  }

  def run(withState: Boolean): Unit = {
    val out = if (outOpt.isSome) outOpt.unwrap else fileName + ".html"
    val states = typing.mergedStates
    val env = typing.env
    val w = new PrintWriter(out, "UTF-8")
    w.println("<html><head><meta charset=\"UTF-8\"><title>" + esc(fileName) + "</title></head><body>")
    cfg.funcs.filterNot(_.isNative).foreach { f =>
      w.println("<h2>" + esc(if (f.name.isEmpty) "<anonymous>" else f.name) + " (" + esc(f.span.toString) + ")</h2><table border=\"1\">")
      cfg.getNodes.filter(_.fid == f.fid).foreach { n =>
        val vals = if (!withState) "" else states.get(n).map { h =>
          val (defs, uses) = env.getOrElse(n, (Set[String](), Set[String]()))
          (defs ++ uses).toList.sorted.map(x => (x, valueOf(h, n, x)))
            .filterNot(p => !p._1.contains('@') && p._2.isBottom).map(p => p._1 + " = " + p._2).mkString("<br>")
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
