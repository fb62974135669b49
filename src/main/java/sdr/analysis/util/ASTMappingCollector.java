package sdr.analysis.util;

import java.util.List;
import java.util.Stack;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Initializer;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * AST visitor to collect necessary mappings. The visitor registers method
 * declarations with a body, their formal parameters, and initializers and field
 * declarations of the enclosing type in the {@link ASTMapping} instance.
 * 
 *
 */
public class ASTMappingCollector extends ASTVisitor {

	private ASTMapping astMapping;
	/**
	 * The innermost type being visited; every push in visit is paired with a pop in endVisit so
	 * members attach to the correct nested or anonymous type.
	 */
	private Stack<ITypeBinding> types;

	public ASTMappingCollector(ASTMapping astMapping) {
		this.astMapping = astMapping;
		this.types = new Stack<>();
	}

	public boolean visit(AnonymousClassDeclaration node) {
		types.push(node.resolveBinding());
		return true;
	}

	public void endVisit(AnonymousClassDeclaration node) {
		types.pop();
	}

	public boolean visit(TypeDeclaration node) {
		types.push(node.resolveBinding());
		return true;
	}

	public void endVisit(TypeDeclaration node) {
		types.pop();
	}

	public boolean visit(EnumDeclaration node) {
		types.push(node.resolveBinding());
		return true;
	}

	public void endVisit(EnumDeclaration node) {
		types.pop();
	}

	public boolean visit(MethodDeclaration node) {
		// Abstract, interface and native methods have no body and are not registered, but their
		// children are still visited.
		if (node.getBody() == null) {
			return true;
		}
		astMapping.addMapping(node.resolveBinding(), node);

		// Parameters are registered in declaration order, which fixes their positions in
		// getFormalParameters.
		List<SingleVariableDeclaration> params = node.parameters();
		for (SingleVariableDeclaration param : params) {
			astMapping.addFormalParameter(node.resolveBinding(), param);
		}
		return true;
	}

	public boolean visit(Initializer node) {

		// initializers outside any visited type declaration are skipped
		if (!types.empty()) {
			// Instance and static initializers are attributed to the innermost type, including
			// anonymous classes.
			astMapping.addInitializer(types.peek(), node);
		}
		return true;
	}

	public boolean visit(FieldDeclaration node) {

		// field declarations outside any visited type declaration are skipped
		if (!types.empty()) {
			// Field declarations are registered as initializers so their initializer expressions
			// are analysed with the type.
			astMapping.addInitializer(types.peek(), node);
		}
		return true;
	}
}
