/*
 * Parses JavaScript source into this program's Program AST. Rhino parses in ES6 mode without error
 * recovery, and Conv turns its tree into our nodes. Conv maps character offsets to lines and
 * columns, shifting them for scripts that start mid-page, and rebuilds spans from children. It
 * also hoists function and var declarations into the enclosing function or program. Unsupported
 * syntax throws StaticError, which parse catches and returns as Left along with Rhino's errors.
 */
package kr.ac.vallavo.jsaf.compiler

import java.io.IOException
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import kr.ac.vallavo.jsaf.exceptions.{StaticError, UserError}
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.{SourceLocRats, Span}
import kr.ac.vallavo.jsaf.useful.Pair
import org.mozilla.javascript.{CompilerEnvirons, Context, EvaluatorException, RhinoException, Token, Parser => RParser}
import org.mozilla.javascript.{ast => R}
import scala.collection.Searching._
import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.jdk.CollectionConverters._

/** Parses JavaScript with Rhino and turns Rhino's tree into our ES5 AST, with declarations hoisted. */
object Parser {
  type Errors = java.util.List[StaticError]

  /**
   * A null path gives an empty program; parse errors become one UserError, one message per line.
   */
  def fileToAST(path: String): Program =
    if (path == null) empty("") else parse(read(path), path, 1).fold(es => throw new UserError(es.mkString("\n")), p => p)

  def fileToASTCheck(paths: java.util.List[String]): Pair[Program, Errors] = {
    // Every file is parsed. Successful programs are joined, and a failing file adds only its
    // errors.
    val rs = paths.asScala.toList.map(p => parse(read(p), p, 1))
    Pair(join(rs.flatMap(_.toOption)), jl(rs.flatMap(_.left.getOrElse(Nil))))
  }

  /** A script of a page: its first line at line, its first character at column col of that line. */
  def scriptToAST(code: String, fileName: String, line: Int, col: Int = 1): Pair[Program, Errors] =
    // On failure the program is empty but still named after fileName, so spans stay in the right
    // file.
    parse(code, fileName, line, col).fold(es => Pair(empty(fileName), jl(es)), p => Pair(p, jl(Nil)))

  /**
   * Keeps the first program's info and concatenates function declarations, variable declarations
   * and statements in order.
   */
  def join(programs: List[Program]): Program = programs match {
    case Nil => empty("")
    case p :: _ => val ts = programs.map(_.body)
      Program(p.info, TopLevel(ts.flatMap(_.fds), ts.flatMap(_.vds), ts.flatMap(_.stmts)))
  }

  /** A statement of a directive prologue ("use strict"; ...). */
  def isDirective(s: Stmt): Boolean = s match { case ExprStmt(_, _: StringLiteral, _) => true; case _ => false }

  private def jl(es: List[StaticError]): Errors = new java.util.ArrayList(es.asJava)
  private def read(path: String) = try new String(Files.readAllBytes(Paths.get(path)), UTF_8)
    catch { case e: IOException => throw new UserError("Cannot read " + path + ": " + e.getMessage) }
  private def empty(file: String) = {
    val l = SourceLocRats(file, 1, 1, 0)
    Program(ASTSpanInfo(Span(l, l), None), TopLevel(Nil, Nil, Nil))
  }

  private def parse(code: String, file: String, line: Int, col: Int = 1): Either[List[StaticError], Program] = {
    val c = new Conv(code, file, line, col)
    val errs = ListBuffer[StaticError]()
    // Offset-based errors are recorded with spans from Conv. Line-based errors throw
    // EvaluatorException, which the catch below handles as a RhinoException.
    val rep = new R.IdeErrorReporter {
      def warning(m: String, s: String, off: Int, len: Int): Unit = ()
      def error(m: String, s: String, off: Int, len: Int): Unit = errs += new StaticError(m, c.span(off, off + len))
      def warning(m: String, s: String, l: Int, ls: String, o: Int): Unit = ()
      def error(m: String, s: String, l: Int, ls: String, o: Int): Unit = throw runtimeError(m, s, l, ls, o)
      def runtimeError(m: String, s: String, l: Int, ls: String, o: Int) = new EvaluatorException(m, s, l, ls, o)
    }
    val env = new CompilerEnvirons
    env.setLanguageVersion(Context.VERSION_ES6)
    env.setXmlAvailable(false)
    env.setReservedKeywordAsIdentifier(true)
    env.setRecordingComments(false)
    // Without recovery the first syntax error ends the parse.
    env.setRecoverFromErrors(false)
    try Right(c.program(new RParser(env, rep).parse(code, file, line))) catch {
      case e: StaticError => Left(List(e))
      // Recorded errors are preferred. Otherwise the exception's position is used; its column is
      // shifted by col - 1 on the script's first line and kept at least 1.
      case e: RhinoException => Left(if (errs.nonEmpty) errs.toList else {
        val l = SourceLocRats(file, e.lineNumber, (e.columnNumber + (if (e.lineNumber == line) col - 1 else 0)) max 1, 0)
        List(new StaticError(e.details, Span(l, l)))
      })
    }
  }

  /**
   * Rhino unary token to operator text, used both to build PrefixOpApp and to find the operator in
   * the source.
   */
  private val uops = Map(Token.NOT -> "!", Token.NEG -> "-", Token.POS -> "+", Token.BITNOT -> "~",
    Token.TYPEOF -> "typeof", Token.VOID -> "void", Token.DELPROP -> "delete")

  private class Conv(src: String, file: String, line0: Int, col0: Int) {
    /**
     * Offsets where each line begins. A "\r\n" pair counts as one break, because \r followed by \n
     * is skipped and the \n adds the start.
     */
    private val starts = ArrayBuffer(0)
    for (i <- src.indices) src(i) match {
      case '\n' | '\u2028' | '\u2029' => starts += i + 1
      case '\r' if i + 1 == src.length || src(i + 1) != '\n' => starts += i + 1
      case _ =>
    }
    private def loc(o: Int) = {
      val l = starts.search(o max 0) match { case Found(k) => k; case InsertionPoint(k) => k - 1 }
      SourceLocRats(file, line0 + l, o - starts(l) + (if (l == 0) col0 else 1), o)
    }
    /**
     * The end is inclusive (e - 1) but never before b, so an empty range gives a one-point span.
     */
    def span(b: Int, e: Int): Span = Span(loc(b), loc(b max (e - 1)))

    // Rhino misplaces a prefix unary expression (at its operand) and gets some lengths wrong (labeled
    // loops, cases without statements, throw / do-while without ';'): spans are fixed from the children.
    private def kids(n: R.AstNode) = { val b = ListBuffer[R.AstNode](); n.visit(k => (k eq n) || { b += k; false }); b.toList }
    /**
     * Begins and ends are memoized per node object, since beg and fin recurse over the same
     * subtrees repeatedly.
     */
    private val begins, ends = new java.util.IdentityHashMap[R.AstNode, Int]().asScala
    private def beg(n: R.AstNode): Int = begins.getOrElseUpdate(n, n match {
      // A prefix operator starts at the last occurrence of its text before the operand's start.
      case u: R.UnaryExpression => src.lastIndexOf(uops.getOrElse(u.getType, ""), beg(u.getOperand) - 1)
      case _ => (n.getAbsolutePosition :: kids(n).map(beg)).min
    })
    private def fin(n: R.AstNode): Int = ends.getOrElseUpdate(n, n match {
      case x: R.LabeledStatement => fin(x.getStatement)
      // A case without statements ends just after the ':' that follows its expression, or that
      // follows its own start for default. Otherwise it ends where its last statement ends.
      case x: R.SwitchCase => Option(x.getStatements).map(_.asScala).filter(_.nonEmpty)
        .fold(src.indexOf(':', Option(x.getExpression).fold(beg(x))(fin)) + 1)(ss => fin(ss.last))
      // A do-while ends just after the ')' following its condition.
      case x: R.DoLoop => src.indexOf(')', fin(x.getCondition)) + 1
      case x: R.Loop => fin(x.getBody)
      case _ => (n.getAbsolutePosition + n.getLength :: kids(n).map(fin)).max
    })
    private def info(n: R.AstNode) = ASTSpanInfo(span(beg(n), fin(n)), None)
    private def bad(n: R.AstNode, what: String): Nothing =
      throw new StaticError("unsupported syntax: " + what, info(n).span)

    // Declarations hoisted into the function (or program) being converted.
    private var fds = ListBuffer[FunDecl]()
    private var vds = ListBuffer[VarDecl]()
    /**
     * Saves the outer lists and restores them in finally, even when a StaticError escapes, so each
     * function collects only its own declarations. Variable declarations are deduplicated by name,
     * keeping the first.
     */
    private def scoped(body: R.AstNode): (List[FunDecl], List[VarDecl], List[Stmt]) = {
      val saved = (fds, vds)
      fds = ListBuffer(); vds = ListBuffer()
      try { val ss = sts(body); (fds.toList, vds.toList.distinctBy(_.name.text), ss) }
      finally { fds = saved._1; vds = saved._2 }
    }
    /**
     * Strict only when "use strict" is among the leading directive statements.
     */
    private def strict(ss: List[Stmt]) = ss.takeWhile(isDirective).exists {
      case ExprStmt(_, StringLiteral(_, _, "use strict"), _) => true
      case _ => false
    }

    def program(root: R.AstRoot): Program = {
      val i = ASTSpanInfo(span(0, src.length), None)
      val (f, v, ss) = scoped(root)
      Program(i, TopLevel(f, v, List(SourceElements(i, ss, strict(ss)))))
    }

    private def fun(f: R.FunctionNode): Functional = {
      if (f.getFunctionType == R.FunctionNode.ARROW_FUNCTION) bad(f, "arrow function")
      if (f.isGenerator || f.isES6Generator) bad(f, "generator")
      if (f.isExpressionClosure) bad(f, "expression closure")
      if (f.hasRestParameter) bad(f, "rest parameter")
      // Only simple names are accepted as parameters.
      val ps = f.getParams.asScala.toList.map { case p: R.Name => id(p); case p => bad(p, "destructuring") }
      val (fd, vd, ss) = scoped(f.getBody)
      Functional(info(f), fd, vd, SourceElements(info(f.getBody), ss, strict(ss)),
        Option(f.getFunctionName).fold(id(f, ""))(id), ps)
    }

    private def sts(n: R.AstNode): List[Stmt] = list(n.asScala.toList.map(_.asInstanceOf[R.AstNode]))
    private def list(ns: List[R.AstNode]): List[Stmt] =
      // st still runs for a function declaration, which hoists it, but its placeholder is left out
      // of the list.
      ns.flatMap(n => Some(st(n)).filterNot(_ => n.isInstanceOf[R.FunctionNode]))

    private def st(n: R.AstNode): Stmt = { val i = info(n); n match {
      // A function declaration in statement position, such as an if branch, stays as an empty
      // statement where it stands.
      case f: R.FunctionNode => fds += FunDecl(i, fun(f)); EmptyStmt(i)
      case x: R.ExpressionStatement => ExprStmt(i, ex(x.getExpression), false)
      case x: R.VariableDeclaration => VarStmt(i, vars(x))
      case _: R.EmptyStatement | _: R.EmptyExpression => EmptyStmt(i)
      case x: R.IfStatement => If(i, ex(x.getCondition), st(x.getThenPart), Option(x.getElsePart).map(st))
      case x: R.DoLoop => DoWhile(i, st(x.getBody), ex(x.getCondition))
      case x: R.WhileLoop => While(i, ex(x.getCondition), st(x.getBody))
      case x: R.ForInLoop =>
        if (x.isForEach || x.isForOf) bad(x, if (x.isForOf) "for-of" else "for each")
        x.getIterator match {
          case v: R.VariableDeclaration => ForVarIn(i, vars(v).head, ex(x.getIteratedObject), st(x.getBody))
          case l => ForIn(i, lhs(l), ex(x.getIteratedObject), st(x.getBody))
        }
      case x: R.ForLoop => x.getInitializer match {
        case v: R.VariableDeclaration => ForVar(i, vars(v), opt(x.getCondition), opt(x.getIncrement), st(x.getBody))
        case e => For(i, opt(e), opt(x.getCondition), opt(x.getIncrement), st(x.getBody))
      }
      case x: R.ContinueStatement => Continue(i, label(x.getLabel))
      case x: R.BreakStatement => Break(i, label(x.getBreakLabel))
      case x: R.ReturnStatement => Return(i, opt(x.getReturnValue))
      case x: R.WithStatement => With(i, ex(x.getExpression), st(x.getStatement))
      case x: R.SwitchStatement =>
        // Each case as its expression (None for default), its info and its statements.
        val cs = x.getCases.asScala.toList.map(c => (Option(c.getExpression).map(ex), info(c),
          list(Option(c.getStatements).fold(List[R.AstNode]())(_.asScala.toList))))
        def mk(l: List[(Option[Expr], ASTSpanInfo, List[Stmt])]) = l.map(c => Case(c._2, c._1.get, c._3))
        val (f, d) = cs.span(_._1.isDefined)
        // span splits at the first default: the cases before it, the default's body, then the
        // cases after it.
        Switch(i, ex(x.getExpression), mk(f), d.headOption.map(_._3), mk(d.drop(1)))
      case x: R.LabeledStatement =>
        // Several labels nest with the first outermost: l1: l2: s gives LabelStmt(l1,
        // LabelStmt(l2, s)).
        x.getLabels.asScala.foldRight(st(x.getStatement))((l, s) => LabelStmt(i, Label(info(l), id(l, l.getName)), s))
      case x: R.ThrowStatement => Throw(i, ex(x.getExpression))
      case x: R.TryStatement =>
        val body = sts(x.getTryBlock)
        val c = x.getCatchClauses.asScala.toList.map { c =>
          // Only plain catch (e) is accepted; a conditional catch or one without a name is
          // rejected.
          if (c.getCatchCondition != null || c.getVarName == null) bad(c, "catch clause")
          Catch(info(c), id(c.getVarName), sts(c.getBody))
        }
        if (c.size > 1) bad(x, "several catch clauses")
        Try(i, body, c.headOption, Option(x.getFinallyBlock).map(sts))
      case x: R.KeywordLiteral if x.getType == Token.DEBUGGER => Debugger(i)
      case _: R.LetNode => bad(n, "let")
      case _: R.Scope | _: R.Block => Block(i, sts(n))
      case _ => bad(n, n.getClass.getSimpleName)
    }}

    private def vars(v: R.VariableDeclaration): List[VarDecl] = {
      if (v.getType != Token.VAR) bad(v, if (v.getType == Token.CONST) "const" else "let")
      v.getVariables.asScala.toList.map(d => d.getTarget match {
        // Each name is also hoisted without initializer, while the statement keeps the
        // initializer.
        case t: R.Name => val x = id(t); vds += VarDecl(info(d), x, None); VarDecl(info(d), x, opt(d.getInitializer))
        case t => bad(t, "destructuring")
      })
    }
    private def label(n: R.Name) = Option(n).map(l => Label(info(l), id(l)))
    private def id(n: R.AstNode, s: String): Id = Id(info(n), s, None, false)
    private def id(n: R.Name): Id = id(n, n.getIdentifier)
    /**
     * A null or empty expression means absent, as for omitted for-loop parts, array holes and bare
     * return.
     */
    private def opt(n: R.AstNode): Option[Expr] = n match { case null | _: R.EmptyExpression => None; case _ => Some(ex(n)) }
    private def lhs(n: R.AstNode): LHS = ex(n) match { case l: LHS => l; case _ => bad(n, "assignment target") }
    private def op(x: R.InfixExpression) = {
      val t = R.AstNode.operatorToString(x.getType)
      // Unknown operators and exponentiation are rejected.
      if (t == null || t.startsWith("**")) bad(x, "operator " + t)
      // The operator's offset is relative to the node's start, so the node's absolute position is
      // added.
      val o = x.getAbsolutePosition + x.getOperatorPosition
      Op(ASTSpanInfo(span(o, o + t.length), None), t)
    }
    private def commas(n: R.AstNode): List[Expr] = n match {
      // Flattens the left-nested comma chain, so a, b, c gives [a, b, c].
      case x: R.InfixExpression if x.getType == Token.COMMA => commas(x.getLeft) :+ ex(x.getRight)
      case _ => List(ex(n))
    }

    private def ex(n: R.AstNode): Expr = { val i = info(n); n match {
      // The parentheses are dropped, and the inner expression keeps its own span.
      case x: R.ParenthesizedExpression => ex(x.getExpression)
      case x: R.Name => VarRef(i, id(x))
      case x: R.KeywordLiteral => x.getType match {
        case Token.THIS => This(i)
        case Token.NULL => NullLit(i)
        case t @ (Token.TRUE | Token.FALSE) => Bool(i, t == Token.TRUE)
        case _ => bad(n, "keyword")
      }
      case x: R.NumberLiteral => NumberLiteral(i, x.getValue, x.getNumber)
      case x: R.StringLiteral => StringLiteral(i, x.getQuoteCharacter.toString, x.getValue)
      case x: R.RegExpLiteral => RegularExpression(i, x.getValue, Option(x.getFlags).getOrElse(""))
      case d: R.DestructuringForm if d.isDestructuring => bad(n, "destructuring")
      case x: R.ArrayLiteral => ArrayExpr(i, x.getElements.asScala.toList.map(opt))
      case x: R.ObjectLiteral => ObjectExpr(i, x.getElements.asScala.toList.map(member))
      case x: R.FunctionNode => FunExpr(i, fun(x))
      case x: R.NewExpression =>
        if (x.getInitializer != null) bad(n, "new with initializer")
        New(i, FunApp(i, ex(x.getTarget), x.getArguments.asScala.toList.map(ex)))
      case x: R.FunctionCall => FunApp(i, ex(x.getTarget), x.getArguments.asScala.toList.map(ex))
      case x: R.PropertyGet => Dot(i, ex(x.getTarget), id(x.getProperty))
      case x: R.ElementGet => Bracket(i, ex(x.getTarget), ex(x.getElement))
      case x: R.ConditionalExpression => Cond(i, ex(x.getTestExpression), ex(x.getTrueExpression), ex(x.getFalseExpression))
      case x: R.Assignment => AssignOpApp(i, lhs(x.getLeft), op(x), ex(x.getRight))
      case x: R.InfixExpression if x.getType == Token.COMMA => ExprList(i, commas(x))
      // ObjectProperty is an InfixExpression in Rhino, so it is excluded here.
      case x: R.InfixExpression if !x.isInstanceOf[R.ObjectProperty] => InfixOpApp(i, ex(x.getLeft), op(x), ex(x.getRight))
      case x: R.UnaryExpression if uops.contains(x.getType) => PrefixOpApp(i, Op(i, uops(x.getType)), ex(x.getOperand))
      case x: R.UpdateExpression =>
        // Postfix operators get an "x" prefix: i++ gives "x++", and ++i gives "++".
        UnaryAssignOpApp(i, lhs(x.getOperand), Op(i, (if (x.isPostfix) "x" else "") + (if (x.getType == Token.INC) "++" else "--")))
      case _ => bad(n, n.getClass.getSimpleName)
    }}

    private def member(p: R.ObjectProperty): Member = {
      val i = info(p)
      if (p.isNormalMethod) bad(p, "method")
      val k = p.getLeft match {
        case x: R.Name => PropId(info(x), id(x))
        case x: R.StringLiteral => PropStr(info(x), x.getValue)
        case x: R.NumberLiteral => PropNum(info(x), NumberLiteral(info(x), x.getValue, x.getNumber))
        case x => bad(x, "property name")
      }
      // A def, so fun runs only for getters and setters, whose value is a function node.
      def f = fun(p.getRight.asInstanceOf[R.FunctionNode])
      if (p.isGetterMethod) GetProp(i, k, f)
      else if (p.isSetterMethod) SetProp(i, k, f)
      else if (p.getRight.getAbsolutePosition == p.getLeft.getAbsolutePosition) bad(p, "shorthand property")
      else Field(i, k, ex(p.getRight))
    }
  }
}
