/*
 * Defines the ES5 syntax tree as case classes whose first field is always the span info. Every
 * node is a Product, so generic code can descend through productIterator, as KeyInfoGatherer does.
 * LHS also covers literals and calls.
 */
package kr.ac.vallavo.jsaf.nodes

import kr.ac.vallavo.jsaf.nodes_util.Span
import scala.jdk.CollectionConverters._

// The ES5 syntax tree. Every node has its span info first; lists inside are plain Scala Lists.
case class ASTSpanInfo(span: Span, comment: Option[Comment]) {
  def getSpan(): Span = span
}

/**
 * Product allows field-by-field traversal, and Serializable lets ASTIO write a whole Program with
 * Java serialization.
 */
abstract class ASTNode extends Product with Serializable {
  def info: ASTSpanInfo
  def getInfo(): ASTSpanInfo = info
}

case class Comment(info: ASTSpanInfo, txt: String) extends ASTNode
/**
 * DTVRewriter builds its ids with None as uniqueName and false as the with flag.
 */
case class Id(info: ASTSpanInfo, text: String, uniqueName: Option[String], `with`: Boolean) extends ASTNode {
  def getText: String = text
}
/**
 * text is the operator as written, e.g. "=" or "+="; the printer emits it between operands
 * unchanged.
 */
case class Op(info: ASTSpanInfo, text: String) extends ASTNode
case class Label(info: ASTSpanInfo, id: Id) extends ASTNode

/** Declarations of a program or a function are hoisted into fds and vds. */
case class TopLevel(fds: List[FunDecl], vds: List[VarDecl], stmts: List[SourceElements]) {
  /**
   * Java view of stmts for Java callers.
   */
  def getStmts: java.util.List[SourceElements] = stmts.asJava
}
case class Program(info: ASTSpanInfo, body: TopLevel) extends ASTNode {
  def getBody: TopLevel = body
}
/** One per file or inline script. */
case class SourceElements(info: ASTSpanInfo, body: List[Stmt], strict: Boolean) extends ASTNode
/**
 * A function's hoisted declarations, its body as one SourceElements, its name and parameters;
 * FunDecl and FunExpr both wrap one and print the same way.
 */
case class Functional(info: ASTSpanInfo, fds: List[FunDecl], vds: List[VarDecl], stmts: SourceElements,
                      name: Id, params: List[Id]) extends ASTNode

// Statements
abstract class Stmt extends ASTNode
case class FunDecl(info: ASTSpanInfo, ftn: Functional) extends Stmt
/**
 * Not a Stmt: it appears only inside VarStmt, ForVar, ForVarIn and hoisted vds lists.
 */
case class VarDecl(info: ASTSpanInfo, name: Id, expr: Option[Expr]) extends ASTNode
case class VarStmt(info: ASTSpanInfo, vds: List[VarDecl]) extends Stmt
case class EmptyStmt(info: ASTSpanInfo) extends Stmt
case class ExprStmt(info: ASTSpanInfo, expr: Expr, isInternal: Boolean) extends Stmt
case class Block(info: ASTSpanInfo, stmts: List[Stmt]) extends Stmt
/**
 * falseBranch None means there is no else.
 */
case class If(info: ASTSpanInfo, cond: Expr, trueBranch: Stmt, falseBranch: Option[Stmt]) extends Stmt
case class DoWhile(info: ASTSpanInfo, body: Stmt, cond: Expr) extends Stmt
case class While(info: ASTSpanInfo, cond: Expr, body: Stmt) extends Stmt
/**
 * Each header part is optional; None prints as an empty slot, e.g. for (; ; ).
 */
case class For(info: ASTSpanInfo, init: Option[Expr], cond: Option[Expr], action: Option[Expr], body: Stmt) extends Stmt
case class ForVar(info: ASTSpanInfo, vars: List[VarDecl], cond: Option[Expr], action: Option[Expr], body: Stmt) extends Stmt
case class ForIn(info: ASTSpanInfo, lhs: LHS, expr: Expr, body: Stmt) extends Stmt
case class ForVarIn(info: ASTSpanInfo, vd: VarDecl, expr: Expr, body: Stmt) extends Stmt
case class Continue(info: ASTSpanInfo, target: Option[Label]) extends Stmt
case class Break(info: ASTSpanInfo, target: Option[Label]) extends Stmt
case class Return(info: ASTSpanInfo, expr: Option[Expr]) extends Stmt
case class With(info: ASTSpanInfo, expr: Expr, stmt: Stmt) extends Stmt
case class Case(info: ASTSpanInfo, cond: Expr, body: List[Stmt]) extends ASTNode
/**
 * Cases before the default, the default's body, and cases after it are kept apart, so printing
 * restores their source order.
 */
case class Switch(info: ASTSpanInfo, cond: Expr, frontCases: List[Case], defaultCase: Option[List[Stmt]],
                  backCases: List[Case]) extends Stmt
case class LabelStmt(info: ASTSpanInfo, label: Label, stmt: Stmt) extends Stmt
case class Throw(info: ASTSpanInfo, expr: Expr) extends Stmt
case class Catch(info: ASTSpanInfo, id: Id, body: List[Stmt]) extends ASTNode
/**
 * Catch and finally are both optional.
 */
case class Try(info: ASTSpanInfo, body: List[Stmt], catchBlock: Option[Catch], fin: Option[List[Stmt]]) extends Stmt
case class Debugger(info: ASTSpanInfo) extends Stmt

// Expressions
abstract class Expr extends ASTNode
/**
 * A comma expression, e.g. a, b.
 */
case class ExprList(info: ASTSpanInfo, exprs: List[Expr]) extends Expr
case class Cond(info: ASTSpanInfo, cond: Expr, trueBranch: Expr, falseBranch: Expr) extends Expr
case class InfixOpApp(info: ASTSpanInfo, left: Expr, op: Op, right: Expr) extends Expr
/**
 * op may be a word such as typeof or delete, which the printer follows with a space.
 */
case class PrefixOpApp(info: ASTSpanInfo, op: Op, right: Expr) extends Expr
/** ++ and --; op text "++" / "--" for prefix, "x++" / "x--" for postfix. */
case class UnaryAssignOpApp(info: ASTSpanInfo, lhs: LHS, op: Op) extends Expr
/** op "=" or a compound assignment such as "+=". */
case class AssignOpApp(info: ASTSpanInfo, lhs: LHS, op: Op, right: Expr) extends Expr
/**
 * Every expression form that can stand on the left of an assignment or in for-in, including
 * literals and calls.
 */
abstract class LHS extends Expr
case class This(info: ASTSpanInfo) extends LHS
case class NullLit(info: ASTSpanInfo) extends LHS
case class Bool(info: ASTSpanInfo, bool: Boolean) extends LHS
case class NumberLiteral(info: ASTSpanInfo, text: String, num: Double) extends LHS
/**
 * quote is the quote character used (empty prints as a double quote); str holds the unescaped
 * contents.
 */
case class StringLiteral(info: ASTSpanInfo, quote: String, str: String) extends LHS
case class RegularExpression(info: ASTSpanInfo, body: String, flag: String) extends LHS
case class VarRef(info: ASTSpanInfo, id: Id) extends LHS
/**
 * None marks an elision hole, e.g. the middle of [1, , 2].
 */
case class ArrayExpr(info: ASTSpanInfo, elements: List[Option[Expr]]) extends LHS
case class ObjectExpr(info: ASTSpanInfo, members: List[Member]) extends LHS
case class FunExpr(info: ASTSpanInfo, ftn: Functional) extends LHS
case class Bracket(info: ASTSpanInfo, obj: Expr, index: Expr) extends LHS
case class Dot(info: ASTSpanInfo, obj: Expr, member: Id) extends LHS
/**
 * When arguments are given, lhs is a FunApp whose args belong to the new.
 */
case class New(info: ASTSpanInfo, lhs: Expr) extends LHS
case class FunApp(info: ASTSpanInfo, fun: Expr, args: List[Expr]) extends LHS

// Object literal members
abstract class Property extends ASTNode { def name: String }
/**
 * name is the property key as text, used when matching object literal members.
 */
case class PropId(info: ASTSpanInfo, id: Id) extends Property { def name: String = id.text }
case class PropStr(info: ASTSpanInfo, str: String) extends Property { def name: String = str }
case class PropNum(info: ASTSpanInfo, num: NumberLiteral) extends Property { def name: String = num.text }
/**
 * A member of an object literal: a plain field, getter or setter, each keyed by a Property.
 */
abstract class Member extends ASTNode { def prop: Property }
case class Field(info: ASTSpanInfo, prop: Property, expr: Expr) extends Member
case class GetProp(info: ASTSpanInfo, prop: Property, ftn: Functional) extends Member
case class SetProp(info: ASTSpanInfo, prop: Property, ftn: Functional) extends Member
