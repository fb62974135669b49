/*
 * Shows data-race results as a tree of field, alert, thread, enclosing method and statement.
 * setResult empties the tree, then places each ConflictGroup under one top-level item per field
 * name, shared through the fields map, and gives it its own numbered alert node. Under the alert,
 * each participating thread lists its shared accesses grouped by enclosing method or type, with
 * each distinct statement shown once by its first line. Selecting, expanding or collapsing tree
 * items requests a new layout, so the view resizes with its content.
 */
package sdr.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import sdr.analysis.conflict.ConflictGroup;
import sdr.analysis.conflict.ConflictGroupParticipator;
import sdr.analysis.conflict.SharedAccess;
import sdr.analysis.util.ObjectAllocation;

public class ResultView extends Composite {
	private Tree tree;
	/**
	 * Keyed by display text, so conflict groups on the same field share one top-level item; the
	 * map is cleared whenever the tree is emptied.
	 */
	private Map<String, TreeItem> fields;

	private static enum ITEM_TYPE {
		DATARACE, THREAD, METHOD, STATEMENT
	};

	private static final String TYPE_PROPERTY = "type";
	private static final String OBJECT_PROPERTY = "object";
	/**
	 * Running alert number, reset by setResult and increased once per conflict group, so alerts
	 * are numbered 1, 2, 3 across all fields in list order.
	 */
	int alerts;

	public ResultView(Composite parent) {
		this(parent, SWT.NONE);
	}

	public ResultView(Composite parent, int style) {
		super(parent, style);

		/* Tree */
		setLayout(new RowLayout());
		tree = new Tree(this, SWT.BORDER);

		/* Top-level items by field name */
		fields = new HashMap<String, TreeItem>();

		/* Listener */
		tree.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				requestLayout();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		tree.addTreeListener(new TreeListener() {
			@Override public void treeExpanded(TreeEvent e) {
				requestLayout();
			}
			@Override public void treeCollapsed(TreeEvent e) {
				requestLayout();
			}
		});
	}

	public void setResult(List<ConflictGroup> dataRaces) {
		tree.removeAll();
		fields.clear();
		alerts = 0;
		for (ConflictGroup dataRace : dataRaces) {
			createSubTree(dataRace, tree);
		}

		requestLayout();
	}

	public void clearResult() {
		tree.removeAll();
		fields.clear();
	}

	private void createSubTree(ConflictGroup dataRace, Tree parent) {
		String display;

		alerts++;
		// Groups without a field binding all share the one collection-element item.
		if (dataRace.getFieldBinding() == null) {
			display = ObjectAllocation.COLLECTION_ELEMENT;
		} else {
			display = dataRace.getFieldBinding().getDeclaringClass().getName() + "." + dataRace.getFieldBinding().getName();
		}

		TreeItem dataRaceItem;
		// The top-level item keeps the first group's data object; later groups for the same field
		// only add alert children to it.
		if (!fields.containsKey(display)) {
			dataRaceItem = new TreeItem(parent, SWT.NONE);
			dataRaceItem.setData(TYPE_PROPERTY, ITEM_TYPE.DATARACE);
			dataRaceItem.setData(OBJECT_PROPERTY, dataRace);
			dataRaceItem.setText(display);

			fields.put(display, dataRaceItem);
		}
		else {
			dataRaceItem = fields.get(display);
		}

		TreeItem conflictItem = new TreeItem(dataRaceItem, SWT.NONE);
		conflictItem.setData(TYPE_PROPERTY, ITEM_TYPE.DATARACE);
		conflictItem.setData(OBJECT_PROPERTY, dataRace);
		conflictItem.setText("Alert " + alerts);

		for (ConflictGroupParticipator participator : dataRace) {
			createSubTree(participator, conflictItem);
		}
	}

	private void createSubTree(ConflictGroupParticipator participator, TreeItem parent) {
		TreeItem threadItem = new TreeItem(parent, SWT.NONE);
		threadItem.setData(TYPE_PROPERTY, ITEM_TYPE.THREAD);
		threadItem.setData(OBJECT_PROPERTY, participator.getThread());
		// A non-global thread whose type is named Worker with id 3 is labelled "Worker [3]".
		threadItem.setText(participator.getThread().isGlobal() ? "MAIN-THREAD" : participator.getThread().getTypeBinding().getName() + " [" + participator.getThread().getId() + "]");

		/* Build groups */
		Map<String, List<SharedAccess>> groupedAccesses = participator.getSharedAccesses().stream().collect(Collectors.groupingBy(SharedAccess::getEnclosingMethodOrType));

		for (Map.Entry<String, List<SharedAccess>> entry : groupedAccesses.entrySet()) {
			createSubTree(entry.getKey(), entry.getValue(), threadItem);
		}
	}

	private void createSubTree(String method, List<SharedAccess> accesses, TreeItem parent) {
		TreeItem methodItem = new TreeItem(parent, SWT.NONE);
		methodItem.setData(TYPE_PROPERTY, ITEM_TYPE.METHOD);
		methodItem.setData(OBJECT_PROPERTY, method);
		methodItem.setText(method);

		/* Only the first line of each distinct statement is shown */
		Set<String> itemTexts = new HashSet<String>();
		for (SharedAccess access : accesses) {
			String display = access.getEnclosingStatement() != null ? access.getEnclosingStatement().toString() : access.toString();
			// A statement that prints as "x = 1;\nfoo();" is shown as "x = 1;".
			int newlineLoc = display.indexOf("\n");

			itemTexts.add(newlineLoc < 0 ? display : display.substring(0, newlineLoc));
		}
		for (String itemText : itemTexts) {
			createSubTree(itemText, methodItem);
		}
	}

	private void createSubTree(String text, TreeItem parent) {
		TreeItem accessItem = new TreeItem(parent, SWT.NONE);
		accessItem.setText(text);
	}
}
