/*
 * Represents JSED heap dumps: JSEDValue for member values and JSEDObject for a whole dump. Factory
 * methods take java.util lists of Pair and convert them into Scala lists of tuples.
 */
package kr.ac.vallavo.jsaf.nodes_util

import kr.ac.vallavo.jsaf.useful.Pair
import scala.jdk.CollectionConverters._

/** A value in a JSED heap dump. */
sealed abstract class JSEDValue
case object JSEDNull extends JSEDValue
case object JSEDUndefined extends JSEDValue
/**
 * A named location; DumpedHeapReader turns it into Loc("#" + name).
 */
case class JSEDSym(name: String) extends JSEDValue
case class JSEDNum(num: Double) extends JSEDValue
case class JSEDStr(str: String) extends JSEDValue
case class JSEDLoc(loc: String) extends JSEDValue
case class JSEDBool(b: Boolean) extends JSEDValue
case class JSEDObjValue(members: List[(String, JSEDValue)]) extends JSEDValue
/**
 * Elements are kept as text; DumpedHeapReader reads those starting with "#" as locations and the
 * rest as numbers.
 */
case class JSEDArray(elems: List[String]) extends JSEDValue

object JSEDValue {
  def nullV(): JSEDValue = JSEDNull
  def undefinedV(): JSEDValue = JSEDUndefined
  def symF(s: String): JSEDValue = JSEDSym(s)
  def posInfV(): JSEDValue = JSEDNum(Double.PositiveInfinity)
  def negInfV(): JSEDValue = JSEDNum(Double.NegativeInfinity)
  def nanV(): JSEDValue = JSEDNum(Double.NaN)
  def strF(s: String): JSEDValue = JSEDStr(s)
  def numF(s: String): JSEDValue = JSEDNum(s.toDouble)
  def locF(s: String): JSEDValue = JSEDLoc(s)
  /**
   * Any text other than exactly "true" gives false.
   */
  def boolF(s: String): JSEDValue = JSEDBool(s == "true")
  def objValueF(l: java.util.List[Pair[String, JSEDValue]]): JSEDValue = JSEDObjValue(members(l))
  def arrayF(l: java.util.List[String]): JSEDValue = JSEDArray(l.asScala.toList)
  def members(l: java.util.List[Pair[String, JSEDValue]]): List[(String, JSEDValue)] =
    l.asScala.toList.map(p => (p.first, p.second))
}

/** A parsed JSED dump: each location with its members (none for a native object). */
case class JSEDObject(locs: List[(String, List[(String, JSEDValue)])])

object JSEDObject {
  /**
   * A dump with no locations, so readers see no members at all.
   */
  def emptyO(): JSEDObject = JSEDObject(Nil)
  def objF(l: java.util.List[Pair[String, java.util.List[Pair[String, JSEDValue]]]]): JSEDObject =
    JSEDObject(l.asScala.toList.map(p => (p.first, JSEDValue.members(p.second))))
}
