package kr.ac.vallavo.jsaf

import edu.rice.cs.plt.tuple.{Option => JOption}
import java.util.{List => JList}
import kr.ac.vallavo.jsaf.analysis.typing.Config
import kr.ac.vallavo.jsaf.exceptions.{StaticError, UserError}
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.scala_src.nodes.Walker
import kr.ac.vallavo.jsaf.shell.SamsungDTVMain
import kr.ac.vallavo.jsaf.useful.Triple
import kr.ac.vallavo.jsaf.scala_src.useful.Lists
import scala.jdk.CollectionConverters._

object Shell {
  var params: ShellParameters = new ShellParameters
  var pred: kr.ac.vallavo.jsaf.compiler.Predefined = null
  private var startTime = System.nanoTime
  private var isTimeout = false
  private var isSpaceout = false

  /** Resets the timeout and space-out flags and starts the clock. */
  def resetClock(): Unit = { isTimeout = false; isSpaceout = false; startTime = System.nanoTime }
  def getIsTimeout(): Boolean = isTimeout
  def getIsSpaceout(): Boolean = isSpaceout
  /** True, and the timeout flag set, once opt_Timeout seconds have passed since the start. */
  def checkTimeout(): Boolean = {
    if (params.opt_Timeout > 0 && (System.nanoTime - startTime) / 1e9 > params.opt_Timeout) isTimeout = true
    isTimeout
  }
  /** True, and the space-out flag set, once more than opt_MaxLocCount locations were made. */
  def checkSpaceout(locCount: Int): Boolean = {
    if (params.opt_MaxLocCount > 0 && locCount > params.opt_MaxLocCount) isSpaceout = true
    isSpaceout
  }

  val usage = "usage: java -jar jsaf.jar (" + ShellParameters.commands.mkString(" | ") + ") [options] (-js FILE|DIR | -dir APP)"

  /** The start: parses the command line, runs the analysis, and exits with its code. */
  def main(args: Array[String]): Unit = System.exit(run(args))

  /** What main does, up to the exit code: 1 for a wrong command line or a UserError. */
  def run(args: Array[String]): Int = {
    params = new ShellParameters
    try params.set(args) catch {
      case e: UserError => println(e.getMessage); println(usage); return 1
    }
    resetClock()
    Config.reset()
    kr.ac.vallavo.jsaf.widl.WIDLTypeMap.setLibraries(Nil)
    kr.ac.vallavo.jsaf.ts.TSTypeMap.setLibraries(Nil)
    try SamsungDTVMain.analyze catch {
      case e: UserError => println(e.getMessage); 1
    }
  }

  def toOption(s: String): JOption[String] = if (s == null) JOption.none[String]() else JOption.some(s)

  /** The errors in source order, each once. */
  def flattenErrors(errors: java.util.Collection[_ <: StaticError]): JList[StaticError] =
    Lists.toJavaList(errors.asScala.toList.distinctBy(_.getMessage).sortBy(e =>
      (e.span.getFileName, e.span.begin.line, e.span.begin.column)))

  /** Prints each error; writes them to the file too when outOpt holds a name. */
  def reportErrors(fileName: String, errors: JList[StaticError], outOpt: JOption[String]): Unit = {
    val msgs = errors.asScala.map(_.getMessage)
    msgs.foreach(System.out.println)
    if (outOpt.isSome) java.nio.file.Files.write(java.nio.file.Paths.get(outOpt.unwrap), msgs.asJava)
  }

  /** (IR with every variable Id resolved to name@depth, or none for a `with`; all errors; the AST as given). */
  def ASTtoIR(fileName: String, program: Program, errors: JList[StaticError], opt1: JOption[JList[StaticError]],
              opt2: JOption[JList[StaticError]]): Triple[JOption[Program], JList[StaticError], Program] = {
    val errs = new java.util.ArrayList[StaticError](errors)
    Seq(opt1, opt2).foreach(o => if (o.isSome) errs.addAll(o.unwrap))
    // -jquery: the bundled jQuery model, when the program lacks it
    val ast = if (Config.jqueryMode) new kr.ac.vallavo.jsaf.dtv.APIModeling().addJqueryStub(program) else program
    val r = new Resolver
    val ir = r.walk(ast).asInstanceOf[Program]
    errs.addAll(r.errs)
    if (!r.errs.isEmpty) reportErrors(fileName, flattenErrors(r.errs), JOption.none[String]())
    Triple(if (r.errs.isEmpty) JOption.some(ir) else JOption.none[Program](), errs, ast)
  }

  /** Scopes innermost first; a name's depth is the number of function scopes up to its declaring one. */
  private class Resolver extends Walker {
    val errs = new java.util.ArrayList[StaticError]
    var scopes: List[Set[String]] = Nil
    def res(id: Id): Id = {
      val i = scopes.indexWhere(_(id.text))
      id.copy(uniqueName = Some(id.text + "@" + (if (i < 0) 0 else scopes.size - i)))
    }
    def fun(f: Functional, own: Boolean): Functional = {
      val out = res(f.name)
      scopes ::= (f.params ++ f.vds.map(_.name) ++ f.fds.map(_.ftn.name) ++ (if (own) List(f.name) else Nil))
        .map(_.text).toSet + "arguments"
      try Functional(f.info, walk(f.fds).asInstanceOf[List[FunDecl]], walk(f.vds).asInstanceOf[List[VarDecl]],
        walk(f.stmts).asInstanceOf[SourceElements], if (own) res(f.name) else out, f.params.map(res))
      finally scopes = scopes.tail
    }
    override def walk(n: Any): Any = n match {
      case FunDecl(i, f) => FunDecl(i, fun(f, false))
      case FunExpr(i, f) => FunExpr(i, fun(f, f.name.text.nonEmpty))
      case f: Functional => fun(f, false).copy(name = f.name)
      case VarRef(i, id) => VarRef(i, res(id))
      case VarDecl(i, id, e) => VarDecl(i, res(id), walk(e).asInstanceOf[Option[Expr]])
      case Catch(i, id, b) =>
        val s = scopes
        scopes = s.headOption.map(h => (h + id.text) :: s.tail).getOrElse(Nil)
        try Catch(i, res(id), walk(b).asInstanceOf[List[Stmt]]) finally scopes = s
      case w: With => errs.add(new StaticError("with statement is not supported", w.info.span)); super.walk(n)
      case _ => super.walk(n)
    }
  }
}
