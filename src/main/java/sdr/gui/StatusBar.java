/*
 * Shows analysis progress as a progress bar above a status label. The listener returned by
 * getProgressListener posts every change to the display thread with asyncExec, so the analysis may
 * report from any thread. start sets the bar's range, update moves it to the current step, and
 * finish fills it and shows a final message.
 */
package sdr.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

import sdr.analysis.AnalysisProgressListener;
import sdr.analysis.AnalysisStep;

public class StatusBar extends Composite {
	ProgressBar progressBar;
	Label statusMessage;


	public StatusBar(Composite parent) {
		this(parent, SWT.NONE);
	}


	public StatusBar(Composite parent, int style) {
		super(parent, style);

		/* Set layout */
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginLeft = 12;
		layout.marginTop = 0;
		layout.pack = true;
		setLayout(layout);

		progressBar = new ProgressBar(this, SWT.HORIZONTAL);
		statusMessage = new Label(this, SWT.NONE);

		this.layout();
	}


	private AnalysisProgressListener progressListener = new AnalysisProgressListener() {
		private String buildStatusMessage(AnalysisStep step) {
			// Gives the step name with its position: a step "Parse" at index 2 of 5 gives "Parse
			// [2/5]", and a null name prints as "null".
			return new StringBuilder(String.valueOf(step.getName())).append(" [").append(step.getStepIndex()).append("/").append(step.getStepCount()).append("]").toString();
		}

		@Override
		public void update(AnalysisStep step) {
			/* Run in ui thread */
			StatusBar.this.getDisplay().asyncExec(() -> {
				progressBar.setSelection(step.getStepIndex());
				statusMessage.setText(buildStatusMessage(step));

				requestLayout();
			});
		}

		@Override
		public void start(AnalysisStep step) {
			/* Run in ui thread */
			StatusBar.this.getDisplay().asyncExec(() -> {
				// The range runs from 0 to the step count, so a step index maps directly to a bar
				// position.
				progressBar.setMinimum(0);
				progressBar.setMaximum(step.getStepCount());
				progressBar.setSelection(step.getStepIndex());
				statusMessage.setText(buildStatusMessage(step));

				requestLayout();
			});
		}

		@Override
		public void finish(String message) {
			/* Run in ui thread */
			StatusBar.this.getDisplay().asyncExec(() -> {
				// Fills the bar whichever step was reported last.
				progressBar.setSelection(progressBar.getMaximum());
				statusMessage.setText(message);

				requestLayout();
			});
		}
	};


	public AnalysisProgressListener getProgressListener() {
		return progressListener;
	}
}
