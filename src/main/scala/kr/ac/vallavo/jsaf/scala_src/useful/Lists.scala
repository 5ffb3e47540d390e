package kr.ac.vallavo.jsaf.scala_src.useful

import scala.jdk.CollectionConverters._

object Lists {
  def toList[T](jl: java.util.List[T]): List[T] = jl.asScala.toList
  /** A mutable ArrayList: callers add and remove. */
  def toJavaList[T](l: List[T]): java.util.List[T] = new java.util.ArrayList[T](l.asJava)
}
