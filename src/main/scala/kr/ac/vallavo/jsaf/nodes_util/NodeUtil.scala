package kr.ac.vallavo.jsaf.nodes_util

import java.io.File
import kr.ac.vallavo.jsaf.Shell

object NodeUtil {
  /** The file name of the program's span. */
  def getFileName(ir: kr.ac.vallavo.jsaf.nodes.Program): String = ir.info.span.getFileName
  /** path relative to the folder base; path itself when base is empty or not above it. */
  def getRelativeJsPath(base: String, path: String): String = {
    if (base == null || base.isEmpty) return path
    val b = new File(base).getAbsoluteFile.toPath.normalize
    val p = new File(path).getAbsoluteFile.toPath.normalize
    if (p.startsWith(b)) b.relativize(p).toString.replace(File.separatorChar, '/') else path
  }
  private def baseName(name: String) = name.replace('\\', '/').split('/').last
  /** jQuery library files, such as jquery.js, jquery-1.8.2.min.js. */
  def isjQueryLibraryModel(name: String): Boolean =
    baseName(name).toLowerCase.matches("jquery([-.]?\\d[\\w.]*)?(\\.min)?\\.js")
  /** The Samsung TV Common/API script files, whose objects the analysis models. */
  def isJSLibraryModel(name: String): Boolean = {
    val n = name.replace('\\', '/')
    n.contains("Common/API/") && n.endsWith(".js")
  }
  /** Files named by -exclude (by path or by file name). */
  def isExcludedJsFiles(name: String): Boolean = {
    val ex = Shell.params.opt_Exclude
    ex.contains(name) || ex.contains(baseName(name))
  }
}
