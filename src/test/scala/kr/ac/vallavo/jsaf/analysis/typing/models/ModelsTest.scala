/*
 * Tests the models the analysis uses for code it cannot see: WIDL and TypeScript declaration
 * files, dumped heap snapshots, and a DOM built from parsed HTML. run builds the CFG and initial
 * heap, then hands both to the caller's hook before reachable nodes are computed. It registers the
 * Typing instance with Config before analyzing and returns the final heap. run does not reset
 * Config; clean does that after each test and clears the WIDL and TS libraries, so settings and
 * loaded libraries do not carry over between tests.
 */
package kr.ac.vallavo.jsaf.analysis.typing.models

import java.nio.file.Files
import edu.rice.cs.plt.tuple.{Option => JOption}
import kr.ac.vallavo.jsaf.{Shell, ShellParameters}
import kr.ac.vallavo.jsaf.analysis.cfg.{CFG, CFGBuilder}
import kr.ac.vallavo.jsaf.analysis.typing._
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import Value._
import kr.ac.vallavo.jsaf.compiler.Parser
import kr.ac.vallavo.jsaf.exceptions.UserError
import kr.ac.vallavo.jsaf.instrument.DumpedHeapReader
import kr.ac.vallavo.jsaf.nodes_util.NodeRelation
import kr.ac.vallavo.jsaf.ts.TSTypeMap
import kr.ac.vallavo.jsaf.widl.WIDLTypeMap
import org.junit.jupiter.api.{AfterEach, Test}
import org.junit.jupiter.api.Assertions._

class ModelsTest {
  private val dir = Files.createTempDirectory("m")
  /**
   * Writes into the directory shared by this test instance and returns the path as a string for
   * the loaders.
   */
  private def w(n: String, s: String) = { val f = dir.resolve(n); Files.write(f, s.getBytes); f.toString }
  private def run(js: String)(set: (CFG, InitHeap) => Unit = (_, _) => ()): Heap = {
    AddressManager.reset; Shell.params = new ShellParameters
    val f = w("t.js", js); val ast = Parser.fileToAST(f)
    val ir = Shell.ASTtoIR(f, ast, new java.util.ArrayList(), JOption.none(), JOption.none()).first.unwrap
    val cfg = new CFGBuilder(ir).build
    NodeRelation.set(ast, ir, cfg, true)
    // The hook runs after initialize but before the reachable nodes are computed and the analysis
    // starts, so a heap swapped in through setInitHeap is what the analysis starts from.
    val init = new InitHeap(cfg); init.initialize; set(cfg, init); cfg.computeReachableNodes
    val t = new Typing(cfg, true, false); Config.setTypingInterface(t); t.analyze(init); t.finalHeap
  }
  private def g(h: Heap, x: String) = h(Loc.Global)(x).present
  /**
   * The variable name is passed as the assertion message, so a failure shows which global
   * differed.
   */
  private def chk(h: Heap, l: (String, Value)*) = for ((x, v) <- l) assertEquals(v, g(h, x), x)
  /**
   * Fails unless f throws a UserError, and returns that error's message so callers can check where
   * the parse failed.
   */
  private def bad(f: => Unit) = assertThrows(classOf[UserError], () => f).getMessage
  @AfterEach def clean(): Unit = { Config.reset(); WIDLTypeMap.setLibraries(Nil); TSTypeMap.setLibraries(Nil) }

  @Test def widlAndTsModels(): Unit = {
    WIDLTypeMap.setLibraries(List(w("tv.widl", """module tv { [NoInterfaceObject] interface WebAPIsObject {
      attribute WebAPIs webapis; }; Window implements WebAPIsObject; interface WebAPIs { attribute TV tv; };
      interface TV { DOMString getVersion(); }; [Constructor] interface Player { long play(sequence<DOMString> l); };
      dictionary D { long a; }; };""")))
    TSTypeMap.setLibraries(List(w("lib.d.ts", """declare var conf: Conf;
      interface Conf { name: string; get(k: string): number; }
      declare function f(a: number): boolean; declare class K { constructor(); n: number; } declare var lib: any;""")))
    // a value of type any may be an object or a function; `Function` makes a function: no path ends here
    val h = run("lib.doIt(); var y = lib.x.y, fv = new Function('x', 'return x')(2), v = webapis.tv.getVersion(), r = new Player().play([]), n = conf.get('a'), s = conf.name, b = f(1), k = new K().n;")()
    // Each value is the top of its declared result type: DOMString and string give StrTop, long
    // and number give NumTop, boolean gives BoolTop.
    chk(h, "fv" -> PrimTop, "v" -> StrTop, "r" -> NumTop, "n" -> NumTop, "s" -> StrTop, "b" -> BoolTop, "k" -> NumTop)
    // used_api lists only modeled members that were called or constructed; lib is declared as any
    // and conf.name is an attribute, so neither shows up.
    assertEquals(Set("webapis.tv.getVersion", "Player", "Player.prototype.play"), ModelManager.used_api("WIDL"))
    assertEquals(Set("conf.get", "f", "K"), ModelManager.used_api("TS"))
    assertTrue(bad(WIDLTypeMap.setLibraries(List(w("bad.widl", "interface X {\n  attribute long a\n};")))).contains("bad.widl:3"))
    assertTrue(bad(TSTypeMap.setLibraries(List(w("bad.d.ts", "interface I {\n m(: number;\n}")))).contains("bad.d.ts:"))
  }

  @Test def dumpsAndSnapshots(): Unit = {
    val d1 = w("d1.jsed", """{ #"Global": ["x": 5, "o": #1, "localStorage": #"localStorage"], #1: ["s": "d", "@proto": #2],
      #2: ["m": 1], #"localStorage": < Native > }""")
    val h = run("var r = x + 1, q = o.s, t = o.m, l = localStorage.getItem('k');") { (cfg, init) =>
      init.setInitHeap(new DumpedHeapReader(cfg).merge(init.getInitHeap, d1)) }
    // o.m is found through the @proto link to object #2; the localStorage model makes getItem
    // return either a string or null.
    chk(h, "r" -> num(6), "q" -> str("d"), "t" -> num(1), "l" -> (StrTop + Null))
    val env = new java.util.TreeMap[String, String]()
    env.put("a", d1); env.put("b", w("d2.jsed", """{ #"Global": ["document": #3], #3: ["getElementById": #4], #4: < Native > }"""))
    // Each snapshot name, taken in the TreeMap's sorted order, maps to the property paths
    // reachable in its dump.
    assertEquals(List("a" -> Set("x", "o", "o.s", "o.m", "localStorage"), "b" -> Set("document", "document.getElementById")),
      new DumpedHeapReader(null).readSnapshotList(env))
    assertTrue(bad(new DumpedHeapReader(null).merge(Heap(), w("bad.jsed", "{ #1: [\"a\" 1] }"))).contains("\":\" expected"))
  }

  @Test def pageDom(): Unit = {
    val doc = org.jsoup.helper.W3CDom.convert(org.jsoup.Jsoup.parse("<body><div id='a' title='hi'></div><p></p><p></p></body>"))
    // This setting holds for the run below because run does not reset Config.
    Config.setDOMPropMode
    val h = run("""var e = document.getElementById('a'), t = e.tagName, ti = e.getAttribute('title'),
      n = document.getElementsByTagName('p').length, c = document.createElement('span'), u, hit;
      e.appendChild(c); var ct = c.tagName; u = document.getElementById(Math.random() > 0.5 ? 'a' : 'z');
      e.addEventListener('click', function() { hit = 1; });""") { (cfg, init) => new DOMBuilder(cfg, init, doc).initialize(true) }
    // The element with id a also appears as global a, holding the same value as e.
    chk(h, "t" -> str("DIV"), "ti" -> str("hi"), "a" -> g(h, "e"), "n" -> num(2), "ct" -> str("SPAN"))
    // The random choice may pick an id that is absent, so u is the element joined with null.
    assertEquals(g(h, "e") + Null, g(h, "u"))
    // Only the numeric part is compared, so the check passes when the click handler runs and sets
    // hit to 1.
    assertEquals(num(1).num, g(h, "hit").num)
  }
}
