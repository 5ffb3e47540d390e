/*
 * Checks every distinct (span, API path) use against the snapshot environments and the Tizen API
 * database, and yields one bug for each failed check.
 */
package kr.ac.vallavo.jsaf.bug_detector

import kr.ac.vallavo.jsaf.Shell
import kr.ac.vallavo.jsaf.analysis.typing.Natives
import kr.ac.vallavo.jsaf.instrument.DumpedHeapReader
import kr.ac.vallavo.jsaf.nodes_util.Span

/** API checks: snapshot environments (-browser-compatible) and Tizen API versions and privileges. */
object APICompatibilityChecker {
  /**
   * Pairs of environment name and supported API paths, set through setEnviromentList before check
   * runs.
   */
  private var environments = List[(String, Set[String])]()
  /**
   * Ranked from least to most privileged, so a required index above the configured one is a bug.
   */
  private val privileges = List("public", "partner", "platform")

  def setEnviromentList(envs: List[(String, Set[String])]): Unit = environments = envs

  /**
   * Compares dotted versions numerically part by part, treating missing or non-numeric parts as 0.
   * "2.10" than "2.9" gives 10 > 9, so true; "2.0" than "2" is equal, so false.
   */
  private def newer(v: String, than: String): Boolean = {
    val (a, b) = (v.split('.').map(_.toIntOption.getOrElse(0)), than.split('.').map(_.toIntOption.getOrElse(0)))
    a.zipAll(b, 0, 0).find(p => p._1 != p._2).exists(p => p._1 > p._2)
  }

  /** The bugs of the API uses: a known API missing in an environment, a Tizen API too new or too privileged. */
  def check(uses: List[(Span, String)]): List[BugInfo] = {
    val known = Natives.kinds.keySet ++ environments.flatMap(_._2) ++ DumpedHeapReader.apis
    val p = Shell.params
    uses.distinct.flatMap { case (span, path) =>
      // Only paths known from some source are checked, so an unknown path is not reported for
      // every environment.
      val env = environments.collect { case (name, apis) if known(path) && !apis(path) =>
        BugInfo(span, BugKind.APICompatibility, "'" + path + "' is not supported in " + name + ".") }
      // The database lookup yields null for unlisted paths, which Option turns into no Tizen bugs.
      val tizen = Option(p.opt_TizenApisDB.get(path)).toList.flatMap { db =>
        (if (p.opt_TizenApiVersion != null && newer(db.first, p.opt_TizenApiVersion))
          List(BugInfo(span, BugKind.TizenAPIVersion, "'" + path + "' needs Tizen API version " + db.first + "."))
        else Nil) ++
        (if (p.opt_TizenPrivilege != null && privileges.indexOf(db.second) > privileges.indexOf(p.opt_TizenPrivilege))
          List(BugInfo(span, BugKind.TizenAPIPrivilege, "'" + path + "' needs the " + db.second + " privilege."))
        else Nil)
      }
      env ++ tizen
    }
  }
}
