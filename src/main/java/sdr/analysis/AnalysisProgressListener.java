/*
 * Receives each reported step at start and update, then the closing message.
 */
package sdr.analysis;

public interface AnalysisProgressListener {
	void start(AnalysisStep step);
	void update(AnalysisStep step);
	void finish(String message);
}
