package sdr.analysis.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.IMethodBinding;

import sdr.analysis.CONFIG;

/**
 * Guards a program traversal against endless recursion: a method is not
 * entered while it is already being visited in an equal context. With
 * {@link CONFIG#ignoreMethodsWithPrimitiveTypes}, a method with primitive
 * arguments and a primitive return value is visited only once.
 *
 */
public class MethodVisitorGuard {

	private Set<List<Object>> activeMethods = new HashSet<>();
	private Set<String> visitedPrimitiveMethods = new HashSet<>();

	public void reset() {
		activeMethods.clear();
		visitedPrimitiveMethods.clear();
	}

	public boolean enter(IMethodBinding method, AllocationContext context) {
		String key = method.getMethodDeclaration().getKey();
		if (CONFIG.ignoreMethodsWithPrimitiveTypes && hasOnlyPrimitiveTypes(method)
				&& !visitedPrimitiveMethods.add(key)) {
			return false;
		}
		return activeMethods.add(List.of(key, context));
	}

	public void leave(IMethodBinding method, AllocationContext context) {
		activeMethods.remove(List.of(method.getMethodDeclaration().getKey(), context));
	}

	private static boolean hasOnlyPrimitiveTypes(IMethodBinding method) {
		return !method.isConstructor() && method.getReturnType().isPrimitive()
				&& Arrays.stream(method.getParameterTypes()).allMatch(t -> t.isPrimitive());
	}
}
