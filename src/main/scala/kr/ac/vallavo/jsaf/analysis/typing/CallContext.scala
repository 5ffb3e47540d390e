/*
 * Builds the context a call is analyzed in: make picks by mode which parts of the caller's
 * call-site chain, the receiver's locations, the arguments' locations or the caller's loop counts
 * go into a Ctx. A Ctx then names itself for calls and for locations.
 */
package kr.ac.vallavo.jsaf.analysis.typing

import kr.ac.vallavo.jsaf.analysis.typing.domain._

/** An analysis context: the call-site chain, a key (objects or identities), and loop iteration counts by loop head. */
case class Ctx(sites: List[String] = Nil, key: String = "", loop: Map[Int, Int] = Map()) {
  /**
   * Empty for Ctx(); sites s2, s1 with key L give s2,s1/L.
   */
  def callName: String = if (sites.isEmpty && key.isEmpty) "" else sites.mkString(",") + "/" + key
  /**
   * Leaves the key out and appends loop counts sorted by head: sites s1 with loop 7 -> 2 give
   * s1;7:2.
   */
  def locName: String = sites.mkString(",") + loop.toList.sorted.map(p => ";" + p._1 + ":" + p._2).mkString
}

object CallContext {
  /**
   * A mode outside 0 to 11 makes the Vector lookup throw.
   */
  def getModeName: String = Vector("context-insensitive", "1-callsite", "K-callsite", "callsite-set", "1-object",
    "object (TAJS)", "1-callsite and object", "K-callsite and object", "K-callsite and identity",
    "1-callsite or object", "identity", "loop-sensitive (K-callsite, unrolling U)")(Config.contextSensitivityMode)
    .replace("K", Config.contextSensitivityDepth.toString).replace("U", Config.defaultUnrollingCount.toString)

  /** The context of a call at site from caller with this value tv and arguments args, in mode with depth k. */
  def make(mode: Int, k: Int, caller: Ctx, site: String, tv: Value, args: List[Value]): Ctx = {
    // Newest site first, cut to n.
    def ks(n: Int) = (site :: caller.sites).take(n)
    def names(ls: Iterable[Loc]) = ls.map(_.toString).toList.distinct.sorted.mkString("+")
    val obj = names(tv.locs)
    val ids = names(args.flatMap(_.locs))
    val plainThis = tv.locs.isEmpty || tv.locs == Set(Loc.Global)
    import Config._
    mode match {
      case Context_OneCallsite => Ctx(ks(1))
      case Context_KCallsite => Ctx(ks(k))
      case Context_CallsiteSet => Ctx((site :: caller.sites).distinct.sorted)
      case Context_OneObject => Ctx(key = obj)
      case Context_OneObjectTAJS => Ctx(key = obj + "|" + ids)
      case Context_OneCallsiteAndObject => Ctx(ks(1), obj)
      case Context_KCallsiteAndObject => Ctx(ks(k), obj)
      case Context_KCallsiteAndIdentity => Ctx(ks(k), ids)
      // With no receiver object, or only the global one, the call site is used instead.
      case Context_OneCallsiteOrObject => if (plainThis) Ctx(ks(1)) else Ctx(key = obj)
      case Context_Identity => Ctx(key = ids)
      case Context_Loop => Ctx(ks(k), caller.loop.toList.sorted.mkString)
      case _ => Ctx()
    }
  }
}
