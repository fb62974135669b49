/*
 * Tracks progress through an ordered list of analysis steps: construction numbers each step, start
 * rewinds to the first, update advances one step and finish returns a closing message.
 */
package sdr.analysis;

public class AnalysisProgress {

	private AnalysisStep[] steps;

	private int currentStep = 0;
	private String finishMessage;

	AnalysisProgress(String finishMessage, AnalysisStep... steps) {
		this.finishMessage = finishMessage;
		for (AnalysisStep step : steps) {
			step.setStepCount(steps.length);
			// currentStep serves as the numbering counter here and is reset to zero below.
			step.setStepIndex(currentStep++);
		}
		currentStep = 0;
		this.steps = steps;
	}
	public AnalysisStep start() {
		currentStep = 0;
		return steps[currentStep];
	}

	public AnalysisStep update() {
		// Calling this after the last step throws ArrayIndexOutOfBoundsException.
		return steps[++currentStep];
	}

	public String finish() {
		return finishMessage;
	}

	public static AnalysisProgress staticDataRaceAnalysisProgress() {
		return new AnalysisProgress("Finished Static DataRace Anlaysis",
			AnalysisStep.ProjectParsing,
			AnalysisStep.InformationCollecting,
			AnalysisStep.AndersonAnalysis,
			AnalysisStep.SharedAccessesSetBuilding,
			AnalysisStep.AccessesSetConflictAnalysis);
	}

}
