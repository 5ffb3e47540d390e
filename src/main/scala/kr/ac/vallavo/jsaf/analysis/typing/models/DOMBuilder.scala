/*
 * Builds the starting abstract heap for a page from its W3C DOM tree. It walks the tree in
 * document order and allocates one element object, plus its style object, for each element. It
 * creates the document object and the shared element prototype, and defines native models for the
 * document and element methods. initialize reads init's heap, extends it and writes it back. The
 * native closures capture the element list and its id-bearing subset, so their lookups answer from
 * the page as parsed.
 */
package kr.ac.vallavo.jsaf.analysis.typing.models

import kr.ac.vallavo.jsaf.analysis.cfg.CFG
import kr.ac.vallavo.jsaf.analysis.typing.{AddressManager, Config, InitHeap, NativeCall, NativeResult, Natives}
import kr.ac.vallavo.jsaf.analysis.typing.Ops.alloc
import kr.ac.vallavo.jsaf.analysis.typing.domain._
import org.w3c.dom.{Element, Node => WNode}

/** The page's document and its elements (a W3C DOM) as model objects, with the DOM methods as built-in models. */
class DOMBuilder(cfg: CFG, init: InitHeap, document: WNode) {
  private val doc = Loc("#document")
  private val proto = Loc("#HTMLElement.prototype")
  /**
   * Pre-order over descendants, excluding n itself: each child element comes before its own
   * descendants. A non-element child is not listed, but its descendants are still searched.
   */
  private def elems(n: WNode): List[Element] = {
    val k = n.getChildNodes
    (0 until k.getLength).toList.flatMap { j => val c = k.item(j); (c match { case e: Element => List(e); case _ => Nil }) ++ elems(c) }
  }
  private def tag(e: Element) = Option(e.getLocalName).getOrElse(e.getTagName).toUpperCase
  /**
   * Keeps the string part only when v holds nothing but a string. A value that may be a string or
   * a number gives FTop.
   */
  private def str(v: Value) = if (v == Value(str = v.str)) v.str else FTop
  private def result(v: Value)(c: NativeCall) = NativeResult(v, c.heap)

  /** A new element object at l (and its style object), with props besides the standard ones. */
  private def mk(h: Heap, l: Loc, tagV: Value, id: Value, props: Map[String, Value]): Heap = {
    // The style object's location is derived from l's name plus ".style", in l's context.
    val s = AddressManager.newLoc(l.name + ".style", l.ctx)
    // The attributes in props come first in the ++, so an attribute named id, tagName, style,
    // innerHTML or value is replaced by the standard property.
    alloc(alloc(h, s, Obj(dflt = Value.StrTop, proto = Value.loc(Loc.ObjProto))), l, Obj(props ++ Map("id" -> id, "tagName" -> tagV,
      "style" -> Value.loc(s), "innerHTML" -> Value.StrTop, "value" -> Value.StrTop), proto = Value.loc(proto), cls = "HTMLElement"))
  }

  def initialize(b: Boolean): Unit = {
    // Locations are named by document-order index, so the i-th element is "HTMLElement" + i.
    val es = elems(document).zipWithIndex.map { case (e, i) => (e, AddressManager.newLoc("HTMLElement" + i)) }
    // getAttribute gives "" for a missing attribute, so only elements with a non-empty id are
    // kept.
    val ids = es.filter(_._1.getAttribute("id").nonEmpty)
    val all = Value.locs(es.map(_._2).toSet)
    var h = init.getInitHeap
    for ((e, l) <- es) {
      val as = e.getAttributes
      // Attributes become properties only in domPropMode; otherwise elements carry just the
      // standard ones.
      val attrs = if (!Config.domPropMode) Map[String, Value]()
        else (0 until as.getLength).map(as.item).map(a => a.getNodeName -> Value.str(a.getNodeValue)).toMap
      h = mk(h, l, Value.str(tag(e)), Value.str(e.getAttribute("id")), attrs)
    }
    // The first BODY element in document order, or null when there is none.
    val body = es.find(x => tag(x._1) == "BODY").fold(Value.Null)(x => Value.loc(x._2))
    // The document keeps the present properties it already had and gains body.
    h = h.update(proto, Obj(proto = Value.loc(Loc.ObjProto)))
      .update(doc, Obj(h(doc).props.filter(!_._2.absent) + ("body" -> body), proto = Value.loc(Loc.ObjProto), cls = "HTMLDocument"))
      .write(Value.loc(Loc.Global), "document", Value.loc(doc))
    // Each definition rebinds h, so every m call must run before setInitHeap.
    def m(owner: Loc, name: String)(fn: NativeCall => NativeResult): Unit =
      h = Natives.define(cfg, h, owner, name, (if (owner == doc) "document." else "HTMLElement.prototype.") + name)(fn)
    m(doc, "getElementById") { c =>
      result(c.arg(0).str match {
        // The first element with that id in document order, or null.
        case FConst(s) => ids.find(_._1.getAttribute("id") == s).fold(Value.Null)(x => Value.loc(x._2))
        // For an unknown id the answer is any id-bearing element, or null.
        case _ => Value.locs(ids.map(_._2).toSet) + Value.Null
      })(c)
    }
    m(doc, "getElementsByTagName") { c =>
      // One collection object per call site, reallocated on each call.
      val l = AddressManager.newLoc(c.site)
      val o = c.arg(0).str match {
        case FConst(t) =>
          val ls = es.filter(x => t == "*" || tag(x._1) == t.toUpperCase).map(_._2)
          Obj(ls.zipWithIndex.map { case (x, i) => i.toString -> Value.loc(x) }.toMap + ("length" -> Value.num(ls.size)))
        // For an unknown tag the length is unknown, and any index may hold any element, undefined
        // or nothing.
        case _ => Obj(Map("length" -> Value.NumTop), all + Value.Undef + Value.Absent)
      }
      NativeResult(Value.loc(l), alloc(c.heap, l, o.copy(proto = Value.loc(Loc.ObjProto), cls = "HTMLCollection")))
    }
    m(doc, "createElement") { c =>
      val l = AddressManager.newLoc(c.site)
      val t = c.arg(0).str match { case FConst(t) => Value.str(t.toUpperCase); case _ => Value.StrTop }
      // The new element has an empty id and no attributes.
      NativeResult(Value.loc(l), mk(c.heap, l, t, Value.str(""), Map()))
    }
    for (o <- List(doc, proto)) m(o, "addEventListener")(BuiltinModels.listen)
    // Only returns its argument; the tree itself is not changed.
    m(proto, "appendChild")(c => result(c.arg(0))(c))
    m(proto, "setAttribute") { c =>
      val v = Value(str = str(c.arg(1)))
      NativeResult(Value.Undef, c.arg(0).str match {
        case FConst(n) => c.heap.write(c.thisV, n, v)
        // For an unknown attribute name, any property of this may be written, as writeAny decides
        // under unsoundMode.
        case _ => c.heap.writeAny(c.thisV, v, Config.unsoundMode)
      })
    }
    m(proto, "getAttribute") { c =>
      result(c.arg(0).str match {
        // The string part of the present value, with null added when the property may be missing.
        case FConst(n) if Config.domPropMode => val v = c.heap.lookup(c.thisV, n); Value(str = str(v.present.copy(undef = false)), nul = v.undef)
        case _ => Value.StrTop + Value.Null
      })(c)
    }
    // withFilter tests each id against the current h, so among elements sharing an id the first
    // one wins. An existing global is never replaced.
    if (b) for ((e, l) <- ids if h(Loc.Global)(e.getAttribute("id")).present.isBottom)
      h = h.write(Value.loc(Loc.Global), e.getAttribute("id"), Value.loc(l))
    init.setInitHeap(h)
  }
}
