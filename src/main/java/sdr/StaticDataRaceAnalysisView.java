/*
 * Builds an SWT panel that stacks project, condition and sampling selectors, an options page, an
 * Analyze button, a status bar and two result sections, labelled strong and weak. On mouse-up over
 * the button, it checks that a project and a condition are selected, disables the button, project
 * selector and options, clears both results and publishes the options globally. It then runs
 * DataRaceAnalysis.perform on a new thread. Display.asyncExec hands the result back to the UI
 * thread, which re-enables those controls, fills each section's labels and view, and prints both
 * lists to the console as EXACT and FUZZY.
 */
package sdr;

import javax.annotation.PostConstruct;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

import sdr.analysis.AnalysisProgressListener;
import sdr.analysis.ConsoleResultWriter;
import sdr.analysis.DataRaceAnalysis;
import sdr.analysis.conflict.ConflictGroup;
import sdr.analysis.conflict.SharedAccessConflictCondition;
import sdr.analysis.pointsto.sampling.PointsToSetSamplingStrategy;
import sdr.gui.ConditionSelector;
import sdr.gui.OptionPage;
import sdr.gui.ProjectSelector;
import sdr.gui.ResultView;
import sdr.gui.SamplingStrategySelector;
import sdr.gui.StatusBar;
import sdr.gui.Utils;

public class StaticDataRaceAnalysisView {

	private Button analyzeButton;
	
	private ProjectSelector projectSelector;
	private ConditionSelector conditionSelector;
	private SamplingStrategySelector samplingStrategySelector;
	private OptionPage optionPage;	
	private StatusBar statusBar;
	
	private Label statusMessage;
	
	private Label resultCountStrong;
	private Label resultNumberOfAccessesStrong;
	private ResultView resultViewStrong;
	
	private Label resultCountWeak;
	private Label resultNumberOfAccessesWeak;	
	private ResultView resultViewWeak;
	

	/**
	 * Called after injection. With a vertical RowLayout, the order in which children are created
	 * below is their top-to-bottom order on screen.
	 */
	@PostConstruct
	public void createPartControl(Composite parent) {
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginLeft = 12;
		layout.marginTop = 0;
		// With pack true, each control keeps its own preferred size instead of all controls being
		// made the same size.
		layout.pack = true;
		parent.setLayout(layout);

		projectSelector = new ProjectSelector(parent);
		projectSelector.setProjects(Utils.getJavaProjects());
		conditionSelector = new ConditionSelector(parent, SWT.NONE);
		samplingStrategySelector = new SamplingStrategySelector(parent, SWT.NONE);
		optionPage = new OptionPage(parent);

		analyzeButton = new Button(parent, SWT.NONE);
		analyzeButton.setText("Analyze selected Project");

		statusBar = new StatusBar(parent);

		statusMessage = new Label(parent, SWT.NONE);
		
		resultCountStrong = new Label(parent, SWT.NONE);
		resultNumberOfAccessesStrong = new Label(parent, SWT.NONE);
		resultViewStrong = new ResultView(parent);
		
		resultCountWeak = new Label(parent, SWT.NONE);
		resultNumberOfAccessesWeak = new Label(parent, SWT.NONE);
		resultViewWeak = new ResultView(parent);
				
		// Lays out the children only once all of them exist, so positions reflect the full set.
		parent.layout();

		analyzeButton.addListener(SWT.MouseUp, new Listener() {
			@Override
			public void handleEvent(Event event) {
				statusMessage.setText("");
				if (projectSelector.hasSelection() && conditionSelector.hasSelection()) {
					// Stops a second analysis from starting while the worker thread runs; the
					// asyncExec callback turns these controls back on.
					analyzeButton.setEnabled(false);
					projectSelector.setEnabled(false);
					optionPage.setEnabled(false);
					resultViewStrong.clearResult();
					resultViewWeak.clearResult();
					// Relayout because clearing the result views may change their preferred sizes.
					parent.layout();

					// Every selection is read here on the UI thread, because SWT widgets throw
					// when accessed from another thread and the worker below only sees these
					// captured locals.
					IJavaProject javaProject = projectSelector.getSelectedProject();
					String typeWithEntryMethod = projectSelector.getSelectedTypeWithEntryMethod();
					AnalysisProgressListener progressListener = statusBar.getProgressListener();
					SharedAccessConflictCondition condition = conditionSelector.getSelectedCondition();
					PointsToSetSamplingStrategy samplingStrategy = samplingStrategySelector.getSelectedStrategy();
					
					// Runs before the worker starts, so the analysis uses the options as they were
					// at click time.
					optionPage.setAsGlobalOptions();
					
					// Keeps the long-running analysis off the UI thread so the view stays
					// responsive.
					new Thread(() -> {
						DataRaceAnalysis.Result result = DataRaceAnalysis.perform(javaProject, typeWithEntryMethod, progressListener, condition, samplingStrategy);
						// asyncExec queues the updates to run later on the UI thread, where widget
						// access is permitted.
						Display.getDefault().asyncExec(() -> {
							analyzeButton.setEnabled(true);
							projectSelector.setEnabled(true);
							optionPage.setEnabled(true);
							
							resultCountStrong.setText("resultCountStrong: " + result.resultStrong.size());
							// Counts distinct AST nodes across groups, so a node shared by groups
							// is counted once: groups {a,b} and {b,c} give a result count of 2 but
							// 3 accesses.
							long numberOfAccessesStrong = result.resultStrong.stream()
									.flatMap(ConflictGroup::getParticipatingAccesses).distinct()
									.count();
							resultNumberOfAccessesStrong.setText("numberOfParticipatingAccessesStrong: " + numberOfAccessesStrong);
							resultViewStrong.setResult(result.resultStrong);
							// Both printouts report the same result.time, since one perform call
							// produced both lists.
							ConsoleResultWriter.printResult(result.resultStrong, javaProject.getElementName(), "EXACT", samplingStrategy.getName(), result.time, typeWithEntryMethod);
							
							resultCountWeak.setText("resultCountWeak: " + result.resultWeak.size());
							long numberOfAccessesWeak = result.resultWeak.stream()
									.flatMap(ConflictGroup::getParticipatingAccesses).distinct()
									.count();
							resultNumberOfAccessesWeak.setText("numberOfParticipatingAccessesWeak: " + numberOfAccessesWeak);
							resultViewWeak.setResult(result.resultWeak);	
							ConsoleResultWriter.printResult(result.resultWeak, javaProject.getElementName(), "FUZZY", samplingStrategy.getName(), result.time, typeWithEntryMethod);
						});
					}).start();
				} else {
					// Shown when either the project or the condition selection is missing; the
					// message is cleared at the start of the next click.
					statusMessage.setText("Select a project, a class with an entry method and a conflict condition.");
					parent.layout();
				}
			}
		});
	}
}
