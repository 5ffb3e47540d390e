package kr.ac.vallavo.jsaf.dtv

import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.scala_src.nodes.Walker

/** The AFW 2.0 framework object sf, and framework calls rewritten into calls of the scenes' handlers. */
class DTVRewriter(dtv: DTV) {
  private val keys = "LEFT:4,RIGHT:5,UP:29460,DOWN:29461,ENTER:29443,RETURN:88,EXIT:45,RED:108,GREEN:20,YELLOW:21," +
    "BLUE:22,PLAY:71,PAUSE:74,STOP:70,FF:72,REW:69,INFO:31,TOOLS:75,VOL_UP:7,VOL_DOWN:11,MUTE:27," +
    "N0:17,N1:101,N2:98,N3:6,N4:8,N5:9,N6:10,N7:12,N8:13,N9:14"
  private val handler = Map("show" -> "handleShow", "hide" -> "handleHide", "focus" -> "handleFocus")

  /** sf before the program; after it, one instance per scene (with empty handlers it lacks) and the call of onStart. */
  def addGlobal(program: Program): Program = DTV.wrap(
    List(DTV.parse("var sf = {key: {" + keys + "}, scene: {__i: {}, show: function(n, d) { return d; }, " +
      "hide: function(n) {}, focus: function(n) {}, get: function(n) { return sf.scene.__i[n]; }}};")),
    program,
    List(DTV.parse(dtv.getSceneNames.map { x => val s = DTV.instance(x)
      s + " = new Scene" + x + "();\n" + handler.values.map(m => s"if (!$s.$m) $s.$m = function() {};\n").mkString
    }.mkString +
      "if (typeof onStart == \"function\") onStart();")))

  /** sf.scene.show('X', d) becomes sf.scene.__i.X.handleShow(sf.scene.show('X', d)); so for hide and focus. */
  def doit(program: Program): Program = new Walker {
    override def walk(node: Any): Any = super.walk(node) match {
      case c @ FunApp(i, Dot(_, Dot(_, VarRef(_, Id(_, "sf", _, _)), Id(_, "scene", _, _)), Id(_, m, _, _)),
          StringLiteral(_, _, x) :: _) if handler.contains(m) && dtv.getSceneNames.contains(x) =>
        val path = ("sf scene __i " + x + " " + handler(m)).split(' ')
        val fun = path.tail.foldLeft[Expr](VarRef(i, Id(i, path.head, None, false)))((e, n) => Dot(i, e, Id(i, n, None, false)))
        FunApp(i, fun, List(c))
      case n => n
    }
  }.walk(program).asInstanceOf[Program]

  def addKeyDownHandler(program: Program): Program =
    DTV.append(program, dtv.getSceneNames.map(DTV.call(_, "handleKeyDown", DTV.anyKey)).mkString)
}
