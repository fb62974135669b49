/*
 * Offers a read-only drop-down of the conflict conditions registered with DataRaceAnalysis and
 * turns the user's choice back into a SharedAccessConflictCondition by its name. The item list is
 * filled once in the constructor, so conditions registered afterwards do not show up.
 */
package sdr.gui;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import sdr.analysis.DataRaceAnalysis;
import sdr.analysis.conflict.SharedAccessConflictCondition;

public class ConditionSelector extends Composite {
	private Combo conditionSelector;


	public ConditionSelector(Composite parent, int style) {
		super(parent, style);

		/* Set layout */
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginLeft = 12;
		layout.marginTop = 0;
		layout.pack = true;
		setLayout(layout);

		/* Condition selector */
		conditionSelector = new Combo(this, SWT.READ_ONLY);
		conditionSelector.setToolTipText("A Conflict Condition");

		/* Fit layout */
		this.layout();

		/* Initially add condition items */
		Collection<String> conflictConditions = DataRaceAnalysis.getRegisteredConflictConditions();
		// Items keep the collection's iteration order, and each item's text is the key later
		// handed back to getConflictCondition.
		conditionSelector.setItems(conflictConditions.toArray(new String[conflictConditions.size()]));
	}

	public boolean hasSelection() {
		if (conditionSelector.getSelectionIndex() > -1) {
			return true;
		} else {
			return false;
		}
	}

	public SharedAccessConflictCondition getSelectedCondition() {
		if (this.hasSelection()) {
			String conditionName = conditionSelector.getItem(conditionSelector.getSelectionIndex());
			return DataRaceAnalysis.getConflictCondition(conditionName);
		}

		// With nothing selected the condition registered as "default" is returned, so callers need
		// no separate null check for an empty choice.
		return DataRaceAnalysis.getConflictCondition("default");
	}
}
