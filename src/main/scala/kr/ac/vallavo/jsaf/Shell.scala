package kr.ac.vallavo.jsaf

import edu.rice.cs.plt.tuple.{Option => JOption}
import java.util.{List => JList}
import kr.ac.vallavo.jsaf.analysis.typing.Config
import kr.ac.vallavo.jsaf.exceptions.{StaticError, UserError}
import kr.ac.vallavo.jsaf.shell.SamsungDTVMain
import kr.ac.vallavo.jsaf.scala_src.useful.Lists
import scala.jdk.CollectionConverters._

object Shell {
  var params: ShellParameters = new ShellParameters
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
}
