/*
 * Parses one HTML page with jsoup, tracking source positions, and turns all of its JavaScript into
 * one program. parseScriptsFromWebApp walks the elements in document order. Each on* attribute is
 * wrapped as a function assigned to a handler property, a script with src is loaded from the
 * page's folder, and an inline JavaScript script is parsed where it sits; the extra files come
 * last. The programs are joined in that order and their static errors gathered in one list.
 * sources is cleared on each call, so getJsSourceContents reflects only the latest run.
 */
package kr.ac.vallavo.jsaf.nodes_util

import java.io.File
import java.nio.file.Files
import java.util.{List => JList}
import kr.ac.vallavo.jsaf.compiler.Parser
import kr.ac.vallavo.jsaf.exceptions.StaticError
import kr.ac.vallavo.jsaf.nodes.Program
import kr.ac.vallavo.jsaf.useful.{Pair, Triple}
import org.jsoup.Jsoup
import org.jsoup.helper.W3CDom
import org.jsoup.nodes.Element
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/** The JavaScript of a web page: its script files, inline scripts and on* handler attributes, in page order. */
class JSFromHTML(path: String) {
  private val dir = new File(path).getParent
  /**
   * Position tracking is what lets the sourceRange calls below report page lines and columns.
   */
  private val doc = Jsoup.parse(new File(path), "UTF-8", "", org.jsoup.parser.Parser.htmlParser.setTrackPosition(true))
  private val windowEvents = Set("load", "unload", "beforeunload", "resize", "scroll", "focus", "blur", "error",
    "hashchange", "message", "online", "offline", "pageshow", "pagehide", "popstate", "storage").map("on" + _)
  /**
   * Lazy, so the W3C copy is built only when getDocument is first called.
   */
  private lazy val w3c = W3CDom.convert(doc)
  private val sources = ListBuffer[Triple[String, Integer, String]]()

  def getDocument: org.w3c.dom.Document = w3c
  def getJsSourceContents: JList[Triple[String, Integer, String]] = sources.asJava

  def parseScriptsFromWebApp: Pair[Program, JList[StaticError]] = parseScriptsFromWebApp(new java.util.ArrayList[String]())

  def parseScriptsFromWebApp(files: JList[String]): Pair[Program, JList[StaticError]] = {
    sources.clear()
    val progs = ListBuffer[Program]()
    val errs = new java.util.ArrayList[StaticError]()
    def add(p: Pair[Program, JList[StaticError]]): Unit = { progs += p.first; errs.addAll(p.second) }
    // code starts at position at of the page, after the generated head
    def script(code: String, at: org.jsoup.nodes.Range.Position, head: String = ""): Unit =
      add(Parser.scriptToAST(head + code, path, at.lineNumber, at.columnNumber - head.length))
    def file(name: String, at: String, line: Int): Unit = {
      val f = new File(dir, name)
      // Library files are only announced: they add neither source text nor a program.
      if (NodeUtil.isjQueryLibraryModel(name) || NodeUtil.isJSLibraryModel(name))
        println("# \"" + name + "\" : JS library were excluded")
      else if (NodeUtil.isExcludedJsFiles(name)) println("# \"" + name + "\" : Excluded by user options")
      else if (!f.isFile) {
        val loc = SourceLocRats(at, line, 1, 0)
        errs.add(new StaticError("Cannot find the script file " + name + ".", Span(loc, loc)))
      } else {
        sources += Triple(f.getPath, 1, new String(Files.readAllBytes(f.toPath), "UTF-8"))
        add(Parser.fileToASTCheck(java.util.List.of(f.getPath)))
      }
    }
    for (e <- doc.getAllElements.asScala) {
      for (a <- e.attributes.asScala if a.getKey.startsWith("on")) {
        val k = a.getKey
        val tag = e.tagName
        val target =
          // Window events on body or frameset go to window. Otherwise an id is used, and failing
          // that the element's index among same-tag elements; a third div with no id gives
          // document.getElementsByTagName("div")[2].
          if ((tag == "body" || tag == "frameset") && windowEvents(k)) "window"
          else if (e.id.nonEmpty) "document.getElementById(\"" + e.id + "\")"
          else "document.getElementsByTagName(\"" + tag + "\")[" + doc.getElementsByTag(tag).indexOf(e) + "]"
        // The newline before }; keeps a trailing // comment in the value from swallowing the
        // closing brace.
        script(a.getValue + "\n};", e.attributes.sourceRange(k).valueRange.start, target + "." + k + " = function(event){")
      }
      if (e.tagName == "script") {
        if (e.hasAttr("src")) file(e.attr("src"), path, e.sourceRange.start.lineNumber)
        else if (e.attr("type").isEmpty || e.attr("type").toLowerCase.contains("javascript")) {
          val line = e.sourceRange.end.lineNumber
          sources += Triple(path, line, e.data)
          script(e.data, e.sourceRange.end)
        }
      }
    }
    files.asScala.foreach(n => file(n, new File(dir, n).getPath, 1))
    Pair(Parser.join(progs.toList), errs)
  }
}
