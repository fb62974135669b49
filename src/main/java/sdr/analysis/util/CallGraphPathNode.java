/*
 * Records one step of a call-graph path: the AST node making the call and the allocation it
 * targets. Nodes are compared by AST node identity and by target id. Ordering questions go to
 * SharedAccessesSet.happensBefore on the nearest enclosing statements. Helpers walk parent links
 * upward from a node to find enclosing statements or loops.
 */
package sdr.analysis.util;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.WhileStatement;

import sdr.analysis.conflict.SharedAccessesSet;

/**
 * Node in a call graph path object. The target is the allocation the call is
 * made on, or null for the main thread.
 * 
 *
 */
public class CallGraphPathNode {

	public static final String HAPPENS_BEFORE_RELATION_ATTRIBUTE_NAME = "happensBeforeSet";

	public ObjectAllocation target;
	public ASTNode callingNode;

	/**
	 * The target is set to null, which stands for the main thread.
	 */
	public CallGraphPathNode(ASTNode callingNode) {
		this.target = null;
		this.callingNode = callingNode;
	}

	public CallGraphPathNode(ObjectAllocation target, ASTNode callingNode) {
		this.target = target;
		this.callingNode = callingNode;
	}

	public boolean isSameMethod(CallGraphPathNode other) {
		// Only the calling AST node instance is compared; targets are ignored.
		if (this.callingNode == other.callingNode) {
			return true;
		}
		return false;
	}

	/**
	 * Two null targets match, and a null target never matches a non-null one. Otherwise the
	 * allocation ids decide.
	 */
	public boolean isSameAlternative(CallGraphPathNode other) {
		if (this.target == null && other.target == null) {
			return true;
		}

		if (this.target == null || other.target == null) {
			return false;
		}

		if (this.target.getId() == other.target.getId()) {
			return true;
		}
		return false;
	}

	public Statement getParentStatement() {

		// The calling node itself counts if it is a Statement. The result is null when callingNode
		// is null or no ancestor is a statement.
		ASTNode node = this.callingNode;
		while (node != null) {
			if (node instanceof Statement) {
				break;
			}
			node = node.getParent();
		}
		return node != null ? (Statement) node : null;
	}
	
	public Statement getParentLoopLikeStatement(ASTNode node) {

		// The climb starts from the given argument, not from callingNode, and includes it. It does
		// not stop at method or type boundaries.
		while (node != null) {
			if (node instanceof ForStatement 
					|| node instanceof DoStatement 
					|| node instanceof WhileStatement
					|| node instanceof EnhancedForStatement) {
				break;
			}
			node = node.getParent();
		}
		return node != null ? (Statement) node : null;
	}

	public boolean happensBefore(final CallGraphPathNode other) {

		// Both calling nodes must be non-null; otherwise the result is false and no ordering is
		// inferred.
		if (this.callingNode != null && other.callingNode != null) {
			return SharedAccessesSet.happensBefore(this.getParentStatement(), other.getParentStatement());
		}
		return false;
	}

	public boolean happensBefore(final Statement other) {
		if (this.callingNode != null && other != null) {
			return SharedAccessesSet.happensBefore(this.getParentStatement(), other);
		}
		return false;
	}
	
	public boolean happensAfter(final Statement other) {
		if (this.callingNode != null && other != null) {
			// The operands are swapped, so "this after other" is asked as "other before this".
			return SharedAccessesSet.happensBefore(other, this.getParentStatement());
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The calling node's text is followed by the target id, or by "MainThread" for a null
		// target, with no separator.
		sb.append(this.callingNode.toString());
		sb.append(this.target == null ? "MainThread" : this.target.getId());
		return sb.toString();
	}
}
