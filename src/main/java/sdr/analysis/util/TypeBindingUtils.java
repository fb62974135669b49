package sdr.analysis.util;

import java.util.function.Predicate;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;

public class TypeBindingUtils {

	public static final String THREAD_CLASS_NAME = "java.lang.Thread";
	public static final String RUNNABLE_INTERFACE_NAME = "java.lang.Runnable";

	/**
	 * Checks if the type is Thread or a subclass of Thread.
	 */
	public static boolean extendsThread(ITypeBinding type) {
		return hasSuperType(type, t -> THREAD_CLASS_NAME.equals(t.getTypeDeclaration().getQualifiedName()));
	}

	public static boolean implementsRunnable(ITypeBinding type) {
		return hasSuperType(type, t -> RUNNABLE_INTERFACE_NAME.equals(t.getTypeDeclaration().getQualifiedName()));
	}

	/**
	 * Checks if superType is the type itself or one of its superclasses or
	 * interfaces.
	 */
	public static boolean isSuperOrSameClass(ITypeBinding type, ITypeBinding superType) {
		return hasSuperType(type, t -> t.getTypeDeclaration().isEqualTo(superType.getTypeDeclaration()));
	}

	private static boolean hasSuperType(ITypeBinding type, Predicate<ITypeBinding> matches) {
		if (type == null) {
			return false;
		}
		if (matches.test(type) || hasSuperType(type.getSuperclass(), matches)) {
			return true;
		}
		for (ITypeBinding superInterface : type.getInterfaces()) {
			if (hasSuperType(superInterface, matches)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves the method that a call of the given method on an object of the
	 * given type executes: the first method with a matching signature from the
	 * type upwards through its superclasses, or null if there is none.
	 */
	public static IMethodBinding resolveVirtualMethod(ITypeBinding type, IMethodBinding method) {
		return findMethod(type, candidate -> MethodBindingUtils.haveMatchingSignatures(candidate, method));
	}

	/**
	 * Returns the run method that the type declares or inherits, or null.
	 */
	public static IMethodBinding getRunMethod(ITypeBinding type) {
		return findMethod(type, MethodBindingUtils::isRunMethod);
	}

	private static IMethodBinding findMethod(ITypeBinding type, Predicate<IMethodBinding> matches) {
		for (ITypeBinding t = type; t != null; t = t.getSuperclass()) {
			for (IMethodBinding candidate : t.getDeclaredMethods()) {
				if (matches.test(candidate)) {
					return candidate;
				}
			}
		}
		return null;
	}
}
