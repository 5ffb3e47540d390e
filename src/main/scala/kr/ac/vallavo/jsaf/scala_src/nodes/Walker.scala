/*
 * TopLevel is rebuilt from its three walked lists. Any other node passes its walked fields, in
 * order, to its class's first constructor, and any non-node value is returned as is. A subclass
 * overrides walk for chosen values and defers to super for the rest.
 */
package kr.ac.vallavo.jsaf.scala_src.nodes

import kr.ac.vallavo.jsaf.nodes.ASTNode

/** Rebuilds a node from its walked children; Lists and Options are walked element-wise. */
trait Walker {
  def walk(node: Any): Any = node match {
    case l: List[_] => l.map(walk)
    case o: Option[_] => o.map(walk)
    case t: kr.ac.vallavo.jsaf.nodes.TopLevel => kr.ac.vallavo.jsaf.nodes.TopLevel(
      walk(t.fds).asInstanceOf[List[kr.ac.vallavo.jsaf.nodes.FunDecl]],
      walk(t.vds).asInstanceOf[List[kr.ac.vallavo.jsaf.nodes.VarDecl]],
      walk(t.stmts).asInstanceOf[List[kr.ac.vallavo.jsaf.nodes.SourceElements]])
    case n: ASTNode =>
      val kids = n.productIterator.map(walk).map(_.asInstanceOf[AnyRef]).toArray
      n.getClass.getConstructors.head.newInstance(kids: _*)
    case _ => node
  }
}
