/*
 * Offers a read-only drop-down of the points-to set sampling strategies registered with
 * DataRaceAnalysis and turns the user's choice back into a PointsToSetSamplingStrategy by its
 * name. The item list is filled once in the constructor, so strategies registered afterwards do
 * not show up.
 */
package sdr.gui;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import sdr.analysis.DataRaceAnalysis;
import sdr.analysis.pointsto.sampling.PointsToSetSamplingStrategy;

public class SamplingStrategySelector extends Composite {
	private Combo samplingStrategySelector;


	public SamplingStrategySelector(Composite parent, int style) {
		super(parent, style);

		/* Set layout */
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginLeft = 12;
		layout.marginTop = 0;
		layout.pack = true;
		setLayout(layout);

		/* Sampling strategy selector */
		samplingStrategySelector = new Combo(this, SWT.READ_ONLY);
		samplingStrategySelector.setToolTipText("A Points To Set Sampling Strategy");

		/* Fit layout */
		this.layout();

		/* Initially add sampling strategy items */
		Collection<String> samplingStrategies = DataRaceAnalysis.getRegisteredSamplingStrategies();
		// Items keep the collection's iteration order, and each item's text is the key later
		// handed back to getSamplingStrategy.
		samplingStrategySelector.setItems(samplingStrategies.toArray(new String[samplingStrategies.size()]));
	}

	public boolean hasSelection() {
		if (samplingStrategySelector.getSelectionIndex() > -1) {
			return true;
		} else {
			return false;
		}
	}

	public PointsToSetSamplingStrategy getSelectedStrategy() {
		if (this.hasSelection()) {
			String samplingStrategyName = samplingStrategySelector.getItem(samplingStrategySelector.getSelectionIndex());
			return DataRaceAnalysis.getSamplingStrategy(samplingStrategyName);
		}

		// With nothing selected the strategy registered as "default" is returned, so callers need
		// no separate check for an empty choice.
		return DataRaceAnalysis.getSamplingStrategy("default");
	}
}
