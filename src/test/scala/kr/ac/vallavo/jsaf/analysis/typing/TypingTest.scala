/*
 * Runs the type analysis on small scripts and checks the abstract values that end up as globals in
 * the final heap. run resets Config, AddressManager, the shell parameters and the clock before
 * applying the caller's settings. It then parses, lowers to IR, builds the CFG and links AST, IR
 * and CFG in NodeRelation. Finally it initializes the heap, computes the reachable nodes and
 * analyzes with Typing or PreTyping. Tests compare runs with different Config modes on the same
 * source to show what each mode changes.
 */
package kr.ac.vallavo.jsaf.analysis.typing

import java.nio.file.Files
import edu.rice.cs.plt.tuple.{Option => JOption}
import kr.ac.vallavo.jsaf.{Shell, ShellParameters}
import kr.ac.vallavo.jsaf.analysis.cfg.CFGBuilder
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.analysis.typing.models.ModelManager
import kr.ac.vallavo.jsaf.compiler.Parser
import kr.ac.vallavo.jsaf.nodes_util.NodeRelation
import kr.ac.vallavo.jsaf.tests.SemanticsTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

class TypingTest {
  /**
   * set is by-name, so its Config calls run inside run right after the resets instead of at the
   * call site; evaluating it earlier would let Config.reset() wipe the settings.
   */
  private def run(js: String, pre: Boolean = false)(set: => Unit = ()): Typing = {
    Config.reset(); AddressManager.reset; Shell.params = new ShellParameters; Shell.resetClock(); set
    val f = Files.createTempDirectory("typing").resolve("t.js")
    Files.write(f, js.getBytes)
    val ast = Parser.fileToAST(f.toString)
    val ir = Shell.ASTtoIR(f.toString, ast, new java.util.ArrayList(), JOption.none(), JOption.none()).first.unwrap
    val cfg = new CFGBuilder(ir).build
    NodeRelation.set(ast, ir, cfg, true)
    val init = new InitHeap(cfg)
    init.initialize
    cfg.computeReachableNodes
    val t = if (pre) new PreTyping(cfg, true, false) else new Typing(cfg, true, false)
    t.analyze(init)
    t
  }
  /**
   * Reads the present value of the named property on the global object in the final heap; a
   * property that is never written reads as bottom.
   */
  private def g(t: Typing, x: String) = t.finalHeap(Loc.Global)(x).present

  @Test def valuesFlowThroughStatementsAndBuiltins(): Unit = {
    val t = run("""var a = 1, b = a + 2, s = "x" + b;
      if (b > 2) var c = "big"; else c = "small";
      var i = 0, sum = 0; while (i < 3) { sum += i; i++; }
      var o = {p: 1, q: 2}, ks = ""; for (var k in o) ks += k;
      var caught; try { throw new TypeError("bad"); } catch (e) { caught = e.message; } finally { a = 10; }
      function mk(v) { function get() { return v; } return get; }
      var get = mk(5);
      function P(x) { this.x = x; } P.prototype.dbl = function() { return this.x * 2; };
      var p = new P(4), arr = [1, 2], cnt = 0; arr.push(3); arr.forEach(function(x) { cnt++; });
      __result1 = s; __expect1 = "x3"; __result2 = c; __expect2 = "big"; __result3 = sum; __expect3 = 3;
      __result4 = ks; __expect4 = "pq"; __result5 = caught; __expect5 = "bad"; __result6 = a; __expect6 = 10;
      __result7 = get(); __expect7 = 5; __result8 = p.dbl(); __expect8 = 8; __result9 = p instanceof P; __expect9 = true;
      __result10 = arr.join("-") + arr.length; __expect10 = "1-2-33";
      __result11 = "abc".charAt(1) + Math.abs(-2) + "a,b".split(",").length + typeof mk; __expect11 = "b22function";""")()
    // checkResult compares each __resultN with its __expectN; the last assertion of this test
    // shows that a mismatch throws an AssertionError.
    SemanticsTest.checkResult(t)
    assertEquals(Value.str("big"), g(t, "__result2"))
    assertEquals(Value.str("b22function"), g(t, "__result11"))
    // The analysis does not count the forEach callback's runs exactly, so cnt is NumTop rather
    // than 3.
    assertEquals(Value.NumTop, g(t, "cnt"))
    // apiUses records the calls made to built-in models such as Math.abs, and
    // ModelManager.used_api groups the models used by kind.
    assertTrue(t.apiUses.exists(_._2 == "Math.abs") && ModelManager.used_api("Scala").contains("String.prototype.charAt"))
    assertThrows(classOf[AssertionError], () => SemanticsTest.checkResult(run("__result1 = 1; __expect1 = 2;")()))
  }

  @Test def callsiteContextsKeepCallsApart(): Unit = {
    val js = "function id(x) { return x; } var a = id(1), b = id('s');"
    // Under the default settings the calls id(1) and id('s') are analyzed apart, so a is exactly
    // 1.
    assertEquals(Value.num(1), g(run(js)(), "a"))
    // Without context sensitivity both calls share one context, so the string 's' from the second
    // call also reaches a.
    assertTrue(Value.str("s") <= g(run(js)(Config.setContextSensitivityMode(Config.Context_Insensitive)), "a"))
    val p = run(js, true)()
    // PreTyping also merges the two calls, and its call graph still has an edge into id.
    assertTrue(Value.str("s") <= g(p, "a"))
    assertTrue(p.computeCallGraph.values.exists(_.exists(p.cfg.getFunc(_).name == "id")))
  }

  @Test def loopAndForInUnrolling(): Unit = {
    val w = "var k = 0; while (k < 1) { k = k + 1; }"
    // By default the loop's abstract state is joined across iterations, so k after the loop is
    // NumTop rather than 1.
    assertEquals(Value.NumTop, g(run(w)(), "k"))
    assertEquals(Value.num(1), g(run(w) { Config.setLoopSensitiveMode(true); Config.setContextSensitivityMode(Config.Context_Loop) }, "k"))
    val f = "var o = {a: 1, b: 2}, r = {}; for (var k in o) r[k] = o[k];"
    def ra(t: Typing) = t.finalHeap.lookup(g(t, "r"), "a")
    assertNotEquals(Value.num(1), ra(run(f)()))
    // With loop mode on and an unroll count of 2, each of the two keys of o gets its own pass
    // through the body, so r.a keeps the exact value 1.
    assertEquals(Value.num(1), ra(run(f) { Config.setLoopMode; Config.setDefaultForinUnrollingCount(2) }))
  }

  @Test def maxLocCountStopsTheAnalysis(): Unit = {
    // A limit of one location is exceeded by the three object literals, so the analysis stops
    // early and the later assignment done = 1 never runs.
    val t = run("var a = {}, b = {}, c = {}; done = 1;")(Shell.params.opt_MaxLocCount = 1)
    assertTrue(Shell.getIsSpaceout())
    assertTrue(g(t, "done").isBottom)
  }

  @Test def libraryModeReachesUncalledFunctions(): Unit = {
    val js = "function never(x) { __result1 = x; }"
    assertTrue(g(run(js)(), "__result1").isBottom)
    // In library mode the never-called function is analyzed too, with an unknown primitive
    // argument, so x flows into __result1 as PrimTop.
    val t = run(js)(Config.setLibMode(true))
    assertEquals(Value.PrimTop, g(t, "__result1"))
    val c = new Coverage; c.set(t)
    assertTrue(c.coveredFIDSetToString.contains("never") && !c.notCoveredFIDSetToString.contains("never"))
  }

  @Test def eventHandlersRunAfterTheProgram(): Unit = {
    val js = "window.onload = function() { loaded = 1; }; addEventListener('keydown', function(e) { key = e.keyCode; });"
    val t = run(js)()
    assertEquals(Value.num(1), g(t, "loaded"))
    // onload runs once after the top-level code, so loaded is exactly 1; the keydown handler gets
    // an event whose keyCode is unknown.
    assertEquals(Value.NumTop, g(t, "key"))
    assertTrue(g(run(js)(Config.setDisableEventMode), "loaded").isBottom)
  }

  @Test def bugFactsAndNoStop(): Unit = {
    val t = run("""var u, n = 1;
      try { nope; } catch (e) {} try { n(); } catch (e) {} try { u.p; } catch (e) {} try { new n(); } catch (e) {}
      if (u) u.q; done = 1;""")()
    assertEquals(Set("ReferenceError", "CallNonFunction", "PropertyOfUndefOrNull", "NewNonFunction"), t.bugFacts.map(_.kind).toSet)
    assertEquals(4, t.bugFacts.size)
    assertEquals(Value.num(1), g(t, "done"))
    // An uncaught ReferenceError stops the path, so after stays bottom unless no-stop mode lets
    // the analysis continue past it.
    assertTrue(g(run("nope; after = 1;")(), "after").isBottom)
    assertEquals(Value.num(1), g(run("nope; after = 1;")(Config.setNoStopMode(true)), "after"))
  }
}
