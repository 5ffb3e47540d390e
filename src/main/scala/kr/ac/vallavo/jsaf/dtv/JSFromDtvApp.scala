/*
 * Reads an app's app.json and lists its scenes and its source files.
 */
package kr.ac.vallavo.jsaf.dtv

import java.io.File
import java.nio.file.Files
import org.json.JSONObject

/** An AFW 2.0 app; its app.json reads {"files": ["app/init.js"], "scenes": ["Main", "Detail"]}. */
class JSFromDtvApp(dir: String) {
  private val json = new JSONObject(new String(Files.readAllBytes(new File(dir, "app.json").toPath), "UTF-8"))
  private def strings(key: String): List[String] =
    // A missing or non-array key gives Nil.
    Option(json.optJSONArray(key)).map(a => (0 until a.length).map(a.getString).toList).getOrElse(Nil)
  def getScenes: List[String] = strings("scenes")
  /**
   * Scene files follow the listed ones, e.g. scene Main adds app/scenes/Main.js.
   */
  def getFileNames: List[String] = strings("files") ++ getScenes.map("app/scenes/" + _ + ".js")
}
