package sdr.analysis.util;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.Modifier;

public class MethodBindingUtils {
	
	
	/**
	 * We use the following definition of thread starts:
	 * 
	 * <ul>
	 * <li> The class extends Thread
	 * <li> There is a non-static method with declaration:
	 * 		<code>
	 *      void start()
	 *      </code>
	 * </ul>
	 * 
	 * This method checks if the @e binding object corresponds to a method that is a thread start.
	 * 
	 * @param binding the binding in question
	 * @return true, iff the binding corresponds to a start method
	 */
	public static boolean isThreadStart(IMethodBinding binding) {
		
		boolean isThread = TypeBindingUtils.extendsThread(binding.getDeclaringClass());
		boolean isStartMethodName = THREAD_START_METHOD_NAME.equals(binding.getName());
		boolean isVoidReturnType = "void".equals(binding.getReturnType().getQualifiedName());
		boolean hasZeroParams = binding.getParameterTypes().length == 0;
		boolean isNotStatic = !Modifier.isStatic(binding.getModifiers());
				
		return (isThread && isStartMethodName && isVoidReturnType && hasZeroParams && isNotStatic);
		
	}
	
	
	/**
	 * We use the following definition of run methods:
	 * 
	 * <ul>
	 * <li> The class implements Runnable
	 * <li> There is a non-static method with declaration:
	 * 		<code>
	 *      void run()
	 *      </code>
	 * </ul>
	 * 
	 * This method checks if the @e binding object corresponds to a method that is a run method.
	 * 
	 * @param binding the binding in question
	 * @return true, iff the binding corresponds to a run method
	 */
	public static boolean isRunMethod(IMethodBinding binding) {
		
		boolean isRunnable = TypeBindingUtils.implementsRunnable(binding.getDeclaringClass());
		boolean isRunMethodName = RUNNABLE_RUN_METHOD_NAME.equals(binding.getName());
		boolean isVoidReturnType = "void".equals(binding.getReturnType().getQualifiedName());
		boolean hasZeroParams = binding.getParameterTypes().length == 0;
		boolean isNotStatic = !Modifier.isStatic(binding.getModifiers());
				
		return (isRunnable && isRunMethodName && isVoidReturnType && hasZeroParams && isNotStatic);
		
	}
	
	
	
	
	public static boolean isDefaultConstructor(IMethodBinding binding) {
		
		if (binding.isConstructor() && binding.getParameterTypes().length == 0) {
			return true;
		}

		return false;
		
	}
	
	
	public static IMethodBinding getThreadStartMethod(ITypeBinding typeBinding) {
		
		if (!TypeBindingUtils.extendsThread(typeBinding)) {
			return null;
		}
		
		for (IMethodBinding methodBinding : typeBinding.getDeclaredMethods()) {
			if (isThreadStart(methodBinding)) {
				return methodBinding;
			}
		}

		return getThreadStartMethod(typeBinding.getSuperclass());

	}

	
	public static final String STRING_CLASS_NAME = "java.lang.String";
	
	public static final String THREAD_START_METHOD_NAME = "start";
	public static final String RUNNABLE_RUN_METHOD_NAME = "run";
	
	public static final String MAIN_METHOD_NAME = "main";
	
	
	public static boolean isMain(IMethodBinding binding) {
		
		boolean isVoidReturnType = "void".equals(binding.getReturnType().getQualifiedName());
		boolean isMainMethodName = MAIN_METHOD_NAME.equals(binding.getName());
		boolean isStatic = Modifier.isStatic(binding.getModifiers());
		
		ITypeBinding[] params = binding.getParameterTypes();		
		boolean correctParameter = params.length == 1 && 
								((params[0].isArray() && STRING_CLASS_NAME.equals(params[0].getElementType().getQualifiedName())) ||
								 STRING_CLASS_NAME.equals(params[0].getQualifiedName()) 
								  && binding.isVarargs());
		
		return isVoidReturnType && isMainMethodName && isStatic && correctParameter;
		
	}
	
	
	/**
	 * Checks if two method bindings have a matching signature, that is
	 * <ul>
	 *  <li> same name
	 *  <li> same parameter types
	 *  <li> same thrown exception types
	 * </ul>
	 */
	public static boolean haveMatchingSignatures(IMethodBinding binding1, IMethodBinding binding2) {
		
		ITypeBinding[] exceptionTypes1 = binding1.getExceptionTypes();
		ITypeBinding[] parameterTypes1 = binding1.getParameterTypes();
		String methodName1 = binding1.getName();
		
		ITypeBinding[] exceptionTypes2 = binding2.getExceptionTypes();
		ITypeBinding[] parameterTypes2 = binding2.getParameterTypes();
		String methodName2 = binding2.getName();
		
		if (methodName1.equals(methodName2) && 
			exceptionTypes1.length == exceptionTypes2.length && 
			parameterTypes1.length == parameterTypes2.length) {

			for (int i = 0 ; i < parameterTypes1.length ; i++) {
				if (!parameterTypes1[i].isEqualTo(parameterTypes2[i])) {
					return false;
				}
			}

			for (int i = 0 ; i < exceptionTypes1.length ; i++) {
				if (!exceptionTypes1[i].isEqualTo(exceptionTypes2[i])) {
					return false;
				}
			}

			return true;

		}
		
		return false;
		
	}
	
	
}
