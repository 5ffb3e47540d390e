package kr.ac.vallavo.jsaf.instrument

import java.io.File
import kr.ac.vallavo.jsaf.ProjectProperties
import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.analysis.typing.Natives
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.exceptions.UserError
import kr.ac.vallavo.jsaf.nodes_util._
import kr.ac.vallavo.jsaf.parser.Jsed
import kr.ac.vallavo.jsaf.useful.Useful
import scala.jdk.CollectionConverters._

/**
 * Reads JSED heap dumps of a real environment. Named locations (#"Global", #"document", ...) are the models'
 * Loc("#" + name); numbered ones get fresh locations "dump:N". Members "@proto"/"__proto__" and "@class"
 * give the prototype and class; "< Native >" objects keep the model's object, else are functions of unknown result.
 */
class DumpedHeapReader(cfg: CFG) {
  import DumpedHeapReader._

  def merge(heap: Heap, file: String): Heap = {
    val dump = parse(file)
    var h = heap
    lazy val fid = Natives.unknown(cfg)
    val natives = dump.filter(_._2.isEmpty).map(x => Value.loc(loc(x._1))).toSet
    var concrete = List[(Loc, String, Value)]()
    def v2v(owner: Loc, k: String, v: JSEDValue): Value = v match {
      case JSEDNull => Value.Null
      case JSEDUndefined => Value.Undef
      case JSEDNum(d) => Value.num(d)
      case JSEDStr(s) => Value.str(s)
      case JSEDBool(b) => Value.bool(b)
      case JSEDLoc(s) => Value.loc(loc(s))
      case JSEDSym(s) => Value.loc(Loc("#" + s))
      case JSEDArray(es) => es.foldLeft(Value.Bot)((a, e) => a + (if (e.startsWith("#")) Value.loc(loc(e)) else Value.num(e.toDouble)))
      case JSEDObjValue(ms) => val l = Loc(owner.name + "." + k, owner.ctx); put(l, ms); Value.loc(l)
    }
    def put(l: Loc, ms: List[(String, JSEDValue)]): Unit = if (ms.nonEmpty || !h.contains(l)) {
      val vs = ms.map { case (k, v) => (k, v2v(l, k, v)) }
      val props = vs.filterNot(x => special(x._1) || natives(x._2) && h.contains(l) && !h(l)(x._1).present.isBottom)
      concrete ++= props.map(x => (l, x._1, x._2))
      val o0 = if (h.contains(l)) h(l) else if (ms.isEmpty) Obj(proto = Value.loc(Loc.FunProto), cls = "Function", fid = Set(fid))
      else Obj(proto = vs.collectFirst { case (k, v) if isProto(k) => v }
        .getOrElse(Value.loc(Loc.ObjProto)), cls = vs.collectFirst { case ("@class", v) => v.str.getConst }.flatten.getOrElse("Object"))
      h = h.update(l, props.foldLeft(o0) { case (o, (k, v)) => o.update(k, o.props.get(k).fold(v)(_.present + v)) })
    }
    dump.foreach { case (s, ms) => put(loc(s), ms) }
    last = concrete
    val (ps, ls) = paths(dump.toMap)
    apis = ps; locPaths = ls.map(p => loc(p._1) -> p._2)
    h
  }

  /** Per snapshot name, the dotted API paths reachable from the global object of its dump. */
  def readSnapshotList(map: java.util.Map[String, String]): List[(String, Set[String])] = {
    val read = map.asScala.values.toSet.map((f: String) => f -> paths(parse(f).toMap)._1).toMap
    map.asScala.toList.sortBy(_._1).map { case (n, f) => (n, read(f)) }
  }

  /** The dotted API paths reachable from the global object, and the path that first reaches each location. */
  private def paths(d: Map[String, List[(String, JSEDValue)]]): (Set[String], Map[String, String]) = {
    def members(ms: List[(String, JSEDValue)], seen: Set[String]): List[(String, JSEDValue)] = ms.flatMap {
      case (k, JSEDLoc(p)) if isProto(k) && !seen(p) => members(d.getOrElse(p, Nil), seen + p)
      case (k, _) if special(k) => Nil
      case m => List(m)
    }
    var seen = Set("#Global")
    var out = Set[String]()
    var at = Map[String, String]()
    val q = scala.collection.mutable.Queue[(String, List[(String, JSEDValue)])](("", d.getOrElse("#Global", Nil)))
    while (q.nonEmpty) {
      val (pre, ms) = q.dequeue()
      for ((k, v) <- members(ms, Set())) {
        val p = pre + k
        out += p
        v match {
          case JSEDLoc(l) if !seen(l) => seen += l; at += l -> p; q += ((p + ".", d.getOrElse(l, Nil)))
          case JSEDObjValue(m) => q += ((p + ".", m))
          case _ =>
        }
      }
    }
    (out, at)
  }
}

object DumpedHeapReader {
  private var last = List[(Loc, String, Value)]()
  /** The API paths of the last merged dump, and the path of each of its numbered locations. */
  var apis = Set[String]()
  var locPaths = Map[Loc, String]()
  private def isProto(k: String) = k == "@proto" || k == "__proto__"
  private def special(k: String) = isProto(k) || k == "@class"
  private def loc(s: String): Loc = if (s == "#Global") Loc.Global else if (s.drop(1).matches("-?\\d+")) Loc("dump:" + s.drop(1)) else Loc(s)

  private def parse(file: String): List[(String, List[(String, JSEDValue)])] = {
    val f = Some(new File(file)).filter(_.exists).getOrElse(new File(ProjectProperties.BASEDIR, file))
    if (!f.exists) throw new UserError("Cannot find the dump file " + file)
    val in = Useful.utf8BufferedFileReader(f)
    try {
      val p = new Jsed(in, f.getPath)
      val r = p.pJSEDText(0)
      if (!r.hasValue) throw new UserError(p.format(r.parseError))
      r.semanticValue[JSEDObject].locs
    } finally in.close()
  }

  /** Prints each value of the last merged dump that the final abstract heap fails to include. */
  def compare(finalHeap: Heap): Unit = for ((l, k, v) <- last if !(v <= finalHeap(l)(k).present))
    println("# Dump mismatch: " + l + "." + k + " was " + v + " in the dump, but the analysis has " + finalHeap(l)(k))
}
