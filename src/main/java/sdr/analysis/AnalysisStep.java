/*
 * Describes one named analysis stage with its description, position and total count; the five
 * predefined stages are static shared instances whose index and count are set by whichever
 * AnalysisProgress includes them.
 */
package sdr.analysis;

public class AnalysisStep {

	AnalysisStep(String name, String description) {
		this.name = name;
		this.description = description;
	}

	private String name;

	public String getName() {
		return name;
	}

	private String description;

	public String getDescription() {
		return description;
	}

	/**
	 * Zero-based, assigned by AnalysisProgress in the order the steps are passed.
	 */
	private int stepIndex;

	public int getStepCount() {
		return stepCount;
	}

	public int getStepIndex() {
		return stepIndex;
	}

	private int stepCount;

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	public void setStepIndex(int stepIndex) {
		this.stepIndex = stepIndex;
	}

	/**
	 * Shared across every AnalysisProgress, so building a new one renumbers these same objects.
	 */
	static AnalysisStep ProjectParsing = new AnalysisStep("Project Parsing", "parsing the project");
	static AnalysisStep InformationCollecting = new AnalysisStep("AST Information Collecting", "collecting mapping information in the abstract syntax tree");
	static AnalysisStep AndersonAnalysis = new AnalysisStep("Points-to Analysis", "performing the anderson point to analysis");
	static AnalysisStep SharedAccessesSetBuilding = new AnalysisStep("Shared Accesses Set Building", "building the shared accesses sets per thread");
	static AnalysisStep AccessesSetConflictAnalysis = new AnalysisStep("Accesses Set Conflict Analysis", "performing conflict analysis for the shared accesses sets");

}
