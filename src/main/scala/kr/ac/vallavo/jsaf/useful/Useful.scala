package kr.ac.vallavo.jsaf.useful

import java.io._
import java.lang.management.ManagementFactory
import java.nio.charset.StandardCharsets
import scala.jdk.CollectionConverters._

case class Pair[A, B](first: A, second: B)

case class Triple[A, B, C](first: A, second: B, third: C) {
  def getA: A = first
}

object Useful {
  def filenameToBufferedWriter(name: String): Pair[FileWriter, BufferedWriter] = {
    val fw = new FileWriter(name)
    Pair(fw, new BufferedWriter(fw))
  }
  def utf8BufferedFileReader(file: File): BufferedReader =
    new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))
}

object MemoryMeasurer {
  private val MB = 1024.0 * 1024.0
  /** The largest heap use seen by the JVM's memory pools, in MB. */
  def peakMemory: Double = ManagementFactory.getMemoryPoolMXBeans.asScala
    .filter(_.getType == java.lang.management.MemoryType.HEAP).map(_.getPeakUsage.getUsed).sum / MB
  /** The heap in use now, after a garbage collection, in MB. */
  def measureHeap: Double = {
    System.gc()
    ManagementFactory.getMemoryMXBean.getHeapMemoryUsage.getUsed / MB
  }
}
