/*
 * Drives a whole analysis run of a JavaScript web application from the command-line parameters
 * held in Shell.params. analyze checks the options and writes them into Config, then parses either
 * the listed JS files or a web-app directory, lowers the AST to IR, builds a CFG and sets up an
 * initial heap, optionally merged with a dumped snapshot and the HTML DOM. It then runs typing,
 * the bug detector and any optional reports. For directories whose HTML page loads a particular
 * loader script, dtvSimulator first pre-analyzes the app to build a scene graph and returns a
 * rewritten program, which analyze then handles like any other. State is shared through object
 * fields: sourceCode is filled by whichever parsing path ran, and analysisResult is replaced by
 * the bug detector's result.
 */
package kr.ac.vallavo.jsaf.shell

import java.io.{File, IOException}

import edu.rice.cs.plt.tuple.{Option => JOption}
import kr.ac.vallavo.jsaf.analysis.cfg.{CFGBuilder, DotWriter}
import kr.ac.vallavo.jsaf.analysis.typing.domain.AbsString
import kr.ac.vallavo.jsaf.analysis.typing.models.{DOMBuilder, ModelManager}
import kr.ac.vallavo.jsaf.analysis.typing._
import kr.ac.vallavo.jsaf.bug_detector._
import kr.ac.vallavo.jsaf.compiler.{Parser, Predefined}
import kr.ac.vallavo.jsaf.Shell
import kr.ac.vallavo.jsaf.analysis.visualization.Visualization
import kr.ac.vallavo.jsaf.exceptions.UserError
import kr.ac.vallavo.jsaf.instrument.DumpedHeapReader
import kr.ac.vallavo.jsaf.nodes._
import kr.ac.vallavo.jsaf.nodes_util.{NodeFactory => NF, JSAstToConcrete}
import kr.ac.vallavo.jsaf.tests.SemanticsTest
import kr.ac.vallavo.jsaf.useful.{MemoryMeasurer, Useful}
import kr.ac.vallavo.jsaf.nodes_util.NodeRelation
import kr.ac.vallavo.jsaf.nodes_util.NodeUtil
import xml.NodeSeq
import scala.collection.mutable.{Set => MSet}
import kr.ac.vallavo.jsaf.ShellParameters
import kr.ac.vallavo.jsaf.nodes_util.JSFromHTML
import kr.ac.vallavo.jsaf.scala_src.nodes._
import kr.ac.vallavo.jsaf.scala_src.useful.Lists
import kr.ac.vallavo.jsaf.nodes_util.Span
import kr.ac.vallavo.jsaf.nodes_util.SourceLocRats
import kr.ac.vallavo.jsaf.dtv._
import kr.ac.vallavo.jsaf.useful.Pair
import java.util.{List => JList}
import kr.ac.vallavo.jsaf.useful.Triple

object SamsungDTVMain {

  /**
   * Starts as null. analyze resets it to a fresh AnalysisResult with an initialized bug list and
   * later swaps in the bug detector's result, so getAnalysisResult returns null until analyze has
   * run.
   */
  private var analysisResult: AnalysisResult = null
  def getAnalysisResult = analysisResult

  // results from external analyses to be combined and reported
  private var foundBugs: List[(Span, BugKind, List[Any])] = List()

  /**
   * Integer division truncates: 150 seconds gives 2, and anything under 60 gives 0.
   */
  def sec2min(sec: Int) = sec/60

  /**
   * Each triple holds a script's path (read through getA), a starting line number and the script
   * text. File mode stores 1 as the start line and the whole file, with a newline after every
   * line.
   */
  private var sourceCode: JList[Triple[String, Integer, String]] = null
  /**
   * Lists the file paths of sourceCode in order. sourceCode is set by analyze and dtvSimulator.
   */
  def getSourceFileList: JList[String] = {
    // Folding with append keeps the paths in the same order as in sourceCode.
    val jsList: List[String] = Lists.toList(sourceCode).foldLeft(List[String]())((list, filePath) => {
      list:+filePath.getA
    })
    Lists.toJavaList(jsList)
  }

  /**
   * Used to make sure directory names end with a separator before file names are appended to them.
   */
  val SEP = File.separator

  // Dump the AST to .dump file and JavaScript code to .js file.
  def dumpAST(program: Program, name: String) {
    // The .dump file is written first. If writing it or the .js file throws IOException, only the
    // message below is printed and nothing is rethrown.
    try {
      kr.ac.vallavo.jsaf.nodes_util.ASTIO.writeJavaAst(program, name + ".dump")
      println("Dumped parse tree to " + name + ".dump.")
      // The .js text is regenerated from the AST, so it reflects any rewriting already applied to
      // program.
      val astcode = JSAstToConcrete.doit(program)
      val tmppair = Useful.filenameToBufferedWriter(name + ".js")
      val fw = tmppair.first
      val writer = tmppair.second
      writer.write(astcode)
      println("Dumped js code to " + name + ".js.")
      writer.close()
      fw.close()
    } catch { case _:IOException =>
      println("Failed to dump parse tree.")
    }
  }

  /**
   * Both option paths are parsed on every call. Only the statements of the pre and post files are
   * kept: their function and variable declaration lists are dropped, while the program's own
   * declarations stay. With pre statements [a], program statements [b, c] and post statements [d],
   * the body becomes [a, b, c, d]. The destructuring vals throw MatchError if a parse result is
   * not an SProgram with an STopLevel.
   */
  def addPrePostJS(program: Program): Program = {
    val pre_js = Parser.fileToAST(Shell.params.opt_PreJS)
    val post_js = Parser.fileToAST(Shell.params.opt_PostJS)
    val SProgram(info, STopLevel(fds1,vds1,stmts1)) = program
    val SProgram(_, STopLevel(_,_,pre)) = pre_js
    val SProgram(_, STopLevel(_,_,post)) = post_js
    SProgram(info, STopLevel(fds1,vds1,pre++stmts1++post))
  }

  /**
   * Returns the rewritten program and the document of index.html. The document is null when IR
   * translation fails. The whole result is null when pre-typing times out, which is why analyze
   * checks Shell.getIsTimeout before reading it.
   */
  def dtvSimulator(quiet:Boolean, _fileName:String): Pair[Program, org.w3c.dom.Node] = {
    // Parsing
    val start = System.nanoTime()
    // Appending the separator makes "index.html" below land inside the directory; "app" becomes
    // "app/" where the separator is a slash.
    val fileName = if(_fileName.endsWith(SEP)) _fileName else _fileName + SEP
    val jsdtv = new JSFromDtvApp(fileName)
    val dtv = new kr.ac.vallavo.jsaf.dtv.DTV
    // The scene names found by JSFromDtvApp go into the DTV model that DTVRewriter and
    // SceneGraphBuilder both receive, so they must be set before those are created.
    dtv.setSceneNames(jsdtv.getScenes)

    val jshtml = new JSFromHTML(fileName + "index.html")
    // Only the script files listed by JSFromDtvApp are parsed from the page.
    val parseResult = jshtml.parseScriptsFromWebApp(Lists.toJavaList(jsdtv.getFileNames))
    var program = parseResult.first
    // Overwrites the shared sourceCode, so later source listings and coding-guide checks see this
    // app's scripts.
    sourceCode = jshtml.getJsSourceContents

    val apiModeler = new kr.ac.vallavo.jsaf.dtv.APIModeling
    val dtvRewriter = new DTVRewriter(dtv)

    // addGlobal runs before doit, and both use the same DTV instance.
    program = dtvRewriter.addGlobal(program)
    program = dtvRewriter.doit(program)

    // modeling
    val program0 = program
    // program0, captured just before this step, is the DTV-rewritten program without the jQuery
    // stub, the key-down handler or the pre/post JS. The scene injection at the end is applied to
    // that copy, so analyze can add the pre/post JS to it exactly once.
    program = apiModeler.addJqueryStub(program)
    program = dtvRewriter.addKeyDownHandler(program)

    // Translate into IR
    program = addPrePostJS(program)
    // ASTtoIR returns a triple: the optional IR (first), the error list (second) and the AST the
    // IR was made from (third). It is called here with an empty parse-error list.
    var irErrors = Shell.ASTtoIR(fileName, program, Lists.toJavaList(List()),
      JOption.none[java.util.List[kr.ac.vallavo.jsaf.exceptions.StaticError]](),
      JOption.none[java.util.List[kr.ac.vallavo.jsaf.exceptions.StaticError]]())
    val irOpt = irErrors.first
    val ast_n = irErrors.third
    // Times are measured from start, which was taken before parsing, so each printed figure is
    // cumulative; the CFG-building figure also covers parsing and IR translation.
    val irTranslationTime = (System.nanoTime() - start) / 1000000000.0

    if (!quiet) {
      // Print running time for front end.
      printf("# Time for IR translation(s): %.2f\n", irTranslationTime)
    }

    // If any parse error was found, return early.
    if (irOpt.isNone) return new Pair(program, null)
    // Reached only when IR translation produced a program.
    val ir = irOpt.unwrap

    // Building CFG.
    val builder = new CFGBuilder(ir)
    val cfg = builder.build
    // Records the relation between the AST, IR and CFG nodes for later lookups.
    NodeRelation.set(ast_n, ir, cfg, quiet)

    val cfgBuildingTime = (System.nanoTime() - start) / 1000000000.0
    if (!quiet) {
      // Print running time for CFG building.
      printf("# Time for CFG building(s): %.2f\n", cfgBuildingTime)
      printf("# Time for front end(s): %.2f\n", cfgBuildingTime)
    }

    // Report any errors found during builder.build.
    val errors = builder.getErrors
    // CFG-building errors are reported but do not stop the simulation.
    if (!errors.isEmpty)
      Shell.reportErrors(NodeUtil.getFileName(ir), Shell.flattenErrors(errors), JOption.none[String]())

    if (!quiet) {
      println("\n* Analyze *")
      printf("# Initial peak memory(mb): %.2f\n", MemoryMeasurer.peakMemory)
    }

    println("build event scenarios...")

    //-------------------------------------------------------------------------
    // PreTyping
    //-------------------------------------------------------------------------
    val init = new InitHeap(cfg)
    // Order matters here: the built-in heap is initialized first, then the DOM of index.html is
    // modeled on it with the flag false, and only after both are reachable nodes computed and
    // predefined names checked.
    init.initialize
    new DOMBuilder(cfg, init, jshtml.getDocument).initialize(false)
    cfg.computeReachableNodes
    init.checkPredefined

    val preTyping = new PreTyping(cfg, quiet, false)
    // A pre-analysis over the initialized heap. Its call graph, rather than a full typing result,
    // drives the scene graph construction below.
    preTyping.analyze(init)
    // On timeout this returns null instead of a Pair, and analyze detects the case through
    // Shell.getIsTimeout.
    if(Shell.getIsTimeout()) return null

    preTyping.getMergedState
    val kig = new KeyInfoGatherer(ast_n)

    // Build Scene Graph
    val sg = new SceneGraphBuilder(cfg, dtv)
    // Scenes are connected by combining the pre-analysis call graph with the scene-to-CFG-node map
    // gathered from the AST.
    sg.drawSG(preTyping.computeCallGraph, kig.scene2cfgnode)

    // Scene status injection to source code
    val ssb = new SceneScenarioBuilder(sg.getSceneGraph, sg.getStartScenes)
    // The scene graph and its start scenes are injected into program0, not into the stubbed
    // program that pre-typing used.
    program = ssb.doit(program0)

    new Pair(program, jshtml.getDocument)
  }

  /**
   * Returns -2 when IR translation fails and 0 otherwise. User errors are thrown as UserError: bad
   * option combinations, a missing HTML entry page, an unmatched snapshot name or a pre-analysis
   * timeout. Timeouts and out-of-memory found after the main analysis are recorded in
   * analysisResult and printed, not thrown.
   */
  def analyze: Int = {
    var term_info = List[String]()
    val return_code = 0
    val quiet = !Shell.params.opt_Loud

    // Addresses, the previous run's bugs and the previous result are reset, so consecutive calls
    // do not share analysis state.
    AddressManager.reset

    val analyzeStartTime = System.nanoTime
    var CoveredFunctionCount:String = ""
    foundBugs = List()
    analysisResult = new AnalysisResult()
    analysisResult.initBugInfoList()

    //-------------------------------------------------------------------------
    // Handling options
    //-------------------------------------------------------------------------
    var locclone: Boolean = Shell.params.opt_LocClone
    // Exactly one of the -js file list or -dir must be given.
    if (Shell.params.opt_JS.size() == 0 && Shell.params.opt_Dir == null)
      throw new UserError("The ss-analysis command needs a file or a directory to check.")
    if (Shell.params.opt_JS.size() > 0 && Shell.params.opt_Dir != null)
      throw new UserError("The ss-analysis command should not take both -js and -dir options.")
    // The validator command is folded into the plain Samsung command after its notice is printed.
    if (Shell.params.command == ShellParameters.CMD_SAMSUNG_WCV) {
      println("Widget Validator enabled.")
      Shell.params.command = ShellParameters.CMD_SAMSUNG
    }
    if (Shell.params.opt_codingGuide) {
      Config.setCodingGuide
      println("Coding guide checks are enabled.")
    }
    if (Shell.params.opt_Test) {
      Config.setTestMode(Shell.params.opt_Test)
      println("Test mode enabled.")
    }
    if (Shell.params.opt_Library) {
      Config.setLibMode(Shell.params.opt_Library)
      println("Library mode enabled.")
    }

    // Set context sensitivity mode. If configuration says to use some, honor it unless overridden with CLI option.
    var context = Config.contextSensitivityMode
    // The bug-detector command defaults to one-callsite-and-object, but any explicit context flag
    // below still overrides it. Because the chain is else-if, the first flag set in this order
    // wins, and context-insensitive comes first.
    if (Shell.params.command == ShellParameters.CMD_BUG_DETECTOR) {
      context = Config.Context_OneCallsiteAndObject
    }
    // Choosing loop sensitivity also turns on loop-sensitive mode in Config.
    if (Shell.params.opt_ContextInsensitive) context = Config.Context_Insensitive 
    else if (Shell.params.opt_ContextLoop) {
      Config.setLoopSensitiveMode(true)
      context = Config.Context_Loop
    } else if (Shell.params.opt_Context1Callsite) context = Config.Context_OneCallsite
    else if (Shell.params.opt_Context2Callsite) context = Config.Context_KCallsite
    else if (Shell.params.opt_Context3Callsite) context = Config.Context_KCallsite
    else if (Shell.params.opt_Context4Callsite) context = Config.Context_KCallsite
    else if (Shell.params.opt_Context5Callsite) context = Config.Context_KCallsite
    else if (Shell.params.opt_ContextCallsiteSet) context = Config.Context_CallsiteSet
    else if (Shell.params.opt_Context1Object) context = Config.Context_OneObject
    else if (Shell.params.opt_ContextTAJS) context = Config.Context_OneObjectTAJS
    else if (Shell.params.opt_Context1CallsiteAndObject) context = Config.Context_OneCallsiteAndObject
    else if (Shell.params.opt_Context2CallsiteAndObject) context = Config.Context_KCallsiteAndObject
    else if (Shell.params.opt_Context3CallsiteAndObject) context = Config.Context_KCallsiteAndObject
    else if (Shell.params.opt_Context4CallsiteAndObject) context = Config.Context_KCallsiteAndObject
    else if (Shell.params.opt_Context5CallsiteAndObject) context = Config.Context_KCallsiteAndObject
    else if (Shell.params.opt_Context1CallsiteAndIdentity) context = Config.Context_KCallsiteAndIdentity
    else if (Shell.params.opt_Context2CallsiteAndIdentity) context = Config.Context_KCallsiteAndIdentity
    else if (Shell.params.opt_Context3CallsiteAndIdentity) context = Config.Context_KCallsiteAndIdentity
    else if (Shell.params.opt_Context4CallsiteAndIdentity) context = Config.Context_KCallsiteAndIdentity
    else if (Shell.params.opt_Context5CallsiteAndIdentity) context = Config.Context_KCallsiteAndIdentity
    else if (Shell.params.opt_Context1CallsiteOrObject) context = Config.Context_OneCallsiteOrObject
    else if (Shell.params.opt_ContextIdentity) context = Config.Context_Identity
    // The k-callsite variants share one mode and differ only in depth, which is set next. For
    // example, the 3-callsite flag selects Context_KCallsite here and depth 3 below.
    Config.setContextSensitivityMode(context)

    // Depth comes from the first k-style flag in this order. The one-callsite-and-identity flag
    // gives depth 1, and the single-callsite and single-object flags set no depth here.
    if (Shell.params.opt_Context2Callsite)
      Config.setContextSensitivityDepth(2)
    else if (Shell.params.opt_Context3Callsite)
      Config.setContextSensitivityDepth(3)
    else if (Shell.params.opt_Context4Callsite)
      Config.setContextSensitivityDepth(4)
    else if (Shell.params.opt_Context5Callsite)
      Config.setContextSensitivityDepth(5)
    else if (Shell.params.opt_Context2CallsiteAndObject)
      Config.setContextSensitivityDepth(2)
    else if (Shell.params.opt_Context3CallsiteAndObject)
      Config.setContextSensitivityDepth(3)
    else if (Shell.params.opt_Context4CallsiteAndObject)
      Config.setContextSensitivityDepth(4)
    else if (Shell.params.opt_Context5CallsiteAndObject)
      Config.setContextSensitivityDepth(5)
    else if (Shell.params.opt_Context1CallsiteAndIdentity)
      Config.setContextSensitivityDepth(1)
    else if (Shell.params.opt_Context2CallsiteAndIdentity)
      Config.setContextSensitivityDepth(2)
    else if (Shell.params.opt_Context3CallsiteAndIdentity)
      Config.setContextSensitivityDepth(3)
    else if (Shell.params.opt_Context4CallsiteAndIdentity)
      Config.setContextSensitivityDepth(4)
    else if (Shell.params.opt_Context5CallsiteAndIdentity)
      Config.setContextSensitivityDepth(5)

    // The pre-analyze command always makes the pre-analysis context-sensitive, even without the
    // option.
    if (Shell.params.opt_PreContextSensitive || Shell.params.command == ShellParameters.CMD_PREANALYZE) {
      if (!quiet) {
        println("Context-sensitivity is turned on for pre-analysis.")
      }
      Config.setPreContextSensitiveMode(true)
    }

    // Both unrolling counts are copied from the parameters on every run.
    Config.setDefaultUnrollingCount(Shell.params.opt_unrollingCount)
    Config.setDefaultForinUnrollingCount(Shell.params.opt_forinunrollingCount)

    if (Shell.params.opt_Unsound) {
      Config.setUnsoundMode(Shell.params.opt_Unsound)
      println("Unsound mode enabled.")
    }
    if (Shell.params.opt_noStop) {
      Config.setNoStopMode(Shell.params.opt_noStop)
      println("noStop mode enabled.")
    }

    // DOM mode is turned on only for directory input, where an HTML document is parsed.
    if (Shell.params.opt_Dir != null)
      Config.setDomMode

    // WIDL & prejs
    Config.setWIDLMode
    // WIDL and pre-JS modes are set on every run, whatever the options.
    Config.setPrejsMode

    if(Shell.params.opt_jQuery) Config.setJQueryMode
    if(Shell.params.opt_Domprop) Config.setDOMPropMode
    if(Shell.params.opt_disEvent) Config.setDisableEventMode
    if (Shell.params.opt_loop) Config.setLoopMode
    if(Shell.params.opt_Tizen) {
      Config.setTizenMode
      println("Tizen mode enabled.")
    }
    // The version check only prints notices here; a warning is shown when the API database is
    // empty.
    if(Shell.params.opt_TizenApiVersion != null) {
      println("Tizen API version check mode enabled. (" + Shell.params.opt_TizenApiVersion + ")")

      if(Shell.params.opt_TizenApisDB.isEmpty)
        println("# [WARNING] : Please set the Tizen APIs in config.json")
    }
    if(Shell.params.opt_TizenPrivilege != null) {
      println("Tizen API privilege check mode enabled.")
    }

    var WIDLDBFileNames = Lists.toList(Shell.params.opt_WIDLDB)
    if(WIDLDBFileNames.length > 0) {
      kr.ac.vallavo.jsaf.widl.WIDLTypeMap.setLibraries(WIDLDBFileNames)
    }
    // Supplying any TypeScript database also switches on TS mode.
    var TSDBFileNames = Lists.toList(Shell.params.opt_TSDB)
    if(TSDBFileNames.length > 0) {
      Config.setTSMode
      println("TypeScript mode enabled.")
      kr.ac.vallavo.jsaf.ts.TSTypeMap.setLibraries(TSDBFileNames)
    }

    if (!quiet) println("Context-sensitivity mode is \"" + CallContext.getModeName + "\".")

    //-------------------------------------------------------------------------
    // Parsing
    //-------------------------------------------------------------------------
    if (!quiet) println("\n* Initialize *")

    // The string cache is initialized before parsing and again before the initial heap is built.
    AbsString.initCache()
    var start = System.nanoTime
    var program: Program = null
    var parsingErrors: JList[kr.ac.vallavo.jsaf.exceptions.StaticError] = Lists.toJavaList(List[kr.ac.vallavo.jsaf.exceptions.StaticError]())
    var htmlDoc: org.w3c.dom.Node = null

    // In file mode the -js list is first narrowed by jsLibraryFilter and written back to the
    // parameters. Later uses, such as the file name passed to ASTtoIR, therefore see the filtered
    // list.
    if (Shell.params.opt_Dir == null) {
      // File mode
      println("\n* JavaScript Files *")
      Shell.params.opt_JS = jsLibraryFilter()
      val pair = Parser.fileToASTCheck(Shell.params.opt_JS)
      program = pair.first
      parsingErrors = pair.second
      sourceCode = Lists.toJavaList(List[Triple[String, Integer, String]]())
      // One entry per top-level statement of the parsed body. Each statement's span gives the file
      // it came from, and that file's text is re-read from disk into sourceCode.
      for(child <- Lists.toList(program.getBody.getStmts)) {
        // print stat of loaded files
        val fileInfo = child.getInfo().getSpan()
        println("# \"" + NodeUtil.getRelativeJsPath(Shell.params.opt_JS_base, fileInfo.getFileName) + "\" : OK")
        // add source code lines
        val file = new File(fileInfo.getFileName)
        val in = Useful.utf8BufferedFileReader(file)
        var code = ""
        var line = in.readLine
        while(line != null) {
          // Each line gets its newline back because readLine strips it.
          code += line + "\n"
          line = in.readLine
        }
        in.close
        sourceCode.add(new Triple[String, Integer, String](fileInfo.getFileName, 1, code))
      }
    } else if(Shell.params.opt_Dir != null) {
      // Directory mode
      val dirName = Shell.params.opt_Dir + (if(Shell.params.opt_Dir.endsWith(SEP)) "" else SEP)
      // Directory mode chooses between the DTV path and a plain HTML page based on which files the
      // directory contains.
      val app_json = new File(dirName + "app.json")
      val index_html = new File(dirName + "index.html")
      val index_htm = new File(dirName + "index.htm")

      // Set only when app.json exists and index.html (or, failing that, index.htm) contains the
      // quoted loader path below. Lines are joined without newlines because only a substring test
      // follows.
      var is_AFW2 = false
      if(app_json.exists) {
        var file: File = null
        if(index_html.exists) file = index_html
        else if(index_htm.exists) file = index_htm
        if(file != null) {
          val in = Useful.utf8BufferedFileReader(file)
          var code = ""
          var line = in.readLine
          while(line != null) {
            code += line
            line = in.readLine
          }
          in.close
          if(code.contains("\"$MANAGER_WIDGET/Common/af/2.0.0/loader.js\""))
            is_AFW2 = true
        }
      }

      // The DTV path runs its own parse and pre-analysis. parsingErrors stays empty in this
      // branch, and sourceCode is set inside dtvSimulator.
      if(is_AFW2) {
        println("app.json is detected.")
        val dtvSim = dtvSimulator(quiet, Shell.params.opt_Dir)
        // Checked before dtvSim is read, because dtvSimulator returns null on timeout.
        if(Shell.getIsTimeout()) {
          term_info :+= "Analysis time out! (\" + sec2min(Shell.params.opt_Timeout) + \" min)"
          analysisResult.setTimeOut(Shell.params.opt_Timeout)
          // Timeout
          throw new UserError("Analysis time out while pre-analysis")
        }
        program = dtvSim.first
        htmlDoc = dtvSim.second
      } else {
        // Otherwise, the entry page comes from the src attribute of the single content tag in
        // config.xml.
        var targetHtml: Option[String] = None
        val config_xml = new File(dirName + "config.xml")
        try {
          if(!config_xml.exists) throw new UserError("Cannot find config.xml")
          // Parse config.xml without resolving external entities
          val factory = javax.xml.parsers.SAXParserFactory.newInstance()
          factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
          factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
          factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
          val someXML = xml.XML.withSAXParser(factory.newSAXParser()).loadFile(config_xml)
          val contents = someXML \\ "content"
          // Both zero and several content elements throw here.
          if(contents.length != 1) throw new UserError("Too many \"content\" tag in config.xml")
          contents(0).attribute("src") match {
            case Some(str) => targetHtml = Some(NodeSeq.seqToNodeSeq(str).text)
            case _ => throw new UserError("\"content\" tag in config.xml has no \"src\" attribute")
          }
        } catch {
          // Catches everything from the block above, including its own UserErrors. A missing or
          // malformed config.xml therefore falls back to index.html, then index.htm, and the error
          // reaches the caller only when neither exists.
          case t:Throwable =>
            if(index_html.exists) targetHtml = Some("index.html")
            else if(index_htm.exists) targetHtml = Some("index.htm")
            else throw new UserError("Cannot find either app.json, index.html, or index.htm.")
        }
        println(targetHtml.get + " is detected.")
        val jshtml = new JSFromHTML(dirName + targetHtml.get)
        // Unlike dtvSimulator, this parses every script in the page and keeps the parse errors for
        // ASTtoIR.
        val parseResult = jshtml.parseScriptsFromWebApp
        program = parseResult.first
        parsingErrors = parseResult.second
        htmlDoc = jshtml.getDocument
        sourceCode = jshtml.getJsSourceContents
      }
    }

    // The coding-guide checks run on the parsed program before pre/post JS and the constructor
    // rewrite are applied, and they read sourceCode.
    if(Shell.params.opt_codingGuide) {
      ASTCodingChecker.doit(program)
      ASTCodingChecker.checkCodingRule(sourceCode)
    }

    // Pre/post JS is added here in both file and directory modes, including to the program
    // returned by dtvSimulator.
    program = addPrePostJS(program)

    // The name handed to ASTtoIR: the first filtered JS file, an empty string when filtering
    // removed every file, or the directory.
    val fileName = if(Shell.params.opt_Dir == null) {
      if(Shell.params.opt_JS.size() > 0) Shell.params.opt_JS.get(0) else ""
    } else {
      Shell.params.opt_Dir
    }

    // Predefined is rebuilt from the current parameters before the constructor rewrite and IR
    // translation.
    Shell.pred = new Predefined(Shell.params)
    program = rewriteWebapisConstructors(program)
    var irErrors = Shell.ASTtoIR(fileName, program, parsingErrors,
      JOption.none[JList[kr.ac.vallavo.jsaf.exceptions.StaticError]](),
      JOption.none[JList[kr.ac.vallavo.jsaf.exceptions.StaticError]]())
    val irOpt = irErrors.first
    val ast_n = irErrors.third
    // A missing IR means translation failed, and -2 is returned without building a CFG.
    if (irOpt.isNone) return -2
    val ir = irOpt.unwrap
    if(!quiet) println("rebuild cfg...")

    if (!quiet) println("\n* Analyzing *")

    // Building CFG.
    val builder = new CFGBuilder(ir)
    val cfg = builder.build
    // The AST–IR–CFG relation is set here and set again before bug detection.
    NodeRelation.set(ast_n, ir, cfg, quiet)

    // Report any errors found during builder.build.
    val errors = builder.getErrors
    if (!errors.isEmpty)
      Shell.reportErrors(NodeUtil.getFileName(ir), Shell.flattenErrors(errors), JOption.none[String]())

    if(Shell.params.opt_Compare) Config.setCompareMode

    AbsString.initCache()
    // Nodes are counted before and after heap initialization, and the difference is reported as
    // built-in blocks. For example, 120 source blocks growing to 5000 prints 120(source) +
    // 4880(bulit-in) = 5000.
    val previousBasicBlocks: Int = cfg.getNodes.size
    start = System.nanoTime
    val init = new InitHeap(cfg)
    init.initialize
    val builtinModelInitializationTime = (System.nanoTime - start) / 1000000000.0
    val presentBasicBlocks: Int = cfg.getNodes.size
    if (!quiet) {
      printf("# Basic block(#): %s\n", previousBasicBlocks + "(source) + " + (presentBasicBlocks - previousBasicBlocks) + "(bulit-in) = " + presentBasicBlocks)
      printf("# Time for initial heap(s): %.2f\n", builtinModelInitializationTime)
    }

    //-------------------------------------------------------------------------
    // Snapshot informations
    //-------------------------------------------------------------------------
    if(Shell.params.opt_useDump || Shell.params.opt_compatibleCheck != null) {
      // Entered when a dump is requested or a browser-compatibility name was given.
      println("\n* Snapshot informations *")

      // A compatibility name on its own turns on dump use. The name must be a key of the snapshot
      // list; its path becomes the dump file, and the entry is removed so it is not also loaded as
      // a comparison environment below.
      if(!Shell.params.opt_useDump) {
        Shell.params.opt_useDump = true
        if(!Shell.params.opt_SnapshotList.containsKey(Shell.params.opt_compatibleCheck)) {
          println("# Browser compatibility checker enabled")
          throw new UserError("# Snapshot Error : '-browser-compatible' value is not matched with config.json.")
        } else {
          println("# Browser compatibility checker enabled : " + Shell.params.opt_compatibleCheck)
          val path = Shell.params.opt_SnapshotList.get(Shell.params.opt_compatibleCheck)
          Shell.params.opt_SnapshotList.remove(Shell.params.opt_compatibleCheck)
          Shell.params.opt_dumpFileName = path
        }
      }

      // The dumped heap is merged into the built-in initial heap and replaces it before any
      // analysis reads it.
      val heap = init.getInitHeap

      val dhr = new DumpedHeapReader(cfg)
      val new_heap = dhr.merge(heap, Shell.params.opt_dumpFileName)
      init.setInitHeap(new_heap)

      // The remaining snapshot entries are read as environments for the API compatibility checker.
      // Their names are joined for display, so entries a and b print as "a, b".
      if(Shell.params.opt_SnapshotList.size != 0) {
        val enviromentSet = dhr.readSnapshotList(Shell.params.opt_SnapshotList)

        var listName = ""
        enviromentSet.foreach((enviroment) => {
          if(!listName.isEmpty)
            listName += ", "
          listName += enviroment._1
        })

        println("\n# Environment set loaded : " + listName)
        APICompatibilityChecker.setEnviromentList(enviromentSet)
      }
    }

    // DOM modeling is applied to the initial heap after any snapshot merge, this time with the
    // flag true.
    if(Config.domMode) new DOMBuilder(cfg, init, htmlDoc).initialize(true)

    if (!quiet) {
      println("\n* Modeling Information *")
    }

    //-------------------------------------------------------------------------
    // CFG Dump
    //-------------------------------------------------------------------------
    val cfgdump = false
    if(cfgdump) cfg.dump

    //-------------------------------------------------------------------------
    // Analyzing
    //-------------------------------------------------------------------------

    val typingInterface: TypingInterface = new Typing(cfg, quiet, locclone)

    Config.setTypingInterface(typingInterface)
    // Analysis over the CFG starting from init's heap. Every report below reads this typing
    // result.
    typingInterface.analyze(init)

    // The location-count parameter is reset to 0 once the main analysis has finished.
    Shell.params.opt_MaxLocCount = 0
    if (!quiet) {
      printf("# Peak memory(mb): %.2f\n", MemoryMeasurer.peakMemory)
      printf("# Result heap memory(mb): %.2f\n", MemoryMeasurer.measureHeap)
    }

    //-------------------------------------------------------------------------
    // Memory dump
    //-------------------------------------------------------------------------
    if (Shell.params.opt_MemDump) {
      println("\n* Dump *")
      typingInterface.dump
    }

    //-------------------------------------------------------------------------
    // Visualization
    //-------------------------------------------------------------------------
    if (Shell.params.opt_Visual && typingInterface.isInstanceOf[Typing]) {
      // Visualization needs the concrete Typing class, hence the type test and cast above.
      println("\n* Visualization *")
      val vs = new Visualization(typingInterface.asInstanceOf[Typing], fileName, Shell.toOption(Shell.params.opt_OutFileName))
      vs.run(true)
    }

    if (!quiet) {
      println("\n* Statistics *")
      println("# Total state count: " + typingInterface.getStateCount)

      typingInterface.statistics(Shell.params.opt_StatDump)
    }

    //-------------------------------------------------------------------------
    // Regression Test
    //-------------------------------------------------------------------------
    if (Shell.params.opt_CheckResult) {
      SemanticsTest.checkResult(typingInterface)
      println("Test pass")
    }

    //-------------------------------------------------------------------------
    // Checking function coverage
    //-------------------------------------------------------------------------
    if (Shell.params.opt_FunctionCoverage) {
      // The covered and uncovered function listings are written one after the other to .fcov in
      // the working directory, then reduced to a count string for the termination report.
      val fcovFileName: String = ".fcov"
      val coverage: Coverage = new Coverage
      val tmppair = Useful.filenameToBufferedWriter(fcovFileName)
      val fw = tmppair.first
      val writer = tmppair.second
      coverage.set(typingInterface)
      var coveredFunc = coverage.coveredFIDSetToString
      var notCoveredFunc = coverage.notCoveredFIDSetToString
      writer.write(coveredFunc)
      writer.write(notCoveredFunc)
      println("Dumped function coverage to " + fcovFileName)
      writer.close()
      fw.close()
      // CoveredFunctionCount stays an empty string when coverage is not requested.
      CoveredFunctionCount = getCoveredFunction(coveredFunc, notCoveredFunc)
    }

    //-------------------------------------------------------------------------
    // Bug detection
    //-------------------------------------------------------------------------
      println("\n* Bug Detector *")
      // Bug detection runs on every call, not behind an option.
      NodeRelation.set(ast_n, ir, cfg, quiet)
      // Coding-guide errors are added to the IR error list (the triple's second element), so the
      // detector receives them together with the translation errors.
      irErrors.second.addAll(ASTCodingChecker.getErrors)
      val detector = new BugDetector(ast_n, cfg, typingInterface, quiet, irErrors.second)
      // foundBugs, reset to an empty list at the start of this call, is passed as the external bug
      // list.
      detector.setExternalBugs(foundBugs)
      detector.detectBug
      // From here on, analysisResult is the detector's own result, so the timeout and
      // out-of-memory marks below are recorded on it.
      analysisResult = detector.analysisResult

      if(Shell.getIsTimeout()) {
        term_info :+= "Analysis time out! (" + sec2min(Shell.params.opt_Timeout) + " min)"
        analysisResult.setTimeOut(Shell.params.opt_Timeout)
      }
      if(Shell.getIsSpaceout()) {
        term_info :+= "Analysis out of memory!"
        analysisResult.setSpaceOut
      }

    if (!quiet) {
      printf("\nAnalysis took %.2fs\n", (System.nanoTime - analyzeStartTime) / 1000000000.0)
    }
    val isGlobalSparse = false
    if(Shell.params.opt_DDGFileName != null)
      // The two DDG writes differ only in the boolean before isGlobalSparse. Each writes a .dot
      // and .svg pair named after its option.
      DotWriter.ddgwrite(cfg, typingInterface.env, Shell.params.opt_DDGFileName + ".dot", Shell.params.opt_DDGFileName + ".svg", "dot", false, isGlobalSparse)
    if(Shell.params.opt_DDG0FileName != null)
      DotWriter.ddgwrite(cfg, typingInterface.env, Shell.params.opt_DDG0FileName + ".dot", Shell.params.opt_DDG0FileName + ".svg", "dot", true, isGlobalSparse)
    if(Shell.params.opt_FGFileName != null)
      DotWriter.fgwrite(cfg, typingInterface.env, Shell.params.opt_FGFileName + ".dot", Shell.params.opt_FGFileName + ".svg", "dot", isGlobalSparse)

    if (!quiet) println("Ok")

    // The termination block lists any timeout or memory notes collected in term_info, or prints OK
    // when there were none.
    if(Shell.params.command == ShellParameters.CMD_SAMSUNG || Shell.params.command == ShellParameters.CMD_SAMSUNG_WCV) {
      println("\n* Termination Information *")
      println("# Time for analysis(s) : " + (System.nanoTime - analyzeStartTime) / 1000000000.0)
      println("# Covered Function : " + CoveredFunctionCount)
      if(term_info.isEmpty) println("# Termination : OK")
      else term_info.foreach((str) => println(str))
    }

    if(Shell.params.opt_APICount) {
      // used_api is indexed by model kind ("Scala", "TS", "WIDL"). A Scala API name is counted in
      // an intersection when ModelManager.getSameProp maps it to a name of the other kind that was
      // also used. For example, a Scala name mapped to a TS name counts in Scala ^ TS only if that
      // TS name is in the TS set.
      val used_api = ModelManager.used_api
      println("# Used API Function : ")
      val api_scala = used_api("Scala")
      val api_ts = used_api("TS")
      val api_widl = used_api("WIDL")
      val api_inter_scala_ts = used_api("Scala").filter((f) => {
        ModelManager.getSameProp("Scala", f).exists((kv) =>
          kv._1 == "TS" && used_api("TS").contains(kv._2))
      })
      val api_inter_scala_widl = used_api("Scala").filter((f) => {
        ModelManager.getSameProp("Scala", f).exists((kv) =>
          kv._1 == "WIDL" && used_api("WIDL").contains(kv._2))
      })
      def printAPINames(indent: String, names: MSet[String]): Unit = {
        names.foreach((f) => println(indent + f))
      }
      println("  * Scala        : " + api_scala.size)
      printAPINames("    - ", api_scala)
      println("  * TS           : " + api_ts.size)
      printAPINames("    - ", api_ts)
      println("  * WIDL         : " + api_widl.size)
      printAPINames("    - ", api_widl)
      println("  * Scala ^ TS   : " + api_inter_scala_ts.size)
      printAPINames("    - ", api_inter_scala_ts)
      println("  * Scala ^ WIDL : " + api_inter_scala_widl.size)
      printAPINames("    - ", api_inter_scala_widl)
    }

    return_code
  }

  /**
   * Finds expressions of the form new webapis.X(...) or new tizen.X(...) where X is in the WIDL
   * constructor map. For each such occurrence it prepends an assignment of X to that member, so
   * with X = Foo the program starts with webapis.Foo = Foo. A match that appears twice gives two
   * identical assignments.
   */
  def rewriteWebapisConstructors(program: Program): Program = {
    var bindings: List[ExprStmt] = List()
    val equalsOp = NF.makeOp(program.getInfo.getSpan, "=")
    // A location with -1 line and column values marks the generated assignments as synthetic
    // rather than taken from the source.
    val sl = new SourceLocRats("<>Web IDL: Special tratment for constructor", -1, -1, -1)
    val span = new Span(sl, sl)
    val si = NF.makeSpanInfoComment(span)
    object astWalker extends Walker {
      override def walk(node: Any) = {
        node match {
          // Only the arguments are walked further; the webapis or tizen member expression is kept
          // as it is.
          case SNew(info, SFunApp(info1, dt@SDot(_, SVarRef(_, SId(_, s, _, _)), id), args)) => {
            if(s == "webapis" || s == "tizen") {
              if(kr.ac.vallavo.jsaf.widl.WIDLTypeMap.constructorMap.contains(id.getText)) {
                bindings ++= List(SExprStmt(si, SAssignOpApp(si,
                  dt,
                  equalsOp,
                  SVarRef(si, id)), true))
              }
              // The new-expression is rebuilt this way for every webapis or tizen target, even
              // when X is not in the constructor map.
              SNew(info, SFunApp(info1,
                dt,
                super.walk(args).asInstanceOf[List[Expr]]))
            }
            else super.walk(node)
          }
          // Comments are returned untouched instead of being walked.
          case _:Comment => node
          case _ => super.walk(node)
        }
      }
    }
    // The walk must finish first because it fills bindings as a side effect. The bindings are then
    // placed as one source-element group ahead of the original statements, with the declarations
    // kept.
    val SProgram(info, STopLevel(fds, vds, stmts)) = astWalker.walk(program)

    SProgram(info,
      STopLevel(fds, vds,
        List(SSourceElements(
            info,
            bindings,
            false)) ++ stmts))
  }

  /**
   * Counts the lines that are not headers and do not name the jQuery or built-in model files. A
   * covered listing with a header, three user functions and two builtin lines, plus an uncovered
   * listing with a header and one function, gives "3/4". A null listing contributes 0.
   */
  def getCoveredFunction(coveredFunc: String, notCoveredFunc: String): String = {
    var coveredCount = 0
    if(coveredFunc != null) {
      coveredCount = coveredFunc.split("\n").toList.filter(item =>
        !item.contains("Covered Functions") &&
        !item.contains("__jquery__.js") &&
        !item.contains("__builtin__.js")).length
    }
    var notCoveredCount = 0
    if(notCoveredFunc != null) {
      notCoveredCount = notCoveredFunc.split("\n").toList.filter(item =>
        !item.contains("Not Covered Functions") &&
        !item.contains("__jquery__.js") &&
        !item.contains("__builtin__.js")).length
    }
    coveredCount + "/" + (coveredCount + notCoveredCount)
  }

  /**
   * Keeps the -js paths in order, minus jQuery or JS library models and files the user excluded,
   * and prints why each one is dropped. Names are tested relative to the -js base directory, while
   * the kept entries stay exactly as given.
   */
  def jsLibraryFilter(): JList[String] = {
   val filelist = Lists.toList(Shell.params.opt_JS).foldLeft(List[String]())((list, filePath) => {
     val jsName = NodeUtil.getRelativeJsPath(Shell.params.opt_JS_base, filePath)
     
	// filter js libraries from analysis
	if (NodeUtil.isjQueryLibraryModel(jsName) ||  NodeUtil.isJSLibraryModel(jsName)) {
		println("# \"" + jsName + "\" : JS library were excluded")
	 	list
	} else {
      		if(NodeUtil.isExcludedJsFiles(jsName)) {
			println("# \"" + jsName + "\" : Excluded by user options")
			list
      		}
      		else {
			list:+filePath
      		}
    	}
   })
   Lists.toJavaList(filelist)
  } 
}
