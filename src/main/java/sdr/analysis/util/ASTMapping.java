package sdr.analysis.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;

/**
 * Utility class that holds AST related mappings.
 * 
 *
 */
public class ASTMapping {

	/**
	 * One list shared by every failed lookup, so callers must not add to a list returned for an
	 * unknown key.
	 */
	private static List EMPTY_LIST = new LinkedList<>();

	// maps from method binding keys to method declarations
	private Map<String, MethodDeclaration> methodASTMapping;

	// maps from method binding keys to sequences of formal parameters
	private Map<String, List<SimpleName>> methodFormalParameterMapping;

	// map from type binding keys to list of initializers
	private Map<String, List<BodyDeclaration>> instanceInitializers;

	// map from type binding keys to list of initializers
	private Map<String, List<BodyDeclaration>> staticInitializers;

	/**
	 * Kept in visit order; getStaticEntryPoint returns the first match.
	 */
	private List<MethodDeclaration> staticEntryPoints;

	public ASTMapping() {
		methodASTMapping = new HashMap<>();
		methodFormalParameterMapping = new HashMap<>();
		instanceInitializers = new HashMap<>();
		staticInitializers = new HashMap<>();
		staticEntryPoints = new LinkedList<>();
	}

	/**
	 * Returns the first main method whose declaring class name contains the
	 * given name, throws a {@link IllegalStateException} if there is no such
	 * method.
	 * 
	 * @param classLikeName name of the class-like object
	 * @return the first main method declared in a class-like object with the
	 *         given name.
	 */
	public MethodDeclaration getStaticEntryPoint(String classLikeName) {

		Optional<MethodDeclaration> result = staticEntryPoints.stream()
				.filter(d -> d.resolveBinding().getDeclaringClass().getQualifiedName().contains(classLikeName))
				.findFirst();

		if (result.isEmpty()) {
			throw new IllegalStateException("no static entry point found for " + classLikeName);
		} else {
			return result.get();
		}
	}

	public void addInitializer(ITypeBinding binding, BodyDeclaration initializer) {
		// Field declarations and initializer blocks are split by their static modifier and kept in
		// visit order per type key.
		if (Modifier.isStatic(initializer.getModifiers())) {
			staticInitializers.computeIfAbsent(binding.getKey(), k -> new LinkedList<>()).add(initializer);
		} else {
			instanceInitializers.computeIfAbsent(binding.getKey(), k -> new LinkedList<>()).add(initializer);
		}
	}

	public void addMapping(IMethodBinding binding, MethodDeclaration node) {
		// Stored under the declaring binding's key; lookups normalize to the same key via
		// getMethodDeclaration.
		methodASTMapping.put(binding.getKey(), node);
		if (MethodBindingUtils.isMain(binding)) {
			staticEntryPoints.add(node);
		}
	}

	public void addFormalParameter(IMethodBinding binding, SingleVariableDeclaration formalParam) {
		// Parameter order is the order of calls, which the collector makes in declaration order.
		List<SimpleName> formalParams = methodFormalParameterMapping.computeIfAbsent(binding.getKey(),
				k -> new LinkedList<>());
		formalParams.add(formalParam.getName());
	}

	public MethodDeclaration getMethodAST(IMethodBinding binding) {
		// getMethodDeclaration maps a parameterized or generic instance to its declaration, whose
		// key matches the stored one.
		return methodASTMapping.get(binding.getMethodDeclaration().getKey());
	}

	@SuppressWarnings("unchecked")
	public List<SimpleName> getFormalParameters(IMethodBinding binding) {
		return methodFormalParameterMapping.getOrDefault(binding.getMethodDeclaration().getKey(), EMPTY_LIST);
	}

	@SuppressWarnings("unchecked")
	public List<BodyDeclaration> getInstanceInitializers(ITypeBinding binding) {
		return instanceInitializers.getOrDefault(binding.getKey(), EMPTY_LIST);
	}

	@SuppressWarnings("unchecked")
	public List<BodyDeclaration> getStaticInitializers(ITypeBinding binding) {
		return staticInitializers.getOrDefault(binding.getKey(), EMPTY_LIST);
	}
	
	public List<BodyDeclaration> getAllStaticInitializers() {
		// Order across types follows HashMap iteration and is unspecified; order within a type is
		// kept.
		return staticInitializers.values().stream()
				.flatMap(l -> l.stream())
				.collect(Collectors.toList());
	}

}
