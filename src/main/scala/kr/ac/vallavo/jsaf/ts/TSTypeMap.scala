/*
 * Reads TypeScript declaration files through TokParser and keeps types as plain text in three
 * maps. setLibraries clears them first, so each call replaces the previous libraries. top loops
 * until peek returns the empty end marker. It records top-level names and routes interface, class
 * and namespace bodies member by member through member into shared Iface entries.
 */
package kr.ac.vallavo.jsaf.ts

import kr.ac.vallavo.jsaf.widl.{Iface, TokParser}
import scala.collection.mutable

/** TypeScript declaration libraries (-tsdb): declared variables, functions, namespaces, interfaces and classes (ctor set). */
object TSTypeMap {
  /**
   * Scala evaluates the right side once per name here, so vars and funcs are two separate maps.
   */
  val vars, funcs = mutable.LinkedHashMap[String, String]()
  val interfaces = mutable.LinkedHashMap[String, Iface]()

  def setLibraries(files: List[String]): Unit = {
    vars.clear(); funcs.clear(); interfaces.clear()
    files.foreach(f => top(new TokParser(f)))
  }

  private def ty(p: TokParser): String =
    // With no ":" the type is any. Otherwise the tokens up to a depth-0 stop are glued without
    // spaces, and a whole Array<T> becomes T[]: ": Array<string>;" gives string[].
    if (p.peek() != ":") "any"
    else { p.next(); p.upTo(";", ",", ")", "}", "=").mkString.replaceAll("^Array<(.*)>$", "$1[]") }
  /**
   * Skips any type parameters and the parameter list, and returns only the return type.
   */
  private def sig(p: TokParser): String = { if (p.peek() == "<") p.group(); if (p.peek() != "(") p.err("'(' expected"); p.group(); ty(p) }

  private def top(p: TokParser): Unit = while (p.peek() != "") p.peek() match {
    case "declare" | "export" | ";" => p.next()
    case "var" | "let" | "const" =>
      p.next()
      do { if (p.peek() == ",") p.next(); val n = p.ident(); vars(n) = ty(p) } while (p.peek() == ",")
      p.eat(";")
    // Overloads accumulate: function f(): number then function f(): string leaves f as
    // number|string.
    case "function" => p.next(); val n = p.ident(); val t = sig(p); funcs(n) = funcs.get(n).fold(t)(_ + "|" + t)
    case k @ ("interface" | "class") =>
      p.next()
      val n = p.ident()
      val f = interfaces.getOrElseUpdate(n, new Iface(n))
      // Once any declaration of this name is a class, ctor stays true even if an interface of that
      // name follows.
      f.ctor ||= k == "class"
      if (p.peek() == "<") p.group()
      while (p.peek() != "{") p.next() match {
        // Every name after extends, implements or a comma becomes a parent; type arguments are
        // skipped.
        case "extends" | "implements" | "," => if (p.isId(p.peek())) f.parents :+= p.next(); if (p.peek() == "<") p.group()
        case t => p.err("unexpected '" + t + "'")
      }
      p.eat("{")
      while (p.peek() != "}") { member(p, f); if (p.peek() == ";" || p.peek() == ",") p.next() }
      p.eat("}")
    case "namespace" =>
      p.next()
      val n = p.ident()
      val f = interfaces.getOrElseUpdate(n, new Iface(n))
      // A namespace also becomes a variable whose type is its own name, unless a variable of that
      // name exists.
      vars.getOrElseUpdate(n, n)
      p.eat("{")
      while (p.peek() != "}") p.next() match {
        case "function" | "var" | "let" | "const" => member(p, f)
        case "export" | "declare" | ";" | "," =>
        case _ => p.skip()
      }
      p.eat("}")
    // Any other top-level construct is skipped through its ; or closing }.
    case _ => p.skip()
  }

  private val mods = Set("readonly", "static", "public", "private", "protected", "abstract", "declare")
  private def member(p: TokParser, f: Iface): Unit = {
    // A modifier is skipped only when it is not itself a member name; readonly: boolean keeps
    // readonly as the name.
    while (mods(p.peek()) && p.peek(1) != ":" && p.peek(1) != "(") p.next()
    val n = p.peek()
    // A member that is neither a name nor a quoted string, such as an index signature, is dropped
    // up to its separator.
    if (!p.isId(n) && !n.startsWith("\"") && !n.startsWith("'")) { p.upTo(";", ",", "}"); return }
    p.next()
    val name = n.stripPrefix("\"").stripPrefix("'").stripSuffix("\"").stripSuffix("'")
    if (p.peek() == "?") p.next()
    // Constructor signatures are not recorded as operations.
    if (p.peek() == "(" || p.peek() == "<") { val t = sig(p); if (name != "constructor") f.op(name, t) }
    else f.props(name) = ty(p)
  }
}
