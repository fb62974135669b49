/*
 * Global mutable switches and limits for the analysis.
 */
package sdr.analysis;

public class CONFIG {	
	
	public static boolean ignoreAssignmentsInConstructors = false;
	public static boolean useNaiveHappensBeforeRelation = !true;
	/**
	 * This and objectCreationRecursionLimit are never initialized here, so they start at zero.
	 */
	public static int andersonAnalysisIterationLimit;
	public static boolean ignoreMethodsWithPrimitiveTypes = !true;
	public static int objectCreationRecursionLimit;
	
	public static boolean differentiateObjectAllocationsByContext = !true;
	public static boolean useOnlyGlobalContext = false;
	

}
