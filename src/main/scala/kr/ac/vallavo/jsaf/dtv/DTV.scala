package kr.ac.vallavo.jsaf.dtv

import kr.ac.vallavo.jsaf.compiler.Parser
import kr.ac.vallavo.jsaf.exceptions.UserError
import kr.ac.vallavo.jsaf.nodes._

/** The scenes of an AFW 2.0 app. Scene X is the constructor SceneX; its instance is sf.scene.__i.X. */
class DTV {
  private var scenes: List[String] = Nil
  def setSceneNames(names: List[String]): Unit = scenes = names
  def getSceneNames: List[String] = scenes
}

object DTV {
  /** Model code counts as built-in code. */
  val modelFile = "__builtin__.js"
  def parse(code: String, file: String = modelFile): Program = {
    val r = Parser.scriptToAST(code, file, 1)
    if (!r.second.isEmpty) throw new UserError("Cannot parse the model code (are the scene names identifiers?): " + r.second)
    r.first
  }
  /** p with the programs pre before it and post after it, keeping p's info. */
  def wrap(pre: List[Program], p: Program, post: List[Program]): Program = Parser.join(pre ++ (p :: post)).copy(info = p.info)
  def append(p: Program, code: String): Program = wrap(Nil, p, List(parse(code)))
  def instance(x: String): String = "sf.scene.__i." + x
  /** A call of scene x's method m when the scene has it. */
  def call(x: String, m: String, arg: String = ""): String = { val s = instance(x); s"if ($s.$m) $s.$m($arg);\n" }
  /** An unknown key code. */
  val anyKey = "Math.random()"
}
