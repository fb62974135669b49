/*
 * Attaches to each statement a property holding the set of statements that follow it within the
 * same method or loop body, in source preorder. Method declarations push a list that preVisit2
 * fills with non-Block statements. endVisit pops the list and builds each set. Loop statements are
 * collected, but their bodies are cut off from the traversal. handleLoopBody relates the body's
 * direct statements itself and runs a fresh builder over the body for nested loops.
 */
package sdr.analysis.happensbefore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.WhileStatement;

public class HappensBeforeRelationBuilder extends ASTVisitor {
	public static final String HAPPENS_BEFORE_RELATION_ATTRIBUTE_NAME  = "happensBeforeSet";
	
	/**
	 * One list per open method, filled only while the stack is non-empty, so statements outside
	 * methods are ignored.
	 */
	private Stack<List<Statement>> blockStack = new Stack<>();
	
	private void handleLoopBody(Statement bodyStmt) {
		// each statement of the loop body gets the set of statements after it
		List<Statement> stmtList = new ArrayList<>();
		// A body that is not a Block leaves the list empty, so its statement gets no property
		// here.
		if (bodyStmt instanceof Block) {
			Block block = (Block) bodyStmt;
			for (Statement stmt : (List<Statement>) block.statements()) {
				stmtList.add(stmt);
			}
		}
		for (int i = 0; i < stmtList.size(); i++) {
			Statement stmt1 = stmtList.get(i);
			Set<Statement> happensBeforeSet = new HashSet<>();
			stmt1.setProperty(HAPPENS_BEFORE_RELATION_ATTRIBUTE_NAME, happensBeforeSet);
			for (int j = i + 1; j < stmtList.size(); j++) {
				happensBeforeSet.add(stmtList.get(j));
			}
		}
		// loops nested in the body get their own relation
		bodyStmt.accept(new HappensBeforeRelationBuilder());
	}
	
	/**
	 * Returning false keeps the body's statements out of the enclosing method's list.
	 */
	public boolean visit(ForStatement node) {
		handleLoopBody(node.getBody());
		return false;
	}

	public boolean visit(DoStatement node) {
		handleLoopBody(node.getBody());
		return false;
	}
	
	public boolean visit(WhileStatement node) {
		handleLoopBody(node.getBody());
		return false;
	}
	
	public boolean visit(EnhancedForStatement node) {
		handleLoopBody(node.getBody());
		return false;
	}
	
	public boolean visit(AnonymousClassDeclaration node) {
		// no need to visit anonymous classes
		return false;
	}
	
	public boolean visit(TypeDeclaration node) {
		// Member types are traversed so their methods are processed, while local types are
		// skipped.
		return !node.isLocalTypeDeclaration();
	}

	public boolean visit(MethodDeclaration node) {
		blockStack.push(new ArrayList<>());
		return true;
	}
	
	public void endVisit(MethodDeclaration node) {
		// Example: a; if (c) { b; } d; collects a, if, b, d, so a maps to {if, b, d} and d maps to
		// an empty set.
		List<Statement> stmtList = blockStack.pop();
		for (int i = 0; i < stmtList.size(); i++) {
			Statement stmt1 = stmtList.get(i);
			Set<Statement> happensBeforeSet = new HashSet<>();
			stmt1.setProperty(HAPPENS_BEFORE_RELATION_ATTRIBUTE_NAME, happensBeforeSet);
			for (int j = i + 1; j < stmtList.size(); j++) {
				happensBeforeSet.add(stmtList.get(j));
			}
		}
	}
	
	public boolean preVisit2(ASTNode node) {
		if (node instanceof Statement) {
			// Blocks are left out, so only the statements inside them are related.
			if (!(node instanceof Block) && blockStack.size() > 0) {
				blockStack.peek().add((Statement) node);
			}
		}
		return true;
	}
	
}
