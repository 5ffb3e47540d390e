package kr.ac.vallavo.jsaf.compiler

import kr.ac.vallavo.jsaf.ShellParameters
import kr.ac.vallavo.jsaf.analysis.typing.Config

/** The global names the analysis models in the current modes. */
class Predefined(params: ShellParameters) {
  val all: List[String] = List("window", "self", "undefined", "NaN", "Infinity", "Object", "Function", "Array",
    "String", "Number", "Boolean", "Math", "JSON", "Error", "TypeError", "ReferenceError", "RangeError",
    "SyntaxError", "EvalError", "URIError", "RegExp", "Date", "parseInt", "parseFloat", "isNaN", "isFinite",
    "encodeURIComponent", "decodeURIComponent", "encodeURI", "decodeURI", "escape", "unescape", "console", "alert",
    "setTimeout", "setInterval", "clearTimeout", "clearInterval", "addEventListener", "removeEventListener",
    "navigator", "location", "localStorage") ++
    (if (Config.testMode) List("__TOP", "__NUM", "__STR", "__BOOL") else Nil) ++
    (if (Config.domMode) List("document") else Nil) ++ (if (Config.tizenMode) List("tizen", "webapis") else Nil)
}
