/*
 * Runs the analysis directly, without the view, on the programs under src/test/resources/races,
 * each test naming a class whose main method starts threads. The project is created once for all
 * tests. Before each test, the default settings of a fresh OptionPage on a throwaway shell are
 * applied as global options, then some tests change a CONFIG flag themselves. Results are checked
 * through the names of the raced fields and the threads of each conflict group.
 */
package sdr.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sdr.analysis.conflict.ConflictGroup;
import sdr.analysis.conflict.ConflictGroupParticipator;
import sdr.analysis.conflict.SharedAccess;
import sdr.analysis.util.ObjectAllocation;
import sdr.example.ExampleHost;
import sdr.gui.OptionPage;

class DataRaceAnalysisTest {

	private static final String FULL_ANALYSIS = "full analysis (no sampling)";

	/**
	 * Ignores every progress callback, since these tests only look at the returned result.
	 */
	private static final AnalysisProgressListener NO_PROGRESS = new AnalysisProgressListener() {
		public void start(AnalysisStep step) {
		}

		public void update(AnalysisStep step) {
		}

		public void finish(String message) {
		}
	};

	private static IJavaProject races;

	@BeforeAll
	static void createProject() throws Exception {
		races = ExampleHost.createJavaProject(new File("src/test/resources/races"));
	}

	@BeforeEach
	void setDefaultOptions() {
		Shell shell = new Shell(Display.getDefault());
		new OptionPage(shell).setAsGlobalOptions();
		shell.dispose();
	}

	/**
	 * Every run uses the strong conflict condition; the class name is prefixed with the package
	 * races.
	 */
	private static DataRaceAnalysis.Result analyze(String mainClass, String samplingStrategy) {
		return DataRaceAnalysis.perform(races, "races." + mainClass, NO_PROGRESS,
				DataRaceAnalysis.getConflictCondition("strong conflict condition"),
				DataRaceAnalysis.getSamplingStrategy(samplingStrategy));
	}

	/**
	 * A group without a field binding is an element access and is named by the COLLECTION_ELEMENT
	 * pseudo-field, so races on array, list, map and set elements all collapse into that one name.
	 */
	private static Set<String> racedFields(List<ConflictGroup> groups) {
		return groups.stream().map(g -> g.getFieldBinding() == null ? ObjectAllocation.COLLECTION_ELEMENT
				: g.getFieldBinding().getDeclaringClass().getName() + "." + g.getFieldBinding().getName())
				.collect(Collectors.toSet());
	}

	/**
	 * One entry per participator of the group, in the group's iteration order, so the two entries
	 * of a two-thread race can be compared.
	 */
	private static List<ObjectAllocation> threads(ConflictGroup group) {
		return StreamSupport.stream(group.spliterator(), false).map(ConflictGroupParticipator::getThread)
				.collect(Collectors.toList());
	}

	@Test
	void reportsUnsynchronizedWritesOfTwoThreads() {
		DataRaceAnalysis.Result result = analyze("Race", FULL_ANALYSIS);

		assertEquals(Set.of("Counter.value"), racedFields(result.resultStrong));
		assertEquals(Set.of("Counter.value"), racedFields(result.resultWeak));
		List<ObjectAllocation> threads = threads(result.resultStrong.get(0));
		assertEquals(2, threads.size());
		// Both participants must be Incrementer objects, with no main-thread access in the group.
		assertTrue(threads.stream().allMatch(t -> t.getTypeBinding().getName().equals("Incrementer")));
	}

	@Test
	void accessesUnderOneLockAreNotReported() {
		// Locks guards value with a shared lock object, SynchronizedMethods through a synchronized
		// method, and StaticSynchronized through the Counter class object; in each case only the
		// unguarded field may be reported.
		assertEquals(Set.of("Counter.unguarded"), racedFields(analyze("Locks", FULL_ANALYSIS).resultStrong));
		assertEquals(Set.of("Counter.unguarded"), racedFields(analyze("SynchronizedMethods", FULL_ANALYSIS).resultWeak));
		assertEquals(Set.of("Counter.unguardedTotal"), racedFields(analyze("StaticSynchronized", FULL_ANALYSIS).resultStrong));
	}

	@Test
	void writeInMainBeforeStartHappensBefore() {
		assertTrue(analyze("Ordering", FULL_ANALYSIS).resultStrong.isEmpty());
		// the locked writes of the threads then race only with each other
		assertEquals(Set.of("Counter.unguarded"), racedFields(analyze("NestedLoops", FULL_ANALYSIS).resultStrong));

		// With the naive happens-before check off, the write in main is no longer ordered before
		// the thread's accesses, so it races, and one participant is the global object that stands
		// for the main thread.
		CONFIG.useNaiveHappensBeforeRelation = false;
		List<ConflictGroup> result = analyze("Ordering", FULL_ANALYSIS).resultStrong;
		assertEquals(Set.of("Counter.value"), racedFields(result));
		assertTrue(threads(result.get(0)).stream().anyMatch(ObjectAllocation::isGlobal));
	}

	@Test
	void threadStartedInLoopRacesWithItself() {
		List<ConflictGroup> result = analyze("StartInLoop", FULL_ANALYSIS).resultStrong;

		assertEquals(Set.of("Counter.value"), racedFields(result));
		List<ObjectAllocation> threads = threads(result.get(0));
		// Both participants come from the same creation node, so they are distinct abstract
		// threads that ObjectCreation tells apart only by the loop shadow flag, or that differ in
		// context.
		assertEquals(threads.get(0).getCreation().getCorrespondingASTNode(), threads.get(1).getCreation().getCorrespondingASTNode());
	}

	@Test
	void superCallRunsTheMethodAboveTheCallingClass() {
		assertEquals(Set.of("Counter.unguardedTotal"), racedFields(analyze("SuperCall", FULL_ANALYSIS).resultStrong));
	}

	@Test
	void fieldsOfANestedEnumAreNotInitializedWithTheEnclosingObject() {
		assertTrue(analyze("NestedEnum", FULL_ANALYSIS).resultStrong.isEmpty());
	}

	@Test
	void racesOnArrayAndCollectionElements() {
		List<ConflictGroup> result = analyze("Elements", FULL_ANALYSIS).resultStrong;

		assertEquals(Set.of(ObjectAllocation.COLLECTION_ELEMENT), racedFields(result));
		Set<String> locations = result.stream().flatMap(ConflictGroup::getParticipatingAccesses)
				.map(Object::toString).collect(Collectors.toSet());
		// One location per container kind; the set's arrays are reached through the loop variable,
		// shown as element[0].
		assertEquals(Set.of("array[0]", "list.get(0)[0]", "map.get(\"key\")[0]", "element[0]"), locations);
	}

	@Test
	void sharedAliasOfTwoObjectsIsOnlyWeak() {
		DataRaceAnalysis.Result result = analyze("Aliasing", FULL_ANALYSIS);

		// The shared counter field points to either of two Counter objects, which the weak
		// condition reports as a conflict and the strong one does not.
		assertTrue(result.resultStrong.isEmpty());
		assertEquals(Set.of("Counter.value"), racedFields(result.resultWeak));
	}

	@Test
	void recursiveMethodTerminates() {
		// Recursion ends because MethodVisitorGuard.enter refuses count while it is already active
		// in an equal context.
		assertEquals(Set.of("Counter.value"), racedFields(analyze("Recursion", FULL_ANALYSIS).resultStrong));

		// count(int) is then visited in the first thread only
		CONFIG.ignoreMethodsWithPrimitiveTypes = true;
		// The guard keys visited primitive-only methods by declaration alone, without context, so
		// the second Recurser's call of count is refused and its write is never seen.
		assertTrue(analyze("Recursion", FULL_ANALYSIS).resultStrong.isEmpty());
	}

	@Test
	void samplingStrategiesLimitPointsToSets() {
		// Each registered strategy name maps to the largest base-object set it may leave; 6 is the
		// number of Counter objects that Sampling may share, all of which the full analysis keeps.
		Map<String, Integer> limits = Map.of(FULL_ANALYSIS, 6, "limit to two elements", 2,
				"limit to three elements", 3, "limit to four elements", 4, "limit to five elements", 5);
		assertEquals(limits.keySet(), Set.copyOf(DataRaceAnalysis.getRegisteredSamplingStrategies()));

		for (Map.Entry<String, Integer> limit : limits.entrySet()) {
			List<ConflictGroup> result = analyze("Sampling", limit.getKey()).resultWeak;

			assertFalse(result.isEmpty(), limit.getKey());
			for (ConflictGroup group : result) {
				for (ConflictGroupParticipator participator : group) {
					for (SharedAccess access : participator.getSharedAccesses()) {
						int size = access.getBaseObjects().size();
						// The full analysis must keep all six objects; every other strategy may
						// keep at most its limit.
						assertTrue(limit.getKey().equals(FULL_ANALYSIS) ? size == 6 : size <= limit.getValue(),
								limit.getKey() + ": " + size);
					}
				}
			}
		}
	}
}
