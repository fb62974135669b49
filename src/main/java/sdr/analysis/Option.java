/*
 * Describes one typed configuration option of the analysis, holding a lookup id, a readable name,
 * a description and a default value, all fixed at construction. The static constants list the
 * known options, each with its id as its own String constant beside it. Options cannot be changed
 * after construction because the class has no setters.
 */
package sdr.analysis;

/**
 * The class Option describes the configuration options of
 * the data race analysis.
 * 
 *
 * @param <T> type of the option value
 */
public class Option<T> {

	/**
	 * The key under which this option is looked up, such as "andersonAnalysisIterationLimit".
	 */
	private String id;
	private String name;
	private String description;
	private T defaultValue;
	
	public Option(String id, String name, String description, T defaultValue) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.defaultValue = defaultValue;
	}
	
	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}
	
	public String getId() {
		return id;
	}

	/**
	 * Returns Object rather than T, so callers must cast the value, for example to Boolean or
	 * Integer.
	 */
	public Object getDefaultValue() {
		return defaultValue;
	}
	
	/**
	 * The id is a compile-time String constant, so it can be used where Java requires a constant
	 * expression, such as switch labels or annotation values.
	 */
	public static final String IGNORE_ASSIGNMENTS_IN_CONSTRUCTORS_ID = "ignoreAssignmentsInConstructors";
	
	/**
	 * Defaults to true, so assignments in constructors are ignored unless this is turned off.
	 */
	public static final Option<Boolean> IGNORE_ASSIGNMENTS_IN_CONSTRUCTORS = new Option<>(IGNORE_ASSIGNMENTS_IN_CONSTRUCTORS_ID,
			"ignore assignments in constructors",
			"ignore assignments in constructors while performing the conflict analysis",
			true);

	public static final String ANDERSON_ANALYSIS_ITERATION_LIMIT_ID = "andersonAnalysisIterationLimit";
	
	/**
	 * Caps the Anderson analysis at five iterations by default.
	 */
	public static final Option<Integer> ANDERSON_ANALYSIS_ITERATION_LIMIT = new Option<>(ANDERSON_ANALYSIS_ITERATION_LIMIT_ID,
			"anderson analysis iteration limit",
			"the maximal number of iterations the anderson analysis will perform",
			5);
	
	public static final String IGNORE_METHODS_WITH_PRIMITIVE_TYPES_ID = "ignoreMethodsWithPrimitiveTypes";
	
	/**
	 * Defaults to false, so methods whose arguments and return value are all primitive may be
	 * visited more than once.
	 */
	public static final Option<Boolean> IGNORE_METHODS_WITH_PRIMITIVE_TYPES = new Option<>(IGNORE_METHODS_WITH_PRIMITIVE_TYPES_ID,
			"visit primitive methods only once",
			"visit methods with primitive arguments and primitive return value only once",
			false);
	
	public static final String USE_NAIVE_HAPPENS_BEFORE_RELATION_ID = "useNaiveHappensBeforeRelation";
	
	public static final Option<Boolean> USE_NAIVE_HAPPENS_BEFORE_RELATION = new Option<>(USE_NAIVE_HAPPENS_BEFORE_RELATION_ID,
			"use naive happens before relation",
			"uses the naive happens before relation as additional check for conflicting accesses",
			true);
	
	public static final String OBJECT_CREATION_RECURSION_LIMIT_ID = "objectCreationRecursionLimit";
	
	/**
	 * By default the same object may be created recursively up to three times.
	 */
	public static final Option<Integer> OBJECT_CREATION_RECURSION_LIMIT = new Option<>(OBJECT_CREATION_RECURSION_LIMIT_ID,
			"object creation recursion limit",
			"how often is it allowed the create the same object recursively",
			3);
	
	public static final String DIFFERENTIATE_OBJECT_ALLOCATIONS_BY_CONTEXT_ID = "differentiateObjectAllocationsByContext";
	
	public static final Option<Boolean> DIFFERENTIATE_OBJECT_ALLOCATIONS_BY_CONTEXT = new Option<>(DIFFERENTIATE_OBJECT_ALLOCATIONS_BY_CONTEXT_ID,
			"differentiate object allocations by context",
			"whether object allocations (e.g. new Object()) should be differentiated by the context they are called in",
			true);
}
