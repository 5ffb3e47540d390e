/*
 * Tests how scripts are extracted from web app pages and how a DTV app is turned into a scene
 * graph and a scenario. JSFromHTML collects external and inline scripts and event-handler
 * attributes into one program and reports script files that are missing. The DTV test reads
 * app.json, rewrites the program and runs PreTyping to get a call graph. From that graph it builds
 * the scene graph, then checks that only the scenario built from that graph makes a scene's key
 * handler run.
 */
package kr.ac.vallavo.jsaf.dtv

import java.nio.file.{Files, Path}
import edu.rice.cs.plt.tuple.{Option => JOption}
import kr.ac.vallavo.jsaf.{Shell, ShellParameters}
import kr.ac.vallavo.jsaf.analysis.cfg.{CFG, CFGBuilder}
import kr.ac.vallavo.jsaf.analysis.typing._
import kr.ac.vallavo.jsaf.analysis.typing.domain.{Loc, Value}
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.JSFromHTML
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class WebAppTest {
  private def app(files: (String, String)*): Path = {
    val d = Files.createTempDirectory("webapp")
    // Parent directories are created first so nested names such as app/scenes/Main.js can be
    // written.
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
    // Takes the first statement of each collected script so its source file and line can be
    // checked.
    val firsts = r.first.body.stmts.map(_.body.head)
    assertEquals(List(d.resolve("a.js").toString -> 1, page -> 4, page -> 7, page -> 8),
      firsts.map(s => s.info.span.getFileName -> s.info.span.getLine))
    // Each handler attribute becomes an assignment to a property named after the attribute: onload
    // on window, onclick on a bracket expression for the element.
    val targets = firsts.drop(2).map { case ExprStmt(_, AssignOpApp(_, Dot(_, o, Id(_, m, _, _)), _, _), _) => (o, m) }
    assertTrue(targets.head match { case (VarRef(_, Id(_, "window", _, _)), "onload") => true case _ => false })
    assertTrue(targets(1)._1.isInstanceOf[Bracket] && targets(1)._2 == "onclick")
    assertEquals(List(1, 3), h.getJsSourceContents.asScala.map(_.second.intValue).toList)
    assertEquals(List(page + ":5:1"), r.second.asScala.map(e => e.span.toString).toList)
  }

  /**
   * Unlike TypingTest.run this resets nothing and skips NodeRelation, so callers reset global
   * state themselves first.
   */
  private def typed(p: Program, pre: Boolean): (CFG, Typing) = {
    val ir = Shell.ASTtoIR("app", p, new java.util.ArrayList(), JOption.none(), JOption.none()).first.unwrap
    val cfg = new CFGBuilder(ir).build
    val init = new InitHeap(cfg)
    init.initialize
    cfg.computeReachableNodes
    val t = if (pre) new PreTyping(cfg, true, false) else new Typing(cfg, true, false)
    t.analyze(init)
    (cfg, t)
  }

  @Test def afw2SceneGraphAndScenario(): Unit = {
    Config.reset(); AddressManager.reset; Shell.params = new ShellParameters; Shell.resetClock()
    // The positional %1$s lets one argument fill both places where the scene name appears.
    val proto = "function Scene%1$s() {}\nScene%1$s.prototype.initialize = function() {};\n"
    val d = app("app.json" -> """{"files": ["app/init.js"], "scenes": ["Main", "Detail"]}""",
      "index.html" -> "<script src=\"$MANAGER_WIDGET/Common/af/2.0.0/loader.js\"></script>",
      "app/init.js" -> "function onStart() { sf.scene.show('Main'); sf.scene.focus('Main'); }",
      "app/scenes/Main.js" -> (proto.format("Main") +
        "SceneMain.prototype.handleKeyDown = function(k) { if (k == sf.key.ENTER) sf.scene.show('Detail', {}); };"),
      "app/scenes/Detail.js" -> (proto.format("Detail") + "SceneDetail.prototype = {handleShow: function(d) {}, handleKeyDown: function(k) { key = k; }};"))
    val js = new JSFromDtvApp(d.toString)
    val dtv = new DTV
    dtv.setSceneNames(js.getScenes)
    val rw = new DTVRewriter(dtv)
    val page = new JSFromHTML(d.resolve("index.html").toString)
    // The script list read from app.json is passed to the page parser, then addGlobal and doit
    // rewrite the program; p0 keeps this result before handlers and stubs are added.
    val p0 = rw.doit(rw.addGlobal(page.parseScriptsFromWebApp(java.util.List.of(js.getFileNames: _*)).first))
    val p = rw.addKeyDownHandler(new APIModeling().addJqueryStub(p0))
    val (cfg, pre) = typed(p, true)
    val sg = new SceneGraphBuilder(cfg, dtv)
    // The scene graph is drawn from the pre-analysis call graph and the map from each scene to its
    // CFG nodes.
    sg.drawSG(pre.computeCallGraph, new KeyInfoGatherer(p).scene2cfgnode)
    // Main's ENTER branch shows Detail; Detail shows no scene, so its set is empty.
    assertEquals(Map("Main" -> Set("Detail"), "Detail" -> Set()), sg.getSceneGraph)
    // Main is the start scene because onStart shows it.
    assertEquals(List("Main"), sg.getStartScenes)
    def key(t: Typing) = t.finalHeap(Loc.Global).props.get("key").map(_.present)
    // Without a scenario, Detail's handleKeyDown is never called, so key is never written.
    assertEquals(None, key(typed(p0, false)._2))
    // The scenario built from the graph drives the scene handlers with an unknown key, so key
    // becomes NumTop.
    assertEquals(Some(Value.NumTop), key(typed(new SceneScenarioBuilder(sg.getSceneGraph, sg.getStartScenes).doit(p0), false)._2))
  }
}
