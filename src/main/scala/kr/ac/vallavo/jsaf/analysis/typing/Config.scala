/*
 * Process-wide analysis settings: mode constants that CallContext matches on and names, mutable
 * flags and counts written through the setters, and reset, which Shell.run calls before each run
 * to bring back the defaults.
 */
package kr.ac.vallavo.jsaf.analysis.typing

/** The analysis settings, set by SamsungDTVMain from the command line and read by the analysis. */
object Config {
  /**
   * The values index the name vector in CallContext.getModeName, so their order must stay in step
   * with it.
   */
  val Context_Insensitive = 0
  val Context_OneCallsite = 1
  val Context_KCallsite = 2
  val Context_CallsiteSet = 3
  val Context_OneObject = 4
  val Context_OneObjectTAJS = 5
  val Context_OneCallsiteAndObject = 6
  val Context_KCallsiteAndObject = 7
  val Context_KCallsiteAndIdentity = 8
  val Context_OneCallsiteOrObject = 9
  val Context_Identity = 10
  val Context_Loop = 11

  /**
   * By default a call is told apart by one call site.
   */
  var contextSensitivityMode = Context_OneCallsite
  var contextSensitivityDepth = 1
  var codingGuide, testMode, libMode, loopSensitiveMode, preContextSensitiveMode, unsoundMode, noStopMode = false
  var domMode, widlMode, prejsMode, jqueryMode, domPropMode, disableEventMode, loopMode, tizenMode, tsMode, compareMode = false
  var defaultUnrollingCount = 1
  var defaultForinUnrollingCount = 1
  /**
   * Stays null until setTypingInterface is called.
   */
  var typingInterface: TypingInterface = null

  /** Back to the defaults, for a new run. */
  def reset(): Unit = {
    // Must give every field the same value as its initializer, or a setting from one run carries
    // into the next.
    contextSensitivityMode = Context_OneCallsite; contextSensitivityDepth = 1
    codingGuide = false; testMode = false; libMode = false; loopSensitiveMode = false; preContextSensitiveMode = false
    unsoundMode = false; noStopMode = false; domMode = false; widlMode = false; prejsMode = false; jqueryMode = false
    domPropMode = false; disableEventMode = false; loopMode = false; tizenMode = false; tsMode = false; compareMode = false
    defaultUnrollingCount = 1; defaultForinUnrollingCount = 1; typingInterface = null
  }

  def setContextSensitivityMode(m: Int): Unit = contextSensitivityMode = m
  def setContextSensitivityDepth(d: Int): Unit = contextSensitivityDepth = d
  /**
   * Setters without an argument can only switch a mode on; only reset turns it off again.
   */
  def setCodingGuide: Unit = codingGuide = true
  def setTestMode(b: Boolean): Unit = testMode = b
  def setLibMode(b: Boolean): Unit = libMode = b
  def setLoopSensitiveMode(b: Boolean): Unit = loopSensitiveMode = b
  def setPreContextSensitiveMode(b: Boolean): Unit = preContextSensitiveMode = b
  def setUnsoundMode(b: Boolean): Unit = unsoundMode = b
  def setNoStopMode(b: Boolean): Unit = noStopMode = b
  def setDefaultUnrollingCount(n: Int): Unit = defaultUnrollingCount = n
  def setDefaultForinUnrollingCount(n: Int): Unit = defaultForinUnrollingCount = n
  def setDomMode: Unit = domMode = true
  def setWIDLMode: Unit = widlMode = true
  def setPrejsMode: Unit = prejsMode = true
  def setJQueryMode: Unit = jqueryMode = true
  def setDOMPropMode: Unit = domPropMode = true
  def setDisableEventMode: Unit = disableEventMode = true
  def setLoopMode: Unit = loopMode = true
  def setTizenMode: Unit = tizenMode = true
  def setTSMode: Unit = tsMode = true
  def setCompareMode: Unit = compareMode = true
  def setTypingInterface(t: TypingInterface): Unit = typingInterface = t
}
