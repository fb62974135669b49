package sdr.analysis.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

/**
 * Abstract object of the points-to analysis: the objects created at one
 * creation site (in one context), the static stub or the type literal of a
 * class, or the one global object that stands for the main thread and static
 * code.
 *
 */
public class ObjectAllocation {

	// pseudo-fields, named so that no Java field can clash with them
	public static final String COLLECTION_ELEMENT = "[collection element]";
	public static final String KEY_ELEMENT = "[key element]";

	private int id;
	private String description;
	private ObjectAllocationFactory.ObjectCreation creation;
	private AllocationContext context;
	ITypeBinding typeBinding;

	private Map<String, Set<ObjectAllocation>> fieldValues = new LinkedHashMap<>();
	private Set<ObjectAllocation> accessingThreads = new HashSet<>();
	private CallGraphPathNode[] path;

	public boolean isUnderstoodAsLoopAllocation = false;

	ObjectAllocation(int id, String description, ObjectAllocationFactory.ObjectCreation creation,
			AllocationContext context, ITypeBinding typeBinding) {
		this.id = id;
		this.description = description;
		this.creation = creation;
		this.context = context;
		this.typeBinding = typeBinding;
	}

	public int getId() {
		return id;
	}

	public boolean isGlobal() {
		return context == null;
	}

	public AllocationContext getContext() {
		return context;
	}

	public ObjectAllocationFactory.ObjectCreation getCreation() {
		return creation;
	}

	public ITypeBinding getTypeBinding() {
		return typeBinding;
	}

	public Set<ObjectAllocation> getFieldValue(String fieldName) {
		return fieldValues.getOrDefault(fieldName, Set.of());
	}

	public void addFieldValue(String fieldName, ObjectAllocation value) {
		fieldValues.computeIfAbsent(fieldName, f -> new HashSet<>()).add(value);
	}

	public void addFieldValue(String fieldName, Set<ObjectAllocation> values) {
		fieldValues.computeIfAbsent(fieldName, f -> new HashSet<>()).addAll(values);
	}

	public void addAccessingThread(ObjectAllocation thread) {
		accessingThreads.add(thread);
	}

	public Set<ObjectAllocation> getAccessingThreads() {
		return accessingThreads;
	}

	public CallGraphPathNode[] getPath() {
		return path;
	}

	public void setPath(CallGraphPathNode[] path) {
		this.path = path;
	}

	/**
	 * Returns the Runnable argument of a thread created with one of the
	 * constructors of Thread that take a Runnable, e.g. <code>new Thread(r)</code>,
	 * or null when the thread's own run method is its entry point.
	 */
	public Expression getRunnableParameter() {
		if (creation == null || !(creation.getCorrespondingASTNode() instanceof ClassInstanceCreation)) {
			return null;
		}
		ClassInstanceCreation node = (ClassInstanceCreation) creation.getCorrespondingASTNode();
		IMethodBinding constructor = node.resolveConstructorBinding();
		if (!TypeBindingUtils.THREAD_CLASS_NAME.equals(constructor.getDeclaringClass().getQualifiedName())) {
			return null;
		}
		ITypeBinding[] parameterTypes = constructor.getParameterTypes();
		List<Expression> arguments = node.arguments();
		for (int i = 0; i < parameterTypes.length; i++) {
			if (TypeBindingUtils.RUNNABLE_INTERFACE_NAME.equals(parameterTypes[i].getQualifiedName())) {
				return arguments.get(i);
			}
		}
		return null;
	}

	public boolean isLoopAllocation() {
		return (creation != null && ASTUtils.isInLoop(creation.getCorrespondingASTNode())) || isUnderstoodAsLoopAllocation;
	}

	public boolean isShadowThread() {
		return creation != null && creation.isLoopShadow();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append(id).append(": ").append(description);
		if (context != null) {
			sb.append(" [context ").append(context.getObjectContext().getId()).append(", thread ")
					.append(context.getThreadContext().getId()).append("]");
		}
		fieldValues.forEach((field, values) -> sb.append(" ").append(field).append("->")
				.append(values.stream().map(v -> v.getId() + "").sorted().collect(Collectors.joining(",", "{", "}"))));
		return sb.toString();
	}
}
