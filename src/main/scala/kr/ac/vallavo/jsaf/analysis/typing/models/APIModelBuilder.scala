package kr.ac.vallavo.jsaf.analysis.typing.models

import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.analysis.typing.{AddressManager, Config, NativeResult, Natives}
import kr.ac.vallavo.jsaf.analysis.typing.Ops.alloc
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import kr.ac.vallavo.jsaf.ts.TSTypeMap
import kr.ac.vallavo.jsaf.widl.{Iface, WIDLTypeMap}
import scala.collection.mutable

/**
 * Turns the loaded Web IDL and TypeScript libraries into model objects reachable from the global object:
 * one object per interface, at the first dotted path (breadth first) that reaches it, else at "I.prototype".
 * Names the heap already binds are kept as they are.
 */
object APIModelBuilder {
  def build(cfg: CFG, h: Heap): Heap = {
    val w = new B(cfg, "WIDL", WIDLTypeMap.interfaces.get, h)
    w.objs("Window") = Loc.Global
    w.q ++= WIDLTypeMap.interfaces.get("Window").map((Loc.Global, _, ""))
    w.run()
    if (Config.tizenMode) for ((n, t) <- List("tizen" -> "Tizen", "webapis" -> "WebAPIs"))
      w.bind(Loc.Global, n, n, Value.loc(w.obj(WIDLTypeMap.interfaces.getOrElse(t, new Iface(t)), Some(n))))
    w.run()
    WIDLTypeMap.constructorMap.values.foreach(w.ctor)
    w.run()
    val t = new B(cfg, "TS", TSTypeMap.interfaces.get, w.h)
    for ((n, ty) <- TSTypeMap.vars) t.put(Loc.Global, n, n, ty)
    for ((n, ty) <- TSTypeMap.funcs) t.fun(Loc.Global, n, n, ty)
    TSTypeMap.interfaces.values.filter(_.ctor).foreach(t.ctor)
    t.run()
    t.h
  }

  private class B(cfg: CFG, kind: String, find: String => Option[Iface], var h: Heap) {
    val objs = mutable.Map[String, Loc]()
    val q = mutable.Queue[(Loc, Iface, String)]()
    /** Any value of an unknown type: a primitive, or an object that may be called and whose properties are any value. */
    private lazy val anyV = {
      val v = Value(bools = Set(true, false), num = FTop, str = FTop, locs = Set(Loc("#any")))
      h = h(Loc("#any")) = Obj(dflt = v, proto = Value.loc(Loc.FunProto), cls = "Function", fid = Set(Natives.unknown(cfg))); v
    }
    private def all(i: Iface, seen: Set[String] = Set()): List[Iface] =
      if (seen(i.name)) Nil else i :: i.parents.flatMap(find).flatMap(all(_, seen + i.name))
    private def dot(p: String, n: String) = if (p.isEmpty) n else p + "." + n

    private val walked = mutable.Set[(Loc, String)]()
    def run(): Unit = while (q.nonEmpty) {
      val (l, i, p) = q.dequeue()
      if (walked.add((l, i.name))) {
        for (j <- all(i); (n, t) <- j.props) put(l, n, dot(p, n), t)
        for (j <- all(i); (n, t) <- j.ops) fun(l, n, dot(p, n), t)
      }
    }
    def bind(l: Loc, n: String, path: String, v: => Value): Unit =
      if (h(l)(n).present.isBottom) { val x = v; h = h.write(Value.loc(l), n, x) } else ModelManager.register(kind, path)
    /** A name that the models already bind to model objects: their declared members are modeled (and registered) there too. */
    def put(l: Loc, n: String, path: String, t: String): Unit = {
      val old = h(l)(n).present.locs.filter(o => o.name.startsWith("#") && o.name != "#any")
      bind(l, n, path, value(t, Some(path)))
      for (i <- find(t); o <- old) q += ((o, i, path))
    }
    def fun(l: Loc, n: String, path: String, t: String): Unit =
      if (h(l)(n).present.isBottom) { val r = value(t, None); h = Natives.define(cfg, h, l, n, path, kind)(c => NativeResult(r, c.heap)) }
      else ModelManager.register(kind, path)
    /** The object of interface i, made at path (or "I.prototype") and queued to be filled the first time. */
    def obj(i: Iface, path: Option[String]): Loc = objs.getOrElseUpdate(i.name, {
      val l = Loc("#" + path.getOrElse(i.name + ".prototype"))
      h = h(l) = Obj(proto = Value.loc(Loc.ObjProto), cls = i.name)
      q += ((l, i, path.getOrElse(i.name + ".prototype")))
      l
    })
    def ctor(i: Iface): Unit = if (h(Loc.Global)(i.name).present.isBottom) {
      val p = Value.loc(obj(i, None))
      h = Natives.define(cfg, h, Loc.Global, i.name, i.name, kind) { c =>
        val l = AddressManager.newLoc(c.site)
        NativeResult(Value.loc(l), alloc(c.heap, l, Obj(proto = p, cls = i.name)))
      }
      h = h.write(Value.loc(Loc("#" + i.name)), "prototype", p)
    }
    def value(t: String, at: Option[String]): Value = t.split('|').filter(_.nonEmpty).foldLeft(Value.Bot)(_ + one(_, at))
    private def one(x: String, at: Option[String]): Value = x match {
      case "DOMString" | "ByteString" | "USVString" | "string" => Value.StrTop
      case "boolean" => Value.BoolTop
      case "byte" | "octet" | "short" | "long" | "float" | "double" | "number" => Value.NumTop
      case "void" | "undefined" => Value.Undef
      case "null" => Value.Null
      case _ if x.endsWith("[]") =>
        val l = Loc(x)
        if (!h.contains(l)) {
          h = h(l) = Obj(Map("length" -> Value.NumTop), Value.Absent, Value.loc(Loc.ArrayProto), "Array")
          val e = value(x.dropRight(2), None)
          h = h(l) = h(l).copy(dflt = e + Value.Absent)
        }
        Value.loc(l)
      case _ if x(0) == '"' || x(0) == '\'' => Value.str(x.drop(1).dropRight(1))
      case _ => find(x).fold(anyV)(i => Value.loc(obj(i, at)))
    }
  }
}
