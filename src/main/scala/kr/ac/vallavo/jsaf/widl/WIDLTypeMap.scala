/*
 * Defines Iface, a type table shared by the Web IDL and TypeScript readers, a tokenizer with a
 * cursor, and the Web IDL reader that fills Ifaces. TokParser splits the whole file in its
 * constructor, then reuses i as the token index. The readers move through the tokens with peek,
 * next, eat, upTo, skip and group. WIDLTypeMap.defs handles modules, interfaces and implements
 * lines, and member turns each member's tokens into an attribute type or an operation return type.
 */
package kr.ac.vallavo.jsaf.widl

import kr.ac.vallavo.jsaf.exceptions.UserError
import scala.collection.mutable

/** An interface or class of a Web IDL or TypeScript library: attribute types and operation return types by name. */
class Iface(val name: String) {
  var parents = List[String]()
  var ctor = false
  /**
   * props and ops are two separate maps, since the right side is evaluated once per name.
   */
  val props, ops = mutable.LinkedHashMap[String, String]()
  /**
   * Overloads join with a bar: op("f", "long") then op("f", "DOMString") leaves long|DOMString.
   */
  def op(n: String, t: String): Unit = ops(n) = ops.get(n).fold(t)(_ + "|" + t)
}

/** Tokens of a declaration file (identifiers, numbers, strings, punctuation) with line numbers, and parsing helpers. */
class TokParser(file: String) {
  private val src = try new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(file)), "UTF-8")
    catch { case _: java.io.IOException => throw new UserError("Cannot read " + file) }
  /**
   * Each token is paired with the line on which it starts.
   */
  private val toks = mutable.ArrayBuffer[(String, Int)]()
  private var i = 0
  private var ln = 1
  while (i < src.length) {
    val c = src(i)
    def upto(p: Int => Boolean): Int = { var j = i + 1; while (j < src.length && p(j)) j += 1; j }
    // Whitespace is read one character at a time and dropped below. "=>" and "..." are single
    // tokens.
    val j =
      // A line comment stops before its newline, so that newline is still counted. A string ends
      // at the first matching quote not preceded by a backslash. A run starting with a digit also
      // takes dots, so 2.4 is one token.
      if (src.startsWith("//", i)) upto(src(_) != '\n')
      else if (src.startsWith("/*", i)) { val e = src.indexOf("*/", i + 2); if (e < 0) err("unterminated comment", ln); e + 2 }
      else if (c == '"' || c == '\'') { val e = upto(k => src(k) != c || src(k - 1) == '\\'); if (e >= src.length) err("unterminated string", ln); e + 1 }
      else if (Character.isJavaIdentifierPart(c)) upto(k => Character.isJavaIdentifierPart(src(k)) || src(k) == '.' && c.isDigit)
      else if (src.startsWith("=>", i)) i + 2
      else if (src.startsWith("...", i)) i + 3
      else i + 1
    val t = src.substring(i, j)
    if (!c.isWhitespace && !t.startsWith("//") && !t.startsWith("/*")) toks += ((t, ln))
    // Newlines inside comments and strings still advance the line count.
    ln += t.count(_ == '\n')
    i = j
  }
  // From here on, i indexes toks rather than characters.
  i = 0
  def err(m: String, l: Int = line): Nothing = throw new UserError(file + ":" + l + ": " + m)
  /**
   * Past the end this is the last token's line, and with no tokens it is the final line count.
   */
  def line: Int = if (toks.isEmpty) ln else toks(math.min(i, toks.size - 1))._2
  /**
   * Past the end peek gives "", which the readers' loops use as the end marker.
   */
  def peek(k: Int = 0): String = if (i + k < toks.size) toks(i + k)._1 else ""
  def next(): String = { if (i >= toks.size) err("unexpected end of file"); i += 1; toks(i - 1)._1 }
  def eat(s: String): Unit = if (peek() != s) err("'" + s + "' expected, found '" + peek() + "'") else i += 1
  def isId(t: String): Boolean = t.nonEmpty && Character.isJavaIdentifierStart(t(0))
  def ident(): String = if (isId(peek())) next() else err("name expected, found '" + peek() + "'")
  /**
   * Only single-character brackets count, angle brackets included, so "=>" leaves the depth
   * unchanged.
   */
  private def depth(t: String): Int = if ("([{<".contains(t) && t.length == 1) 1 else if (")]}>".contains(t) && t.length == 1) -1 else 0
  /** The tokens up to (not including) one of stop at nesting depth 0. */
  def upTo(stop: String*): List[String] = {
    val b = mutable.ListBuffer[String]()
    var d = 0
    // Stops are seen only at depth 0. upTo(";") over sequence < long > x ; returns five tokens and
    // leaves ";" unread.
    while (d > 0 || !stop.contains(peek())) {
      val t = next(); d += depth(t)
      if (d < 0) err("unbalanced '" + t + "'")
      b += t
    }
    b.toList
  }
  /** Skips one declaration, up to a ';' or a closing '}' at depth 0. */
  def skip(): Unit = { var d = 0; var t = ""; do { t = next(); d += depth(t); if (d < 0) err("unbalanced '" + t + "'") } while (d > 0 || t != ";" && t != "}") }
  /** Skips the balanced group that starts here. */
  def group(): Unit = { var d = 0; do d += depth(next()) while (d > 0) }
}

/** Web IDL libraries (-widldb): interfaces with attributes, operations, [Constructor], implements, partial. */
object WIDLTypeMap {
  /**
   * Interfaces by name, merged across files.
   */
  val interfaces = mutable.LinkedHashMap[String, Iface]()
  /** The constructible interfaces, by name. */
  val constructorMap = mutable.LinkedHashMap[String, Iface]()
  /**
   * Get-or-create is what lets partial interfaces and implements lines add to one shared entry.
   */
  def iface(n: String): Iface = interfaces.getOrElseUpdate(n, new Iface(n))

  def setLibraries(files: List[String]): Unit = {
    interfaces.clear(); constructorMap.clear()
    // An empty end reads each file through its last token.
    files.foreach(f => defs(new TokParser(f), ""))
    // Filled only after all files are read, so a [Constructor] in any file makes the interface
    // constructible.
    interfaces.values.filter(_.ctor).foreach(i => constructorMap(i.name) = i)
  }

  /** The declaration type tokens as "A|B|null", "T[]", with number types as long/double. */
  def ty(t: List[String]): String = t.mkString(" ").replaceAll("unsigned |unrestricted |[()]", "").replace("long long", "long")
    .replaceAll("(sequence|FrozenArray) < (.*) >", "$2[]").replace(" or ", "|").replace(" ?", "|null").replace(" [ ]", "[]").replace(" ", "")

  private def defs(p: TokParser, end: String): Unit = while (p.peek() != end) {
    // Reaching the end inside a module, whose end is "}", is an error.
    if (p.peek() == "") p.err("unexpected end of file")
    // The bracketed extended attributes are kept as tokens, and the closing ] is consumed here.
    val ext = if (p.peek() == "[") { p.next(); val t = p.upTo("]"); p.next(); t } else Nil
    if (p.peek() == "partial") p.next()
    p.peek() match {
      // A module's contents are read recursively until its closing brace.
      case "module" => p.next(); p.ident(); p.eat("{"); defs(p, "}"); p.eat("}"); p.eat(";")
      case "interface" =>
        p.next()
        val f = iface(p.ident())
        // Constructor(long x) also yields the token Constructor, so any constructor form counts.
        if (ext.contains("Constructor")) f.ctor = true
        if (p.peek() == ":") { p.next(); f.parents :+= p.ident() }
        p.eat("{")
        // Each member is the token run before its ; at depth 0.
        while (p.peek() != "}") { member(f, p.upTo(";", "}")); p.eat(";") }
        p.eat("}"); p.eat(";")
      // A line such as Window implements TizenObject; makes the second name a parent of the first.
      case _ if p.peek(1) == "implements" => val a = p.ident(); p.next(); iface(a).parents :+= p.ident(); p.eat(";")
      // Dictionaries, typedefs and the like are skipped whole, since their braces hide inner
      // semicolons from the depth-0 stop.
      case _ => p.upTo(";"); p.eat(";")
    }
  }

  private val quals = Set("readonly", "static", "getter", "setter", "deleter", "creator", "stringifier", "legacycaller", "inherit", "attribute", "const")
  private def member(f: Iface, t0: List[String]): Unit = {
    // Drops a member's leading extended attributes, up to and including the first ].
    val t1 = if (t0.headOption.contains("[")) t0.dropWhile(_ != "]").drop(1) else t0
    // readonly attribute Tizen tizen becomes Tizen tizen.
    val t = t1.dropWhile(quals)
    var k = t.size
    var d = 0
    // For a trailing ")" k walks back to its matching "(": in void bar ( ), k ends at 2.
    if (t.lastOption.contains(")")) do { k -= 1; d += (if (t(k) == ")") 1 else if (t(k) == "(") -1 else 0) } while (d > 0)
    // The name sits just before "(" and needs at least one type token before it. void bar ( )
    // records bar as void, and sequence < DOMString > items ( ) records items as DOMString[].
    if (k < t.size) { if (k > 1) f.op(t(k - 1), ty(t.take(k - 1))) }
    else {
      // Tokens after "=" are a const value and are ignored: const long X = 1 gives X the type
      // long.
      val d = t.takeWhile(_ != "=")
      // The last token is the name only if it starts like an identifier, and everything before it
      // is the type.
      if (d.size > 1 && d.last.headOption.exists(Character.isJavaIdentifierStart)) f.props(d.last) = ty(d.init)
    }
  }
}
