/*
 * Puts a small JavaScript model of jQuery before a program so that calls through $ and jQuery
 * reach analyzable code. The model is parsed under its own file name, and that name marks a
 * program as already holding it.
 */
package kr.ac.vallavo.jsaf.dtv

import kr.ac.vallavo.jsaf.nodes.Program

/** A small jQuery model, in JavaScript, bundled as file __jquery__.js. */
class APIModeling {
  /**
   * File name carried by the spans of the parsed model; addJqueryStub looks for it to skip
   * programs that already include the model.
   */
  private val file = "__jquery__.js"
  /**
   * Selectors resolve only by id (leading '#') or to the first element with a tag name, so each
   * wrapper holds at most one element, length 1 or 0; styling and structure methods just return
   * the wrapper.
   */
  private val js = """function jQuery(s, c) { return new jQuery.fn.init(s, c); }
var $ = jQuery;
function __jqSelf() { return this; }
function __jqEvent(t) { return function(f) { return f ? this.on(t, f) : this; }; }
function __jqProp(p) { return function(v) { var e = this[0]; if (v === undefined) return e ? e[p] : undefined; if (e) e[p] = v; return this; }; }
jQuery.fn = jQuery.prototype = {
  init: function(s, c) {
    var e = s;
    if (typeof s == "function") { s(jQuery); e = document; }
    else if (typeof s == "string") e = s.charAt(0) == "#" ? document.getElementById(s.substring(1)) : document.getElementsByTagName(s)[0];
    this[0] = e; this.length = e ? 1 : 0; return this;
  },
  ready: function(f) { f(jQuery); return this; },
  on: function(t, s, f) { if (typeof s == "function") f = s; if (this[0]) this[0].addEventListener(t, f, false); return this; },
  each: function(f) { if (this[0]) f.call(this[0], 0, this[0]); return this; },
  get: function(i) { return this[0]; },
  find: function(s) { return jQuery(s); },
  html: __jqProp("innerHTML"), text: __jqProp("innerHTML"), val: __jqProp("value"),
  attr: function(n, v) { var e = this[0]; if (v === undefined) return e ? e.getAttribute(n) : undefined; if (e) e.setAttribute(n, v); return this; },
  css: __jqSelf, show: __jqSelf, hide: __jqSelf, addClass: __jqSelf, removeClass: __jqSelf, toggleClass: __jqSelf,
  append: __jqSelf, prepend: __jqSelf, remove: __jqSelf, empty: __jqSelf, fadeIn: __jqSelf, fadeOut: __jqSelf,
  animate: __jqSelf, parent: __jqSelf, children: __jqSelf, eq: __jqSelf, first: __jqSelf, last: __jqSelf,
  click: __jqEvent("click"), keydown: __jqEvent("keydown"), keyup: __jqEvent("keyup"), change: __jqEvent("change"),
  focus: __jqEvent("focus"), blur: __jqEvent("blur"), load: __jqEvent("load"), submit: __jqEvent("submit")
};
jQuery.fn.bind = jQuery.fn.live = jQuery.fn.on;
jQuery.fn.init.prototype = jQuery.fn;
jQuery.each = function(o, f) { for (var k in o) f.call(o[k], k, o[k]); return o; };
"""
  def addJqueryStub(program: Program): Program =
    // Only top-level statements are checked; otherwise the model is parsed and wrapped before the
    // program, and the program's own info is kept.
    if (program.body.stmts.exists(_.info.span.getFileName == file)) program
    else DTV.wrap(List(DTV.parse(js, file)), program, Nil)
}
