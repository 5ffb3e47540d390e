/*
 * JUnit checks of the parsers, working from files in a temporary folder. One test prints a large
 * script back to source and reparses it. Another checks how fileToASTCheck, fileToAST and
 * scriptToAST report bad input. The last checks the snapshot reader's values and error text. Blank
 * lets two trees be compared with their positions ignored.
 */
package kr.ac.vallavo.jsaf

import java.io.StringReader
import java.nio.file.Files
import kr.ac.vallavo.jsaf.compiler.Parser
import kr.ac.vallavo.jsaf.exceptions.UserError
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util._
import kr.ac.vallavo.jsaf.parser.Jsed
import kr.ac.vallavo.jsaf.scala_src.nodes.Walker
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import scala.jdk.CollectionConverters._

class ParserTest {
  private val dir = Files.createTempDirectory("parser")
  /**
   * Writes the text and returns the file's path as a string.
   */
  private def file(name: String, text: String) = Files.writeString(dir.resolve(name), text).toString
  private object Blank extends Walker {
    /**
     * Nulling all span info lets trees parsed from different files and layouts compare equal.
     */
    override def walk(n: Any): Any = n match { case _: ASTSpanInfo => null; case _ => super.walk(n) }
  }
  /**
   * Lists pre-order every Product reachable from n, itself included; lists are products too, and
   * plain values such as strings are dropped.
   */
  private def all(n: Any): List[Any] = n match {
    case p: Product => p :: p.productIterator.toList.flatMap(all)
    case _ => Nil
  }

  @Test def printsBackToSameAst(): Unit = {
    val p = Parser.fileToAST(file("a.js",
      """var a = 1, b;
        |function f(x, y) { "use strict"; var z = x++ + --y; if (x) { function g() {} } return typeof z; }
        |l: for (var i = 0; i < 2; i += 1) { if (i) continue l; else break; }
        |for (b in {p: 1, "q": [1, , 2,], 3: /r/g, get r() { return this; }, set r(v) {}}) ;
        |for (var k in a) while (!k) do k--; while (false);
        |for (;;) { break; }
        |for (a = (0 in [0]); a < 1; a++) {}
        |switch (a) { case 1: b = -a; default: a = void 0; case 2: }
        |try { throw new Error("e\n'\""); } catch (e) { delete a.b[~0]; } finally { debugger; }
        |with (Math) a = a ? (1, 2) : null instanceof Object === true;
        |x = function h() { return; }(a.b(), new f);""".stripMargin))
    // The pattern fails with a MatchError unless there is exactly one function declaration and one
    // statement group.
    val TopLevel(List(FunDecl(fi, f)), vds, List(se)) = p.body
    // Variables from the for headers are hoisted too, in order, while z stays inside f.
    assertEquals(List("a", "b", "i", "k"), vds.map(_.name.text))
    // g, though declared inside an if block, is hoisted to f's declarations. Only f's body is
    // strict.
    assertEquals((List("g"), List("z"), true, false), (f.fds.map(_.ftn.name.text), f.vds.map(_.name.text), f.stmts.strict, se.strict))
    assertEquals((2, 1, 2, 97), (fi.span.begin.line, fi.span.begin.column, fi.span.end.line, fi.span.end.column))
    val t = se.body(2).info.span
    assertEquals((4, 1, 4, 83), (t.begin.line, t.begin.column, t.end.line, t.end.column))
    // Postfix operators carry the text x++ or x-- whatever the operand, while prefix ones carry
    // only the symbol.
    assertEquals(List("x++", "+", "--", "typeof", "<", "+=", "!", "x--", "=", "in", "<", "x++", "=", "-", "=", "void", "delete",
      "~", "=", "instanceof", "===", "="), all(p).collect { case Op(_, o) => o })
    val kinds = all(p).collect { case n: ASTNode => n.productPrefix }.toSet
    assertEquals(56, kinds.size) // every node kind of Nodes.scala but Comment
    // Printing, reparsing and printing again must give the same tree (ignoring spans) and the same
    // text.
    val out = JSAstToConcrete.doit(p)
    val q = Parser.fileToAST(file("b.js", out))
    assertEquals(Blank.walk(p), Blank.walk(q))
    assertEquals(out, JSAstToConcrete.doit(q))
  }

  @Test def syntaxErrors(): Unit = {
    val good = file("good.js", "var x = 1;\n")
    val bad = file("bad.js", "var y;\nx = ;\n")
    // The good file is kept and the bad one dropped from the program, with its error given as
    // file:line:column.
    val r = Parser.fileToASTCheck(java.util.List.of(good, bad))
    assertEquals(List(good), r.first.body.stmts.map(_.info.span.getFileName))
    assertEquals(List("x"), r.first.body.vds.map(_.name.text))
    assertEquals(List(bad + ":2:5: syntax error"), r.second.asScala.map(_.getMessage))
    // fileToAST throws a UserError instead of returning a list of errors.
    assertTrue(assertThrows(classOf[UserError], () => Parser.fileToAST(bad)).getMessage.startsWith(bad + ":2:5"))
    val u = Parser.scriptToAST("\n  let x = 1;", "p.html", 10)
    assertEquals(List("p.html:11:3: unsupported syntax: let"), u.second.asScala.map(_.getMessage))
    assertTrue(u.first.body.stmts.isEmpty)
  }

  /**
   * Returns the parsed value's text, or the formatted parse error, so that both outcomes can be
   * compared as strings.
   */
  private def jsed(text: String) = {
    val p = new Jsed(new StringReader(text), "d.jsed")
    val r = p.pJSEDText(0)
    if (r.hasValue) r.semanticValue.toString else p.format(r.parseError)
  }

  @Test def jsedDump(): Unit = {
    // Each value form appears once: -1.5E2 reads as -150, the backslash in x\ty is kept literally,
    // and < Native > reads as an empty list.
    assertEquals(JSEDObject(List(
      "#Global" -> List("a" -> JSEDNull, "b" -> JSEDUndefined, "c" -> JSEDSym("s"), "d" -> JSEDNum(1 / 0.0),
        "e" -> JSEDNum(-1 / 0.0), "f" -> JSEDNum(Double.NaN), "g" -> JSEDStr("x\\ty"), "h" -> JSEDNum(-150),
        "i" -> JSEDLoc("#3"), "j" -> JSEDObjValue(List("k" -> JSEDBool(false))), "l" -> JSEDArray(List("1", "2")),
        "m" -> JSEDArray(List("#1", "#X"))),
      "#1" -> Nil, "#X" -> Nil)).toString, jsed(
      """{ #"Global" : [ "a" : null, "b" : undefined, "c" : SYM("s"), "d" : Infinity, "e" : -Infinity, "f" : NaN,
        |  "g" : "x\ty", "h" : -1.5E2, "i" : #3, "j" : [ "k" : false ], "l" : [1, 2], "m" : [#1, #"X"] ],
        |  #1 : < Native >,
        |  #"X" : [] }""".stripMargin))
    assertTrue(jsed("{ #1 : [\n \"a\" : tru ] }").startsWith("d.jsed:2:8: error"))
  }
}
