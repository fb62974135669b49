/*
 * Records one read or write of a field, or of a collection element when the field binding is null.
 * It keeps the accessed base objects, the locks held, the thread and the expression node. Helper
 * methods walk up the AST from that node to report the enclosing statement, the enclosing method
 * or type, or a "Class:line" position. Equality and hashing are built from the same parts, so
 * equal accesses hash alike and duplicate accesses collapse in hash sets.
 */
package sdr.analysis.conflict;

import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.TypeDeclaration;

import sdr.analysis.util.CallGraphPathNode;
import sdr.analysis.util.ObjectAllocation;

public class SharedAccess {
	private IVariableBinding fieldBinding;
	private Set<ObjectAllocation> baseObjects;
	private ACCESS_TYPE accessType;
	private LockSituation locks;
	private ObjectAllocation thread;
	private Expression location;
	private CallGraphPathNode[] callPath;

	public enum ACCESS_TYPE {
		READ, WRITE
	}

	/**
	 * The call path is set after construction and plays no part in equals or hashCode.
	 */
	public void setCallPath(CallGraphPathNode[] callPath) {
		this.callPath = callPath;
	}

	public CallGraphPathNode[] getCallPath() {
		return callPath;
	}

	// TODO is it necessary to store the thread here?
	public SharedAccess(IVariableBinding fieldBinding, Set<ObjectAllocation> baseObjects, ACCESS_TYPE accessType, LockSituation locks,
			ObjectAllocation thread, Expression location) {
		this.fieldBinding = fieldBinding;
		this.baseObjects = baseObjects;
		this.accessType = accessType;
		this.locks = locks;
		this.thread = thread;
		this.location = location;
	}

	/**
	 * Climbs parent links from the access expression to the first Statement. It returns null when
	 * there is none, for example for an access in a field initializer.
	 */
	public Statement getEnclosingStatement() {
		ASTNode enclosing = location.getParent();
		while (enclosing != null && !(enclosing instanceof Statement)) {
			enclosing = enclosing.getParent();
		}
		return enclosing != null ? (Statement) enclosing : null;
	}

	/**
	 * Precondition: a MethodDeclaration or TypeDeclaration must enclose the location. Otherwise
	 * the climb passes the root and getParent is called on null. A method gives "[Declaring] "
	 * plus the binding text, and a type gives something like "[Counter] initializer".
	 */
	public String getEnclosingMethodOrType() {
		ASTNode enclosing = location.getParent();
		while (!(enclosing instanceof MethodDeclaration) && !(enclosing instanceof TypeDeclaration)) {
			enclosing = enclosing.getParent();
		}
		if (enclosing instanceof MethodDeclaration) {
			MethodDeclaration methodDeclaration = (MethodDeclaration) enclosing;
			IMethodBinding methodBinding = methodDeclaration.resolveBinding();
			return "[" + methodBinding.getDeclaringClass().getName() + "] " + methodBinding.toString();
		} else {
			TypeDeclaration typeDeclaration = (TypeDeclaration) enclosing;
			ITypeBinding typeBinding = typeDeclaration.resolveBinding();
			return "[" + typeBinding.getName() + "] " + "initializer";
		}
	}

	/**
	 * Climbs to the CompilationUnit to map the start offset to a line. It takes the class name
	 * from the compilation unit's element name, which is the file name.
	 */
	public static String getClassWithLineNumber(ASTNode location) {
		ASTNode compilationUnit = location;
		while (!(compilationUnit instanceof CompilationUnit)) {
			compilationUnit = compilationUnit.getParent();
		}

		CompilationUnit cu = (CompilationUnit) compilationUnit;
		int lineNumber = cu.getLineNumber(location.getStartPosition());
		String className = cu.getJavaElement().getElementName();

		return className.substring(0, className.length() - 5) + ":" + lineNumber;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("threadId: " + thread.getId()).append("\n");
		sb.append("fieldName: ").append(this.fieldBinding).append("\n");
		sb.append("objects: ").append(getBaseObjectKey()).append("\n");
		sb.append("accessType: ").append(this.accessType).append("\n");
		sb.append(this.locks).append("\n");
		sb.append(this.getEnclosingStatement()).append("\n");
		return sb.toString();
	}

	/**
	 * Joins the base object ids as strings after sorting them, so the key does not depend on set
	 * order. Because the sort is by text, ids 2 and 10 give "10|2".
	 */
	private String getBaseObjectKey() {
		return baseObjects.stream().map(b -> b.getId() + "").sorted().collect(Collectors.joining("|"));
	}

	public IVariableBinding getFieldBinding() {
		return fieldBinding;
	}

	public Set<ObjectAllocation> getBaseObjects() {
		return baseObjects;
	}

	public ACCESS_TYPE getAccessType() {
		return accessType;
	}

	public LockSituation getLocks() {
		return locks;
	}

	public ASTNode getLocation() {
		return location;
	}

	/**
	 * Two accesses are equal when their field bindings are both null or isEqualTo each other, and
	 * their sorted base object ids, lock text and access type match. Their location must also be
	 * the very same node. The thread and call path are not compared.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SharedAccess) {
			SharedAccess other = (SharedAccess) obj;
			if ((getFieldBinding() == null && other.getFieldBinding() == null
					|| (getFieldBinding() != null && other.getFieldBinding() != null
							&& getFieldBinding().isEqualTo(other.getFieldBinding())))
					&& getBaseObjectKey().equals(other.getBaseObjectKey())
					&& this.getLocks().toString().equals(other.getLocks().toString())
					&& this.getAccessType() == other.getAccessType() && this.getLocation() == other.getLocation()) {
				return true;
			}
			else
			{
				return false;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Uses the same parts as equals. A null binding is keyed by
		// ObjectAllocation.COLLECTION_ELEMENT, and the location is added through its own hashCode,
		// which matches the identity check in equals.
		String key = getFieldBinding() == null ? ObjectAllocation.COLLECTION_ELEMENT : getFieldBinding().getKey();
		key += "&" + getBaseObjectKey();
		key += "&" + getLocks().toString();
		key += "&" + getAccessType();
		key += "&" + getLocation().hashCode() ;
		return key.hashCode();
	}
}
