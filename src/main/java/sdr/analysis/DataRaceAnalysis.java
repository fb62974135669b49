package sdr.analysis;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.IJavaProject;

import sdr.Statistics;
import sdr.analysis.conflict.ConflictAnalysis;
import sdr.analysis.conflict.ConflictGroup;
import sdr.analysis.conflict.DefaultSharedAccessConflictCondition;
import sdr.analysis.conflict.SharedAccessConflictCondition;
import sdr.analysis.conflict.SharedAccessesSet;
import sdr.analysis.conflict.SharedAccessesSetBuilder;
import sdr.analysis.conflict.ThreadAccessMarker;
import sdr.analysis.conflict.WeakSharedAccessConflictCondition;
import sdr.analysis.happensbefore.HappensBeforeRelationBuilder;
import sdr.analysis.pointsto.PointsToGraph;
import sdr.analysis.pointsto.PointsToGraphBuilder;
import sdr.analysis.pointsto.PointsToGraphImpl;
import sdr.analysis.pointsto.sampling.DefaultSamplingStrategy;
import sdr.analysis.pointsto.sampling.LimitToFiveElementsSamplingStrategy;
import sdr.analysis.pointsto.sampling.LimitToFourElementsSamplingStrategy;
import sdr.analysis.pointsto.sampling.LimitToThreeElementsSamplingStrategy;
import sdr.analysis.pointsto.sampling.LimitToTwoElementsSamplingStrategy;
import sdr.analysis.pointsto.sampling.PointsToSetSamplingStrategy;
import sdr.analysis.util.ASTMapping;
import sdr.analysis.util.ASTMappingCollector;
import sdr.util.ProjectOverview;

/**
 * Entry point of the static data race analysis.
 *
 */
public class DataRaceAnalysis {
	
	/**
	 * Kept in registration order; registeredOptionIds only guards against registering the same id
	 * twice.
	 */
	private static List<Option<?>> registeredOptions = new LinkedList<Option<?>>();
	private static Set<String> registeredOptionIds = new HashSet<String>();
	
	/**
	 * If an option with the same id is already registered, the new one is ignored, so the first
	 * registration wins.
	 */
	static void registerOption(Option<?> o) {
		if (registeredOptionIds.add(o.getId())) {
			registeredOptions.add(o);
		}
	}
	
	/**
	 * Returns the internal list itself, in registration order, so changes made by a caller affect
	 * the registry.
	 */
	public static List<Option<?>> getRegisteredOptions() {
		return registeredOptions;
	}
	
	/**
	 * Conditions are stored as shared instances, but strategies are stored as classes so that each
	 * lookup builds a fresh strategy object.
	 */
	private static Map<String, SharedAccessConflictCondition> registeredConflictConditions = new HashMap<>();
	private static Map<String, Class<? extends PointsToSetSamplingStrategy>> registeredSamplingStrategies = new HashMap<>();

	static void registerConflictCondition(String key, SharedAccessConflictCondition condition) {
		// A repeated key replaces the earlier condition, unlike options, where the first one is
		// kept.
		registeredConflictConditions.put(key, condition);
	}
	
	static void registerSamplingStrategy(String key, Class<? extends PointsToSetSamplingStrategy> strategy) {
		registeredSamplingStrategies.put(key, strategy);
	}
	
	/**
	 * These are HashMap key sets, so their iteration order is unspecified and they reflect any
	 * later registrations.
	 */
	public static Collection<String> getRegisteredConflictConditions() {
		return registeredConflictConditions.keySet();
	}
	
	public static Collection<String> getRegisteredSamplingStrategies() {
		return registeredSamplingStrategies.keySet();
	}
	
	/**
	 * Returns the conflict condition identified by the given key.
	 * If the key is invalid the default conflict condition is returned.
	 * 
	 * @param key the key of the conflict condition to return
	 * 
	 * @return the conflict condition
	 */
	public static SharedAccessConflictCondition getConflictCondition(String key) {
		// An unknown key, including null, yields a new default condition. The default instance is
		// created even when the key is found, because arguments are evaluated eagerly.
		return registeredConflictConditions.getOrDefault(key, new DefaultSharedAccessConflictCondition());
	}
	
	/**
	 * Returns the points-to set sampling strategy identified by the given key.
	 * If the key is invalid the default sampling strategy is returned.
	 * 
	 * @param key the key of the strategy to return
	 * 
	 * @return the sampling strategy
	 */
	public static PointsToSetSamplingStrategy getSamplingStrategy(String key) {
		if (registeredSamplingStrategies.containsKey(key)) {
			try {
				// This needs an accessible no-argument constructor. If instantiation fails, the
				// default strategy is used instead.
				return registeredSamplingStrategies.get(key).newInstance();
				
			} catch (InstantiationException | IllegalAccessException e) {
				return new DefaultSamplingStrategy();
			}
		}
		
		return new DefaultSamplingStrategy();
	}
	
	// register the available options, conflict conditions and sampling strategies
	static {
		// The order of these calls fixes the order returned by getRegisteredOptions.
		registerOption(Option.ANDERSON_ANALYSIS_ITERATION_LIMIT);
		registerOption(Option.IGNORE_ASSIGNMENTS_IN_CONSTRUCTORS);
		registerOption(Option.USE_NAIVE_HAPPENS_BEFORE_RELATION);
		registerOption(Option.DIFFERENTIATE_OBJECT_ALLOCATIONS_BY_CONTEXT);
		registerOption(Option.IGNORE_METHODS_WITH_PRIMITIVE_TYPES);
		registerOption(Option.OBJECT_CREATION_RECURSION_LIMIT);
		
		registerConflictCondition("strong conflict condition", new DefaultSharedAccessConflictCondition());
		registerConflictCondition("weak conflict condition", new WeakSharedAccessConflictCondition());
		
		registerSamplingStrategy("full analysis (no sampling)", DefaultSamplingStrategy.class);
		registerSamplingStrategy("limit to two elements", LimitToTwoElementsSamplingStrategy.class);
		registerSamplingStrategy("limit to three elements", LimitToThreeElementsSamplingStrategy.class);
		registerSamplingStrategy("limit to four elements", LimitToFourElementsSamplingStrategy.class);
		registerSamplingStrategy("limit to five elements", LimitToFiveElementsSamplingStrategy.class);
	}
	
	private IJavaProject javaProject;
	private String classWithEntryMethod;
	private AnalysisProgressListener progressListener;
	private SharedAccessConflictCondition condition;
	private PointsToSetSamplingStrategy samplingStrategy;
	private AnalysisProgress progress;

	/**
	 * Constructs a new data race analysis. 
	 * 
	 * @param javaProject the Java project to analyze
	 * @param classWithEntryMethod name of the class with the entry method
	 * @param progressListener the progress listener
	 * @param condition the conflict condition
	 * @param samplingStrategy the sampling strategy
	 */
	public DataRaceAnalysis(IJavaProject javaProject, String classWithEntryMethod, AnalysisProgressListener progressListener,
			SharedAccessConflictCondition condition, PointsToSetSamplingStrategy samplingStrategy) {
		this.progress = AnalysisProgress.staticDataRaceAnalysisProgress();
		this.javaProject = javaProject;
		this.classWithEntryMethod = classWithEntryMethod;
		this.progressListener = progressListener;
		this.condition = condition;
		this.samplingStrategy = samplingStrategy;
	}
	
	/**
	 * This is an inner class, so each Result keeps a reference to its enclosing analysis. time is
	 * in milliseconds.
	 */
	public class Result {
		public List<ConflictGroup> resultStrong;
		public List<ConflictGroup> resultWeak;
		public int time;
	}

	/**
	 * Performs the data race analysis.
	 * 
	 * @return an analysis result object
	 */
	public Result perform() {
		long timeStart = System.currentTimeMillis();
		progressListener.start(progress.start());
		
		// Preprocessing Java Project (Collect information)
		ProjectOverview overview = new ProjectOverview(javaProject);
		progressListener.update(progress.update());
		ASTMapping astMapping = new ASTMapping();

		// The mapping is filled from every compilation unit before the points-to graph is built
		// from it below.
		overview.ASTs.forEach(cu -> {
			cu.accept(new ASTMappingCollector(astMapping));
			if (CONFIG.useNaiveHappensBeforeRelation)
			{
				cu.accept(new HappensBeforeRelationBuilder());
			}
		});

		System.out.println("done with collecting mapping informations");
		progressListener.update(progress.update());
		// Build (static) points to graph
		PointsToGraphBuilder pointsToBuilder = PointsToGraphBuilder.create();
		pointsToBuilder.setMainClass(classWithEntryMethod);
		pointsToBuilder.setAstMapping(astMapping);
		pointsToBuilder.setSamplingStrategy(samplingStrategy);
		PointsToGraph g = pointsToBuilder.build();
		System.out.println(g.toString());
		progressListener.update(progress.update());
		// search and mark all accesses to shared fields
		ThreadAccessMarker marker = new ThreadAccessMarker(g, astMapping);
		// Accesses are marked on the same graph and mapping before the shared-access sets are
		// built from them.
		marker.perform(classWithEntryMethod);
		System.out.println("done with marking accesses");

		SharedAccessesSetBuilder sharedAccessesSetBuilder = new SharedAccessesSetBuilder();
		sharedAccessesSetBuilder.setGraph(g);
		sharedAccessesSetBuilder.setAstMapping(astMapping);
		List<SharedAccessesSet> sacs = sharedAccessesSetBuilder.build(classWithEntryMethod);

		System.out.println("done with creating the shared accesses set");
		progressListener.update(progress.update());
		// Start with conflict analysis, state whether code has potential data race or not
		ConflictAnalysis conflictAnalysisStrong = new ConflictAnalysis(sacs);
		// Strong and weak results are always both computed. Each ConflictAnalysis copies sacs into
		// its own list, so the two runs do not share one.
		conflictAnalysisStrong.setConflictCondition(new DefaultSharedAccessConflictCondition());
		List<ConflictGroup> conflictGroupsStrong = conflictAnalysisStrong.perform();
		
		ConflictAnalysis conflictAnalysisWeak = new ConflictAnalysis(sacs);
		conflictAnalysisWeak.setConflictCondition(new WeakSharedAccessConflictCondition());
		List<ConflictGroup> conflictGroupsWeak = conflictAnalysisWeak.perform();

		System.out.println("done with Conflict Analysis");
		progressListener.finish(progress.finish());

		// From here on, timeStart holds the elapsed time in milliseconds rather than a start time.
		timeStart = System.currentTimeMillis() - timeStart;
			
		System.out.println("Duration: " + timeStart + " ms");
		System.out.println("abstract thread count: " + sacs.size());
		// This cast throws ClassCastException if the builder returns a graph that is not a
		// PointsToGraphImpl.
		System.out.println("abstract object count: " + ((PointsToGraphImpl) g).getObjectFactory().getAllInstanceObjects().size());
			
		System.out.println(Statistics.analyze(overview));
		
		Result ret = new Result();
		ret.resultStrong = conflictGroupsStrong;
		ret.resultWeak = conflictGroupsWeak;
		// The narrowing to int wraps only after 2,147,483,647 ms, which is about 24.8 days.
		ret.time = (int) timeStart;
		return ret;
	}
	
	/**
	 * Constructs an analysis instance and performs the analysis.
	 * 
	 * @param javaProject the Java project to analyze
	 * @param classWithEntryMethod name of the class with the entry method
	 * @param progressListener the progress listener
	 * @param condition the conflict condition
	 * @param samplingStrategy the sampling strategy
	 * 
	 * @return an analysis result object
	 */
	public static Result perform(IJavaProject javaProject, String classWithEntryMethod, AnalysisProgressListener progressListener,
			SharedAccessConflictCondition condition, PointsToSetSamplingStrategy samplingStrategy) {
		
		return new DataRaceAnalysis(javaProject, classWithEntryMethod, progressListener, condition, samplingStrategy).perform();
	}
}
