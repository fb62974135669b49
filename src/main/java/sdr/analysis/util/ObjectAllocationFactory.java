package sdr.analysis.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.TypeLiteral;

import sdr.analysis.CONFIG;

/**
 * Creates the abstract objects of the points-to analysis. The same creation
 * site (and, when objects are differentiated by context, the same context)
 * always yields the same object, so that the iterations of the analysis
 * converge.
 *
 */
public class ObjectAllocationFactory {

	/**
	 * A creation site: the AST node that creates the object, the type of the
	 * created object, and whether it is the loop shadow of the site.
	 */
	public static class ObjectCreation {
		private ASTNode node;
		private ITypeBinding typeBinding;
		private boolean loopShadow;

		private ObjectCreation(ASTNode node, ITypeBinding typeBinding, boolean loopShadow) {
			this.node = node;
			this.typeBinding = typeBinding;
			this.loopShadow = loopShadow;
		}

		// a class instance or array creation
		public ObjectCreation(Expression node) {
			this(node, node.resolveTypeBinding(), false);
		}

		// the arrays contained in a 2-dimensional array, and synthetic objects returned by library methods
		public ObjectCreation(Expression node, ITypeBinding type) {
			this(node, type, false);
		}

		public ASTNode getCorrespondingASTNode() {
			return node;
		}

		public ITypeBinding resolveTypeBinding() {
			return typeBinding;
		}

		/**
		 * Returns the twin of this creation site, which stands for a second
		 * object created by the same site in a loop.
		 */
		public ObjectCreation getLoopShadowCreation() {
			return new ObjectCreation(node, typeBinding, true);
		}

		boolean isLoopShadow() {
			return loopShadow;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ObjectCreation) {
				ObjectCreation other = (ObjectCreation) obj;
				return node == other.node && loopShadow == other.loopShadow
						&& typeBinding.getKey().equals(other.typeBinding.getKey());
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hash(node, typeBinding.getKey(), loopShadow);
		}

		@Override
		public String toString() {
			String text = node.toString();
			int newline = text.indexOf('\n');
			return (newline < 0 ? text : text.substring(0, newline)) + " : " + typeBinding.getName()
					+ (loopShadow ? " (loop shadow)" : "");
		}
	}

	private int nextId = 0;
	private ObjectAllocation globalObject = new ObjectAllocation(nextId++, "global (main thread and static code)", null, null, null);

	public final AllocationContext DEFAULT_CONTEXT = new AllocationContext(globalObject, globalObject);

	private List<ObjectAllocation> allObjects = new ArrayList<>(List.of(globalObject));
	private Map<Object, ObjectAllocation> instanceObjects = new LinkedHashMap<>();
	private Map<String, ObjectAllocation> staticStubs = new HashMap<>();
	private Map<String, ObjectAllocation> typeLiterals = new HashMap<>();

	private ObjectAllocation create(String description, ObjectCreation creation, AllocationContext context, ITypeBinding typeBinding) {
		ObjectAllocation object = new ObjectAllocation(nextId++, description, creation, context, typeBinding);
		allObjects.add(object);
		return object;
	}

	public ObjectAllocation getInstanceObject(ObjectCreation creation, AllocationContext context) {
		Object key = CONFIG.differentiateObjectAllocationsByContext ? List.of(creation, context) : creation;
		return instanceObjects.computeIfAbsent(key, k -> create(creation.toString(), creation, context, creation.resolveTypeBinding()));
	}

	/**
	 * Returns the object that holds the static fields of the given class.
	 */
	public ObjectAllocation getStaticStub(ITypeBinding type) {
		return staticStubs.computeIfAbsent(type.getTypeDeclaration().getKey(),
				k -> create("static " + type.getQualifiedName(), null, DEFAULT_CONTEXT, type));
	}

	/**
	 * Returns the one object for the class literal of the given class, which is
	 * also the lock of its static synchronized methods.
	 */
	public ObjectAllocation getTypeLiteral(ITypeBinding type) {
		return typeLiterals.computeIfAbsent(type.getTypeDeclaration().getKey(),
				k -> create(type.getTypeDeclaration().getQualifiedName() + ".class", null, DEFAULT_CONTEXT, type));
	}

	public ObjectAllocation getTypeLiteral(TypeLiteral literal) {
		ObjectAllocation object = getTypeLiteral(literal.getType().resolveBinding());
		// the literal knows the type of the object: Class<T>
		object.typeBinding = literal.resolveTypeBinding();
		return object;
	}

	public Collection<ObjectAllocation> getAllObjects() {
		return allObjects;
	}

	public Collection<ObjectAllocation> getAllInstanceObjects() {
		return instanceObjects.values();
	}
}
