/*
 * Holds one run's settings parsed from the command line. set checks that the first argument is one
 * of the companion's commands, then walks the rest left to right, switching flags on or reading
 * the next argument through arg or num, and last calls readConfig to add snapshot and Tizen API
 * entries from config.json. Fields start at their declared defaults and set only overwrites or
 * appends to them, which is why Shell.run makes a new instance before each parse.
 */
package kr.ac.vallavo.jsaf

import java.io.File
import java.util.{ArrayList => JArrayList, HashMap => JHashMap, List => JList}
import kr.ac.vallavo.jsaf.exceptions.UserError
import kr.ac.vallavo.jsaf.useful.Pair

object ShellParameters {
  val CMD_SAMSUNG = "ss-analysis"
  val CMD_SAMSUNG_WCV = "ss-analysis-wcv"
  val CMD_BUG_DETECTOR = "bug-detector"
  val CMD_HTML = "html"
  val CMD_PREANALYZE = "preanalyze"
  /**
   * This is the order shown in Shell's usage text; set rejects any first argument not in this
   * list.
   */
  val commands = List(CMD_SAMSUNG, CMD_SAMSUNG_WCV, CMD_BUG_DETECTOR, CMD_HTML, CMD_PREANALYZE)
}

class ShellParameters {
  var command: String = null
  /**
   * Every -js option appends here, so repeated -js options add up; a directory adds its .js files
   * sorted by path.
   */
  var opt_JS: JList[String] = new JArrayList[String]()
  /**
   * Set only when -js names a directory; with several directories the last one wins.
   */
  var opt_JS_base: String = ""
  var opt_Dir: String = null
  var opt_PreJS: String = null
  var opt_PostJS: String = null
  var opt_Loud, opt_LocClone, opt_codingGuide, opt_Test, opt_Library = false
  var opt_ContextInsensitive, opt_ContextLoop, opt_ContextCallsiteSet, opt_Context1Object, opt_ContextTAJS = false
  var opt_Context1Callsite, opt_Context2Callsite, opt_Context3Callsite, opt_Context4Callsite, opt_Context5Callsite = false
  var opt_Context1CallsiteAndObject, opt_Context2CallsiteAndObject, opt_Context3CallsiteAndObject,
    opt_Context4CallsiteAndObject, opt_Context5CallsiteAndObject = false
  var opt_Context1CallsiteAndIdentity, opt_Context2CallsiteAndIdentity, opt_Context3CallsiteAndIdentity,
    opt_Context4CallsiteAndIdentity, opt_Context5CallsiteAndIdentity = false
  var opt_Context1CallsiteOrObject, opt_ContextIdentity, opt_PreContextSensitive = false
  /**
   * Both counts start at 1 and take any integer num parses, zero or negative included.
   */
  var opt_unrollingCount = 1
  var opt_forinunrollingCount = 1
  var opt_Unsound, opt_noStop, opt_jQuery, opt_Domprop, opt_disEvent, opt_loop, opt_Tizen = false
  var opt_TizenApiVersion: String = null
  var opt_TizenPrivilege: String = null
  var opt_WIDLDB: JList[String] = new JArrayList[String]()
  var opt_TSDB: JList[String] = new JArrayList[String]()
  var opt_useDump = false
  var opt_dumpFileName: String = null
  var opt_compatibleCheck: String = null
  var opt_Compare, opt_MemDump, opt_Visual, opt_StatDump, opt_CheckResult, opt_FunctionCoverage, opt_APICount = false
  var opt_OutFileName: String = null
  /**
   * Zero turns each limit off, since Shell.checkTimeout and checkSpaceout act only on values above
   * 0.
   */
  var opt_Timeout = 0
  var opt_MaxLocCount = 0
  var opt_DDGFileName: String = null
  var opt_DDG0FileName: String = null
  var opt_FGFileName: String = null
  var opt_Exclude: JList[String] = new JArrayList[String]()
  /** Snapshot name -> JSED dump path, from config.json. */
  var opt_SnapshotList: JHashMap[String, String] = new JHashMap[String, String]()
  /** Tizen API path -> (version, privilege), from config.json. */
  var opt_TizenApisDB: JHashMap[String, Pair[String, String]] = new JHashMap[String, Pair[String, String]]()

  /** Fills the fields from the command line; a wrong command line is a UserError. */
  def set(args: Array[String]): Unit = {
    // An empty command line gives this message with an empty command name.
    if (args.isEmpty || !ShellParameters.commands.contains(args(0))) throw new UserError("Unknown command: " + args.headOption.getOrElse(""))
    command = args(0)
    var i = 1
    // Moves i onto the option's value, and the loop's own step then moves past it. For html -dir
    // app: i is 1 at -dir, arg makes it 2 and returns app, the step makes it 3 and the loop ends.
    // When the option is the last argument, i reaches args.length and the error names args(i - 1),
    // the option itself.
    def arg(): String = {
      i += 1
      if (i >= args.length) throw new UserError("Option " + args(i - 1) + " needs a value.")
      args(i)
    }
    // toIntOption turns anything that is not a plain Int, such as 10s or a value beyond Int range,
    // into a UserError.
    def num(): Int = { val s = arg(); s.toIntOption.getOrElse(throw new UserError("Not a number: " + s)) }
    // A Regex used as a pattern must match the whole argument, so -context-2-callsite-and-object
    // fails CallsiteN and reaches AndObjectN; digits outside 1 to 5 fall through to Unknown
    // option.
    val CallsiteN = "-context-([1-5])-callsite".r
    val AndObjectN = "-context-([1-5])-callsite-and-object".r
    val AndIdentityN = "-context-([1-5])-callsite-and-identity".r
    while (i < args.length) {
      args(i) match {
        case "-js" =>
          val f = new File(arg())
          // Only the directory's direct children are taken; a null listFiles result adds nothing.
          if (f.isDirectory) {
            opt_JS_base = f.getPath
            Option(f.listFiles).getOrElse(Array()).filter(x => x.isFile && x.getName.endsWith(".js"))
              .map(_.getPath).sorted.foreach(opt_JS.add)
          } else opt_JS.add(f.getPath)
        case "-dir" => opt_Dir = arg()
        case "-prejs" => opt_PreJS = arg()
        case "-postjs" => opt_PostJS = arg()
        case "-loud" => opt_Loud = true
        case "-locclone" => opt_LocClone = true
        case "-coding-guide" => opt_codingGuide = true
        case "-test" => opt_Test = true
        case "-library" => opt_Library = true
        case "-context-insensitive" => opt_ContextInsensitive = true
        case "-context-loop" => opt_ContextLoop = true
        // The inner match only ever sees 1 to 5, so its last case stands for 5; the two matches
        // below work the same way.
        case CallsiteN(n) => n match {
          case "1" => opt_Context1Callsite = true; case "2" => opt_Context2Callsite = true
          case "3" => opt_Context3Callsite = true; case "4" => opt_Context4Callsite = true
          case _ => opt_Context5Callsite = true
        }
        case AndObjectN(n) => n match {
          case "1" => opt_Context1CallsiteAndObject = true; case "2" => opt_Context2CallsiteAndObject = true
          case "3" => opt_Context3CallsiteAndObject = true; case "4" => opt_Context4CallsiteAndObject = true
          case _ => opt_Context5CallsiteAndObject = true
        }
        case AndIdentityN(n) => n match {
          case "1" => opt_Context1CallsiteAndIdentity = true; case "2" => opt_Context2CallsiteAndIdentity = true
          case "3" => opt_Context3CallsiteAndIdentity = true; case "4" => opt_Context4CallsiteAndIdentity = true
          case _ => opt_Context5CallsiteAndIdentity = true
        }
        case "-context-callsite-set" => opt_ContextCallsiteSet = true
        case "-context-1-object" => opt_Context1Object = true
        case "-context-tajs" => opt_ContextTAJS = true
        case "-context-1-callsite-or-object" => opt_Context1CallsiteOrObject = true
        case "-context-identity" => opt_ContextIdentity = true
        case "-pre-context-sensitive" => opt_PreContextSensitive = true
        case "-unrolling" => opt_unrollingCount = num()
        case "-forin-unrolling" => opt_forinunrollingCount = num()
        case "-unsound" => opt_Unsound = true
        case "-nostop" => opt_noStop = true
        case "-jquery" => opt_jQuery = true
        case "-domprop" => opt_Domprop = true
        case "-disable-event" => opt_disEvent = true
        case "-loop" => opt_loop = true
        case "-tizen" => opt_Tizen = true
        case "-tizen-api-version" => opt_TizenApiVersion = arg()
        case "-tizen-privilege" => opt_TizenPrivilege = arg()
        case "-widldb" => opt_WIDLDB.add(arg())
        case "-tsdb" => opt_TSDB.add(arg())
        // Both sets the flag and consumes the next argument as the dump file name.
        case "-use-dump" => opt_useDump = true; opt_dumpFileName = arg()
        case "-browser-compatible" => opt_compatibleCheck = arg()
        case "-compare" => opt_Compare = true
        case "-memdump" => opt_MemDump = true
        case "-visual" => opt_Visual = true
        case "-out" => opt_OutFileName = arg()
        case "-statdump" => opt_StatDump = true
        case "-check-result" => opt_CheckResult = true
        case "-fcov" => opt_FunctionCoverage = true
        case "-timeout" => opt_Timeout = num()
        case "-max-loc-count" => opt_MaxLocCount = num()
        case "-ddg" => opt_DDGFileName = arg()
        case "-ddg0" => opt_DDG0FileName = arg()
        case "-fg" => opt_FGFileName = arg()
        case "-api-count" => opt_APICount = true
        case "-exclude" => opt_Exclude.add(arg())
        // Parsing stops at the first unknown option, and readConfig is not reached.
        case o => throw new UserError("Unknown option: " + o)
      }
      i += 1
    }
    // Runs only after every option parsed, so the config maps are filled only on a successful
    // parse.
    readConfig()
  }

  /** Snapshots and Tizen APIs from BASEDIR/config.json, when it exists. */
  def readConfig(): Unit = {
    val f = new File(ProjectProperties.BASEDIR, "config.json")
    // A missing config file is not an error; both maps stay as they are.
    if (!f.exists) return
    // Malformed JSON makes org.json throw JSONException, which is not a UserError.
    val json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath), "UTF-8"))
    val snaps = json.optJSONObject("snapshots")
    // Each snapshot value must be a string, or getString throws; a key already present is
    // replaced.
    if (snaps != null) snaps.keySet.forEach(k => opt_SnapshotList.put(k, snaps.getString(k)))
    val apis = json.optJSONObject("tizenApis")
    if (apis != null) apis.keySet.forEach { k =>
      val o = apis.getJSONObject(k)
      // Each entry must be a JSON object; a missing version becomes 1.0 and a missing privilege
      // becomes public.
      opt_TizenApisDB.put(k, Pair(o.optString("version", "1.0"), o.optString("privilege", "public")))
    }
  }
}
