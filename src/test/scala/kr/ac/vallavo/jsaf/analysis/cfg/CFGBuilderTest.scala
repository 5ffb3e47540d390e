/*
 * Each test writes JavaScript to a temporary file, parses it and lowers the AST to IR through
 * Shell.ASTtoIR. The result is a pair: an optional IR and a list of errors. The first test checks
 * that unsupported syntax yields no IR. The second builds a CFG from the IR and finds nodes by
 * matching the command each one holds.
 */
package kr.ac.vallavo.jsaf.analysis.cfg

import edu.rice.cs.plt.tuple.{Option => JOption}
import java.nio.file.Files
import kr.ac.vallavo.jsaf.Shell
import kr.ac.vallavo.jsaf.compiler.Parser
import kr.ac.vallavo.jsaf.nodes._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class CFGBuilderTest {
  /**
   * A new temp directory per call keeps a.js from clashing with other calls; error spans then
   * carry line numbers counted within the given string.
   */
  private def toIR(code: String) = {
    val f = Files.createTempDirectory("cfg").resolve("a.js")
    Files.writeString(f, code)
    val p = Parser.fileToASTCheck(List(f.toString).asJava)
    Shell.ASTtoIR(f.toString, p.first, p.second, JOption.none(), JOption.none())
  }

  @Test def withGivesNoIR(): Unit = {
    val t = toIR("var o = {};\nwith (o) { x = 1; }")
    assertTrue(t.first.isNone)
    assertEquals(List("2:with statement is not supported"), t.second.asScala.map(e => e.span.getLine + ":" + e.description))
  }

  @Test def buildsResolvedCFG(): Unit = {
    val t = toIR("var g;\nfunction f(a) { try { throw a; } catch (e) { return function k() { return e + g + k; }; }\n  g(); }\n" +
      "for (var p in f) { if (p) continue; else break; }")
    val b = new CFGBuilder(t.first.unwrap)
    val cfg = b.build
    assertEquals(List("3:Unreachable code"), b.getErrors.asScala.map(e => e.span.getLine + ":" + e.description))
    assertEquals(List(("<>global", 0, 0), ("f", 1, 0), ("k", 2, 1)), cfg.funcs.map(f => (f.name, f.depth, f.parent)).toList)
    val ns = cfg.getNodes
    // Nodes whose command p does not match count as false, so p only needs cases for the commands
    // it cares about.
    def find(p: PartialFunction[Cmd, Boolean]) = ns.filter(n => p.applyOrElse(cfg.getCmd(n), (_: Cmd) => false))
    val List(thr) = find { case CThrow(_) => true }
    // In this program each unique-name suffix equals the depth of the function declaring the
    // variable: g and p are global (0), e is caught in f (1), and k is the name of the function k
    // itself (2).
    val List(cat) = find { case CCatch(Some(i)) => i.uniqueName == Some("e@1") }
    assertEquals(Some(cat), cfg.getExcSucc(thr))
    val ret = find { case CReturn(Some(InfixOpApp(_, InfixOpApp(_, VarRef(_, e), _, VarRef(_, g)), _, VarRef(_, k)))) =>
      List(e, g, k).map(_.uniqueName.get) == List("e@1", "g@0", "k@2") }
    assertEquals(List(cfg.funcs(2).exit), cfg.getSuccs(ret.head))
    val List(next) = find { case CForInNext(VarRef(_, p), _) => p.uniqueName == Some("p@0") }
    assertTrue(cfg.loopHeads(next))
    // A for-in next node has exactly two successors, the loop body first and the loop exit second.
    val List(body, exit) = cfg.getSuccs(next)
    val List(c) = find { case CAssume(VarRef(_, _), true) => true }
    assertEquals(List(next), cfg.getSuccs(c))
    val List(brk) = find { case CAssume(VarRef(_, _), false) => true }
    assertEquals(cfg.getSuccs(exit), cfg.getSuccs(brk))
    // The if inside the body branches to the continue assumption (true) first and the break
    // assumption (false) second.
    assertEquals(List(c, brk), cfg.getSuccs(body))
  }
}
