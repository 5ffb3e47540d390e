package kr.ac.vallavo.jsaf

object ProjectProperties {
  /** The install folder: env JSAF_HOME, else the current directory. */
  def BASEDIR: String = Option(System.getenv("JSAF_HOME")).getOrElse(new java.io.File(".").getAbsoluteFile.getParent)
}
