package kr.ac.vallavo.jsaf.dtv

import java.nio.file.{Files, Path}
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.JSFromHTML
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class WebAppTest {
  private def app(files: (String, String)*): Path = {
    val d = Files.createTempDirectory("webapp")
    for ((n, s) <- files) { val f = d.resolve(n); Files.createDirectories(f.getParent); Files.writeString(f, s) }
    d
  }

  @Test def pageScriptsHandlersAndErrors(): Unit = {
    val d = app("a.js" -> "var a = 1;", "index.html" -> """<html><head>
<script src="a.js"></script><script src="jquery-1.8.2.min.js"></script>
<script>
var x = 1;
</script><script src="gone.js"></script>
</head>
<body onload="init()">
<div onclick="x++"></div>
</body></html>""")
    val page = d.resolve("index.html").toString
    val h = new JSFromHTML(page)
    val r = h.parseScriptsFromWebApp
    val firsts = r.first.body.stmts.map(_.body.head)
    assertEquals(List(d.resolve("a.js").toString -> 1, page -> 4, page -> 7, page -> 8),
      firsts.map(s => s.info.span.getFileName -> s.info.span.getLine))
    val targets = firsts.drop(2).map { case ExprStmt(_, AssignOpApp(_, Dot(_, o, Id(_, m, _, _)), _, _), _) => (o, m) }
    assertTrue(targets.head match { case (VarRef(_, Id(_, "window", _, _)), "onload") => true case _ => false })
    assertTrue(targets(1)._1.isInstanceOf[Bracket] && targets(1)._2 == "onclick")
    assertEquals(List(1, 3), h.getJsSourceContents.asScala.map(_.second.intValue).toList)
    assertEquals(List(page + ":5:1"), r.second.asScala.map(e => e.span.toString).toList)
  }
}
