package kr.ac.vallavo.jsaf.nodes_util

import java.io.{FileOutputStream, ObjectOutputStream}
import kr.ac.vallavo.jsaf.nodes.Program

object ASTIO {
  /** Writes the program with Java serialization; throws IOException on failure. */
  def writeJavaAst(program: Program, fileName: String): Unit = {
    val out = new ObjectOutputStream(new FileOutputStream(fileName))
    try out.writeObject(program) finally out.close()
  }
}
