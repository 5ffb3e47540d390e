/*
 * Runs the command-line tool end to end through Shell.run and checks its exit code and printed
 * text. Input files live in a fresh temporary folder, but some tests also write config.json and
 * __mine.js into the working directory, and one expects .fcov to appear there. The tests cover
 * folders of script files, HTML pages with config.xml, scene apps described by app.json, pre and
 * post scripts with result checks, output files, exit codes, Web IDL version and privilege checks,
 * and environment snapshots.
 */
package kr.ac.vallavo.jsaf

import java.io.{ByteArrayOutputStream, File, PrintStream}
import java.nio.file.{Files, Paths}
import kr.ac.vallavo.jsaf.compiler.Parser
import kr.ac.vallavo.jsaf.shell.SamsungDTVMain
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The jobs of the start, through Shell.run as main runs them. */
class ShellTest {
  private val dir = Files.createTempDirectory("jsaf")
  private def file(name: String, text: String): String = {
    // Creating parent folders lets names such as lib/main.js work.
    val p = dir.resolve(name); Files.createDirectories(p.getParent); Files.writeString(p, text); p.toString
  }
  private def run(args: String*): (Int, String) = {
    val buf = new ByteArrayOutputStream; val ps = new PrintStream(buf, true); val old = System.out
    System.setOut(ps)
    // Both System.out and Scala's Console.out are redirected, since println writes to the latter.
    // The old stream is restored even when the run throws.
    try (Console.withOut(ps)(Shell.run(args.toArray)), buf.toString) finally System.setOut(old)
  }
  /**
   * A failing check shows the whole output.
   */
  private def has(out: String, parts: String*): Unit = parts.foreach(p => assertTrue(out.contains(p), p + " in\n" + out))

  @Test def jsFileAndFolder(): Unit = {
    file("lib/jquery-1.8.2.min.js", "var jq = 1;")
    file("lib/skip.js", "skipped();")
    val main = file("lib/main.js", "var a = 1;\nfunction f() { return a + b; }\nf();\n")
    // jquery-1.8.2.min.js matches the library pattern, and skip.js is excluded by its base name.
    val (rc, out) = run("ss-analysis", "-js", dir.resolve("lib").toString, "-exclude", "skip.js")
    assertEquals(0, rc)
    has(out, "\"jquery-1.8.2.min.js\" : JS library were excluded", "\"skip.js\" : Excluded by user options",
      main + ":2:27: [ReferenceError] 'b' is not defined.", "# Total bugs: 1", "# Termination : OK")
    // The excluded file's text never reaches the analysis.
    assertFalse(out.contains("skipped"))
  }

  @Test def page(): Unit = {
    file("app/main.js", "function init() {\n  document.getElementById('box').value.x.y;\n}\n")
    val page = file("app/index.html", "<html><head><script src='main.js'></script><script>var s = 1; s.t.u;</script></head>\n" +
      "<body onload='init()'>\n<div id='box' onclick='nope()'></div>\n<script>\nvar z = document.getElementById('box');\n" +
      "z.innerHTML = 'x'; missing();\n</script></body></html>")
    val (rc, out) = run("ss-analysis", "-dir", dir.resolve("app").toString, "-nostop")
    has(out, "index.html is detected.", page + ":6:20: [ReferenceError]", "main.js:2:3: [PropertyOfUndefOrNull]",
      page + ":1:63: [PropertyOfUndefOrNull] 's.t'", page + ":3:24: [ReferenceError] 'nope'")
    // Once config.xml names start.html as its content, that page is the one detected.
    file("app/config.xml", "<widget><content src='start.html'/></widget>")
    file("app/start.html", "<html><body><script>\nfromStart();</script></body></html>")
    has(run("ss-analysis", "-dir", dir.resolve("app").toString)._2, "start.html is detected.", "start.html:2:1: [ReferenceError]")
  }

  @Test def afw2App(): Unit = {
    file("afw/index.html", "<html><head><script src=\"$MANAGER_WIDGET/Common/af/2.0.0/loader.js\"></script></head></html>")
    file("afw/app.json", "{\"files\": [\"app/init.js\"], \"scenes\": [\"Main\", \"Extra\", \"Detail\"]}")
    file("afw/app/scenes/Extra.js", "function SceneExtra() {}\nSceneExtra.prototype.handleKeyDown = function(k) { Math.floor(k); };")
    file("afw/app/init.js", "function onStart() { sf.scene.show('Main'); sf.scene.focus('Main'); }")
    file("afw/app/scenes/Main.js", "function SceneMain() {}\nSceneMain.prototype.handleKeyDown = function(k) {\n" +
      "  if (k == sf.key.ENTER) sf.scene.show('Detail');\n};")
    // Detail is reached only through Main's key handler showing it, yet its bug is reported.
    val detail = file("afw/app/scenes/Detail.js", "function SceneDetail() {}\nSceneDetail.prototype.handleKeyDown = function(k) {\n  detailBug();\n};")
    val (_, out) = run("ss-analysis", "-dir", dir.resolve("afw").toString, "-api-count")
    has(out, "app.json is detected.", "Detail.js:3:3: [ReferenceError] 'detailBug'")
    assertFalse(out.contains("Math.floor"), "the pre-analysis's API uses are not counted")
  }

  @Test def commandsAndPrePost(): Unit = {
    // The third line is a comment of 132 characters, long enough for the line-length guide.
    val js = file("c.js", "if (fromPre == 1) eval('1');\nvar __result1 = fromPre + 1; var __expect1 = 2;\n" + "//" + "x" * 130 + "\n")
    val pre = file("pre.js", "var fromPre; fromPre = 1;")
    val post = file("post.js", "notReported();")
    // fromPre comes from the pre script, so __result1 is 2 and the test passes. notReported in the
    // post script adds no bug.
    val (_, wcv) = run("ss-analysis-wcv", "-js", js, "-prejs", pre, "-postjs", post, "-check-result")
    has(wcv, "Widget Validator enabled.", "Test pass", "# Total bugs: 0", "* Termination Information *")
    // Without the pre script fromPre is undefined, which yields the ReferenceError at 1:5
    // alongside the style findings.
    val (_, bd) = run("bug-detector", "-js", js, "-coding-guide")
    has(bd, js + ":1:5: [CodingGuide] Use '===' instead of '=='.", ":1:19: [CodingGuide] Do not use eval.",
      ":3:1: [CodingGuide] Line is longer", ":1:5: [ReferenceError]")
    assertFalse(bd.contains("Termination Information"))
    // 1 does not include 2, so the AssertionError from checkResult escapes through run.
    assertThrows(classOf[AssertionError], () => run("ss-analysis", "-js", file("f.js", "var __result1 = 1, __expect1 = 2;"), "-check-result"))
  }

  @Test def outputs(): Unit = {
    // v = g(-2) = abs(-2) + 7 = 9, and never is not called, so one of two functions is covered.
    val js = file("o.js", "function g(x) { var o = {len: 7}; return Math.abs(x) + o.len; }\nvar v = g(-2);\nfunction never() {}\n")
    // The declaration of Math.abs is what places its use under Scala ^ TS.
    val ts = file("lib.d.ts", "declare namespace Math { function abs(x: number): number; }")
    val out = dir.resolve("o").toString
    val (rc, text) = run("ss-analysis", "-js", js, "-fcov", "-memdump", "-visual", "-out", out + ".html",
      "-ddg", out + "-ddg", "-ddg0", out + "-ddg0", "-fg", out + "-fg", "-api-count", "-tsdb", ts)
    assertEquals(0, rc)
    // The dump, coverage, visualization and API-count lines are all printed by this one run.
    has(text, "* Dump *", "#Global (Global", "v: 9}", "# Covered Function : 1/2", "Dumped visualization", "* Scala        : 1",
      "- Math.abs", "* Scala ^ TS   : 1")
    assertFalse(text.contains("Math: "), "built-in globals are not dumped")
    // .fcov is expected in the working directory, not in the temporary folder.
    assertTrue(new File(".fcov").exists)
    has(Files.readString(Paths.get(out + ".html")), "Math.abs", "x@1 = -2", "len = 7")
    // Each graph option writes its name with .dot appended.
    List("-ddg", "-ddg0", "-fg").foreach(s => assertTrue(new File(out + s + ".dot").exists, s))
    assertTrue(Files.readString(Paths.get(out + "-fg.dot")).contains("->"))
  }

  @Test def errors(): Unit = {
    // A syntax error in one file leaves the other analyzed and the exit code 0; the error points
    // at the ; at column 9.
    val (rc, out) = run("ss-analysis", "-js", file("s.js", "var x = ;\n"), "-js", file("ok.js", "var y = 1;"))
    assertEquals(0, rc)
    has(out, "s.js:1:9: [StaticError]", "ok.js\" : OK")
    val (rw, ow) = run("ss-analysis", "-js", file("w.js", "with (o) { x; }"))
    // A with statement makes the run stop with code -2.
    assertEquals(-2, rw); has(ow, "w.js:1:1: with statement is not supported")
    // A relative path is read from the working directory.
    Files.writeString(Paths.get("__mine.js"), "gone();")
    has(run("ss-analysis", "-js", "__mine.js")._2, "__mine.js:1:1: [ReferenceError]")
    val (rc1, out1) = run("ss-analysis")
    // No input and an unknown option both end with code 1.
    assertEquals(1, rc1); has(out1, "needs a file or a directory")
    assertEquals(1, run("ss-analysis", "-nosuch")._1)
  }

  @Test def tizenAndWebapis(): Unit = {
    // tizen.foo.bar is declared with version 3.0 and privilege partner, while the run asks for 2.4
    // and public, so each check reports once at 1:1.
    Files.writeString(Paths.get("config.json"), "{\"snapshots\": {}, \"tizenApis\": {\"tizen.foo.bar\": " +
      "{\"version\": \"3.0\", \"privilege\": \"partner\"}}}")
    // Window implements TizenObject puts tizen on the global object, and [Constructor] makes
    // Player constructible, so its play is counted as Player.prototype.play.
    val widl = file("t.widl", "[NoInterfaceObject] interface TizenObject { readonly attribute Tizen tizen; };\n" +
      "Window implements TizenObject; interface Tizen { attribute Foo foo; }; interface Foo { void bar(); };\n" +
      "[Constructor] interface Player { long play(); };")
    val js = file("t.js", "tizen.foo.bar();\nvar p = new webapis.Player();\np.play();\n")
    val (_, out) = run("ss-analysis", "-js", js, "-tizen", "-widldb", widl, "-tizen-api-version", "2.4",
      "-tizen-privilege", "public", "-api-count")
    has(out, "Tizen mode enabled.", js + ":1:1: [TizenAPIVersion]", js + ":1:1: [TizenAPIPrivilege]", "# Total bugs: 2",
      "- Player.prototype.play")
  }

  @Test def snapshots(): Unit = {
    // With this snapshot x is 5, so __result1 = 6 matches __expect1.
    val tv = file("tv.jsed", "{ #\"Global\": [\"x\": 5, \"localStorage\": #1, \"tv\": #3], #1: [\"getItem\": #2], " +
      "#2: < Native >, #3: [\"save\": #4], #4: < Native > }")
    val other = file("other.jsed", "{ #\"Global\": [\"x\": 5] }")
    Files.writeString(Paths.get("config.json"), "{\"snapshots\": {\"tv\": \"" + tv + "\", \"other\": \"" + other + "\"}}")
    val js = file("s.js", "var __result1 = x + 1, __expect1 = 6;\nlocalStorage.getItem('k');\ntv.save('k');\n")
    has(run("ss-analysis", "-js", js, "-use-dump", tv, "-check-result")._2, "Test pass")
    // An environment name absent from config.json ends with code 1.
    val (rc, out) = run("ss-analysis", "-js", js, "-browser-compatible", "nosuch")
    assertEquals(1, rc); has(out, "Snapshot Error")
    // Asking for tv checks against the other environment, which lacks localStorage and tv.
    val (_, bc) = run("ss-analysis", "-js", js, "-browser-compatible", "tv")
    has(bc, "Environment set loaded : other", js + ":2:1: [APICompatibility] 'localStorage.getItem' is not supported in other.",
      js + ":3:1: [APICompatibility] 'tv.save' is not supported in other.")
    assertFalse(bc.contains("CallNonFunction"), "a dumped native may be called")
  }

  @Test def dumpAST(): Unit = {
    val name = dir.resolve("d").toString
    // dumpAST writes name.dump and name.js. Reparsing name.js gives one statement, the call, since
    // f goes to the declarations.
    SamsungDTVMain.dumpAST(Parser.fileToAST(file("d.js", "function f(a) { return a * 2; }\nf(1);")), name)
    assertTrue(new File(name + ".dump").length > 0)
    assertEquals(1, Parser.fileToAST(name + ".js").getBody.stmts.head.body.size)
  }
}
