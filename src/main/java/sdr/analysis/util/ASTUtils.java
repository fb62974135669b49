/*
 * Tells whether an AST node sits inside a for, while, do or enhanced-for loop within its own
 * enclosing method or type.
 */
package sdr.analysis.util;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;

public class ASTUtils {

	public static boolean isInLoop(ASTNode node) {
		if (node != null) {
			ASTNode parent = node.getParent();
			// The search starts at the parent, so a loop node does not count as inside itself. It
			// stops at the first MethodDeclaration or TypeDeclaration, so loops outside the
			// enclosing method are ignored. A null node gives false.
			while (parent != null && !(parent instanceof MethodDeclaration) && !(parent instanceof TypeDeclaration)) {
				if (parent instanceof ForStatement || parent instanceof WhileStatement
						|| parent instanceof DoStatement || parent instanceof EnhancedForStatement) {
					return true;
				}
				parent = parent.getParent();
			}
		}
		return false;
	}
}
