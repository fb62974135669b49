/*
 * Lets the user pick a Java project and then a type in it that has an entry method, the two inputs
 * needed to start an analysis. Projects arrive through setProjects, either from the caller or from
 * the refresh button via Utils.getJavaProjects. Choosing a project fills the second drop-down with
 * the fully qualified names of the types Utils reports for it. The project combo and the
 * projectItems array share indices, which is how a selected name maps back to its IJavaProject.
 */
package sdr.gui;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ProjectSelector extends Composite {
	/**
	 * Kept in step with the project combo: item i names projectItems[i]. It stays null until
	 * setProjects runs, but the combo is empty until then too, so no index can be selected early.
	 */
	private IJavaProject[] projectItems;
	private Combo projectSelector;

	private Combo entryMethodSelector;
	private Button refreshProjectsButton;


	public ProjectSelector(Composite parent, int style) {
		super(parent, style);

		/* Set layout */
		RowLayout layout = new RowLayout(SWT.VERTICAL);
		layout.marginLeft = 12;
		layout.marginTop = 0;
		layout.pack = true;
		this.setLayout(layout);

		/* Project selector */
		projectSelector = new Combo(this, SWT.READ_ONLY);
		projectSelector.setToolTipText("A Java Project");

		/* Refresh button */
		refreshProjectsButton = new Button(this, SWT.NONE);
		refreshProjectsButton.setText("Refresh Projects");
		refreshProjectsButton.setToolTipText("Refresh Java Projects");
		refreshProjectsButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ProjectSelector.this.setProjects(Utils.getJavaProjects());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

		/* Entry-method selector */
		entryMethodSelector = new Combo(this, SWT.READ_ONLY);
		entryMethodSelector.setToolTipText("A Class with the Main Method");

		/* Reload entry methods when the project changes */
		projectSelector.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				entryMethodSelector.clearSelection();
				// The entry-method list is rebuilt for the newly chosen project, and requestLayout
				// lets the row layout re-pack around the new item widths.
				setEntryMethods(Utils.getTypesWithEntryMethod(getSelectedProject()));
				requestLayout();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// On default selection the entry-method list is emptied instead of reloaded.
				entryMethodSelector.clearSelection();
				entryMethodSelector.setItems(new String[] {});
				requestLayout();
			}
		});

		this.layout();
	}

	/**
	 * Only names are kept, so getSelectedTypeWithEntryMethod returns strings, not the IType
	 * objects.
	 */
	private void setEntryMethods(IType[] typesWithEntryMethod) {
		String[] items = new String[typesWithEntryMethod.length];
		for(int i = 0; i < typesWithEntryMethod.length; i++) {
			items[i] = typesWithEntryMethod[i].getFullyQualifiedName();
		}

		this.entryMethodSelector.setItems(items);
	}

	public ProjectSelector(Composite parent) {
		// This constructor passes SWT.READ_ONLY as the composite's own style.
		this(parent, SWT.READ_ONLY);
	}

	public void setProjects(IJavaProject[] projectItems) {
		// The array and the combo items are replaced together so their indices stay aligned; an
		// empty array leaves the combo with no items.
		this.projectItems = projectItems;

		/* Project names */
		String[] items = new String[projectItems.length];
		for (int i = 0; i < projectItems.length; i++) {
			items[i] = projectItems[i].getProject().getName();
		}
		projectSelector.setItems(items);
	}

	public IJavaProject getSelectedProject() {
		int selectedIndex = projectSelector.getSelectionIndex();
		if (selectedIndex < 0) {
			return null;
		}

		// Depends on the index alignment set up in setProjects.
		return projectItems[selectedIndex];
	}

	public String getSelectedTypeWithEntryMethod() {
		int selectedIndex = entryMethodSelector.getSelectionIndex();
		if (selectedIndex < 0) {
			return null;
		}

		return entryMethodSelector.getItem(selectedIndex);
	}

	public boolean hasSelection() {
		// Each combo reports -1 when nothing is selected, so this is true only once both a project
		// and an entry-method type are chosen.
		if (projectSelector.getSelectionIndex() > -1 && entryMethodSelector.getSelectionIndex() > -1) {
			return true;
		} else {
			return false;
		}
	}
}
