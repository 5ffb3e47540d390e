/*
 * Turns a syntax tree back into JavaScript text. doit sends statements to st and expressions to
 * ex. sub parenthesizes every operand that is not primary, a member access, a call or a new, so no
 * precedence table is needed. Nested bodies are indented by re-indenting text that has already
 * been printed.
 */
package kr.ac.vallavo.jsaf.nodes_util

import kr.ac.vallavo.jsaf.compiler.Parser.isDirective
import kr.ac.vallavo.jsaf.nodes._

/** Prints an AST as JavaScript that parses back to the same AST (spans aside). */
object JSAstToConcrete {
  /**
   * Only Program, SourceElements, statements and expressions are matched; other nodes such as Id
   * or Case raise a MatchError.
   */
  def doit(node: ASTNode): String = node match {
    // The vds list is not printed; var declarations appear only where VarStmt statements stand in
    // the bodies.
    case Program(_, TopLevel(fds, _, ses)) => body(fds, ses.flatMap(_.body)).map(_ + "\n").mkString
    case SourceElements(_, ss, _) => ss.map(st).mkString("\n")
    case s: Stmt => st(s)
    case e: Expr => ex(e)
  }

  /**
   * Prefixes each line of already printed text, so depth accumulates as blocks nest.
   */
  private def ind(s: String) = s.split("\n").map("  " + _).mkString("\n")
  /**
   * An empty list prints as {} rather than an empty indented block.
   */
  private def blk(ss: List[String]) = if (ss.isEmpty) "{}" else "{\n" + ind(ss.mkString("\n")) + "\n}"
  private def body(fds: List[FunDecl], ss: List[Stmt]) = {
    // Only the leading run of directives goes before the hoisted function declarations, which
    // keeps directives such as "use strict" first.
    val (d, r) = ss.span(isDirective)
    d.map(st) ++ fds.map(st) ++ r.map(st)
  }
  private def fun(f: Functional) =
    "function " + f.name.text + f.params.map(_.text).mkString("(", ", ", ") ") + blk(body(f.fds, f.stmts.body))
  /**
   * The initializer goes through sub, so a comma expression prints as var a = (b, c).
   */
  private def vd(v: VarDecl) = v.name.text + v.expr.fold("")(" = " + sub(_))
  private def opt(e: Option[Expr]) = e.fold("")(ex)
  private def lbl(l: Option[Label]) = l.fold("")(" " + _.id.text)
  private def lines(ss: List[Stmt]) = ss.map(s => "\n" + ind(st(s))).mkString
  private def cs(c: Case) = "case " + ex(c.cond) + ":" + lines(c.body)
  /**
   * Heads are passed without the closing parenthesis, e.g. "while (x" becomes "while (x) "
   * followed by the body.
   */
  private def loop(head: String, b: Stmt) = head + ") " + st(b)

  private def st(s: Stmt): String = s match {
    case FunDecl(_, f) => fun(f)
    case VarStmt(_, vs) => vs.map(vd).mkString("var ", ", ", ";")
    case EmptyStmt(_) => ";"
    // A statement starting with function or { would reparse as a declaration or a block, so these
    // expressions are parenthesized.
    case ExprStmt(_, e, _) => (e match { case _: FunExpr | _: ObjectExpr => "(" + ex(e) + ")"; case _ => ex(e) }) + ";"
    case Block(_, ss) => blk(ss.map(st))
    case If(_, c, t, f) => loop("if (" + ex(c), t) + f.fold("")(" else " + st(_))
    case DoWhile(_, b, c) => "do " + st(b) + " while (" + ex(c) + ");"
    case While(_, c, b) => loop("while (" + ex(c), b)
    // The init goes through sub, so an in operator there is parenthesized and cannot be read as
    // for-in.
    case For(_, i, c, a, b) => loop("for (" + i.fold("")(sub) + "; " + opt(c) + "; " + opt(a), b)
    case ForVar(_, vs, c, a, b) => loop(vs.map(vd).mkString("for (var ", ", ", "; ") + opt(c) + "; " + opt(a), b)
    case ForIn(_, l, e, b) => loop("for (" + sub(l) + " in " + ex(e), b)
    case ForVarIn(_, v, e, b) => loop("for (var " + vd(v) + " in " + ex(e), b)
    case Continue(_, l) => "continue" + lbl(l) + ";"
    case Break(_, l) => "break" + lbl(l) + ";"
    case Return(_, e) => "return" + e.fold("")(" " + ex(_)) + ";"
    case With(_, e, b) => loop("with (" + ex(e), b)
    case Switch(_, c, f, d, b) =>
      "switch (" + ex(c) + ") " + blk(f.map(cs) ++ d.map("default:" + lines(_)) ++ b.map(cs))
    case LabelStmt(_, l, b) => l.id.text + ": " + st(b)
    case Throw(_, e) => "throw " + ex(e) + ";"
    case Try(_, b, c, f) => "try " + blk(b.map(st)) + c.fold("")(c => " catch (" + c.id.text + ") " + blk(c.body.map(st))) +
      f.fold("")(ss => " finally " + blk(ss.map(st)))
    case Debugger(_) => "debugger;"
  }

  // Every subexpression that is not primary, a member access, a call or a new is parenthesized.
  private def sub(e: Expr): String = e match {
    // ObjectExpr and FunExpr are not in this list, so as operands they are always parenthesized.
    case _: VarRef | _: This | _: NullLit | _: Bool | _: NumberLiteral | _: StringLiteral | _: RegularExpression |
         _: ArrayExpr | _: Dot | _: Bracket | _: FunApp | _: New => ex(e)
    case _ => "(" + ex(e) + ")"
  }
  /**
   * A bare number before a dot would take the dot as a decimal point, so 1.x prints as (1).x.
   */
  private def obj(e: Expr) = e match { case _: NumberLiteral => "(" + ex(e) + ")"; case _ => sub(e) }
  /**
   * A new callee stays bare only for chains of names or this; otherwise it is parenthesized so
   * that a call inside it cannot take the new's arguments.
   */
  private def plain(e: Expr): Boolean = e match { case _: VarRef | _: This => true; case Dot(_, o, _) => plain(o); case _ => false }
  private def args(as: List[Expr]) = as.map(sub).mkString("(", ", ", ")")
  private def prop(p: Property) = p match {
    case PropId(_, i) => i.text
    case PropStr(_, s) => str("\"", s)
    case PropNum(_, n) => n.text
  }
  private def str(q: String, s: String) = q + s.flatMap {
    case '\\' => "\\\\"
    case '\n' => "\\n"
    case '\r' => "\\r"
    case c if c.toString == q => "\\" + c
    case c if c < ' ' || c == '\u2028' || c == '\u2029' => "\\u%04x".format(c.toInt)
    case c => c.toString
  } + q

  private def ex(e: Expr): String = e match {
    case ExprList(_, es) => es.map(sub).mkString(", ")
    case Cond(_, c, t, f) => sub(c) + " ? " + sub(t) + " : " + sub(f)
    case InfixOpApp(_, l, o, r) => sub(l) + " " + o.text + " " + sub(r)
    // Word operators need a space (typeof x), while -x stays attached; a nested -x prints as -(-x)
    // through sub.
    case PrefixOpApp(_, o, r) => o.text + (if (o.text.head.isLetter) " " else "") + sub(r)
    // Postfix operators carry an x prefix, so "x++" on a prints as a++ once the x is dropped.
    case UnaryAssignOpApp(_, l, o) => if (o.text.startsWith("x")) sub(l) + o.text.tail else o.text + sub(l)
    case AssignOpApp(_, l, o, r) => sub(l) + " " + o.text + " " + sub(r)
    case This(_) => "this"
    case NullLit(_) => "null"
    case Bool(_, b) => b.toString
    case NumberLiteral(_, t, _) => t
    case StringLiteral(_, q, s) => str(if (q.isEmpty) "\"" else q, s)
    case RegularExpression(_, b, f) => "/" + b + "/" + f
    case VarRef(_, i) => i.text
    // A trailing hole needs an extra comma: [Some(1), None] prints as [1, ,], which keeps length
    // 2.
    case ArrayExpr(_, es) => es.map(_.fold("")(sub)).mkString("[", ", ", if (es.lastOption.contains(None)) ",]" else "]")
    case ObjectExpr(_, ms) => ms.map {
      case Field(_, p, v) => prop(p) + ": " + sub(v)
      case GetProp(_, p, f) => "get " + prop(p) + "() " + blk(body(f.fds, f.stmts.body))
      case SetProp(_, p, f) => "set " + prop(p) + f.params.map(_.text).mkString("(", ", ", ") ") + blk(body(f.fds, f.stmts.body))
    }.mkString("{", ", ", "}")
    case FunExpr(_, f) => fun(f)
    case Bracket(_, o, i) => obj(o) + "[" + ex(i) + "]"
    case Dot(_, o, m) => obj(o) + "." + m.text
    // The FunApp's arguments are printed as the new's own, e.g. new a.B(x).
    case New(_, FunApp(_, f, as)) => "new " + (if (plain(f)) ex(f) else "(" + ex(f) + ")") + args(as)
    case New(_, f) => "new " + (if (plain(f)) ex(f) else "(" + ex(f) + ")")
    case FunApp(_, f, as) => obj(f) + args(as)
  }
}
