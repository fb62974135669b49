/*
 * Opens the analysis view in a new SWT shell before each test and disposes of it after. The tests
 * drive the view as a user would: they find controls by tooltip or button text and send them the
 * events the widgets would send. They then check the label texts, the report printed to standard
 * output and the result tree. One test links example/counter as a project and runs a full
 * analysis; the other presses Analyze with nothing chosen.
 */
package sdr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import sdr.analysis.CONFIG;
import sdr.example.ExampleHost;

class StaticDataRaceAnalysisViewTest {

	private Shell window;

	@BeforeEach
	void openView() {
		window = new Shell(Display.getDefault());
		new StaticDataRaceAnalysisView().createPartControl(window);
		window.setSize(900, 1000);
		window.open();
	}

	@AfterEach
	void closeView() {
		window.dispose();
	}

	/**
	 * Walks the whole control tree depth first and collects every control of the given type,
	 * descending into each Composite whether or not it matched itself; matches keep the order of
	 * getChildren at each level, so index 0 is the first match in that order.
	 */
	private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(find((Composite) child, type));
			}
		}
		return found;
	}

	/**
	 * Picks the first control of the type whose tooltip equals the string or, for a Button, whose
	 * text does; get() throws NoSuchElementException when nothing matches, so a renamed control
	 * fails the test right here.
	 */
	private <T extends Control> T find(Class<T> type, String toolTipOrText) {
		return find(window, type).stream().filter(c -> toolTipOrText.equals(c.getToolTipText())
				|| c instanceof Button && toolTipOrText.equals(((Button) c).getText())).findFirst().get();
	}

	/**
	 * Combo.select fires no event, so the Selection event is sent by hand for the view's listeners
	 * to act on; an unknown item gives index -1, which select ignores, leaving the earlier choice
	 * in place.
	 */
	private static void choose(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Re-read on each call because the view rewrites its labels while the analysis runs.
	 */
	private List<String> labels() {
		return find(window, Label.class).stream().map(Label::getText).toList();
	}

	@Test
	void analyzesTheChosenProjectAndShowsTheRaces() throws Exception {
		// The project takes the folder's name, "counter", and must exist before Refresh Projects
		// so that the project combo lists it.
		ExampleHost.createJavaProject(new File("example/counter"));
		find(Button.class, "Refresh Projects").notifyListeners(SWT.Selection, new Event());
		choose(find(Combo.class, "A Java Project"), "counter");
		choose(find(Combo.class, "A Class with the Main Method"), "Counter");
		choose(find(Combo.class, "A Conflict Condition"), "weak conflict condition");
		choose(find(Combo.class, "A Points To Set Sampling Strategy"), "limit to two elements");
		// setSelection also sends no event; the later assertion on
		// CONFIG.useNaiveHappensBeforeRelation expects the view to pick up the unchecked state
		// when the analysis starts.
		find(Button.class, "uses the naive happens before relation as additional check for conflicting accesses").setSelection(false);

		// Standard output is swapped for an in-memory stream so the printed report can be
		// searched; the finally block restores it even if the wait throws.
		PrintStream standardOutput = System.out;
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		System.setOut(new PrintStream(report, true));
		try {
			// The analyze button is triggered with a MouseUp event, not a Selection event.
			find(Button.class, "Analyze selected Project").notifyListeners(SWT.MouseUp, new Event());
			Display display = window.getDisplay();
			// Dispatches UI events so that the view's updates can run, until the weak result count
			// label appears or 60 seconds pass; on timeout the loop just ends and the assertions
			// below fail with the labels in their message.
			long deadline = System.currentTimeMillis() + 60_000;
			while (!labels().contains("resultCountWeak: 1") && System.currentTimeMillis() < deadline) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} finally {
			System.setOut(standardOutput);
		}

		assertFalse(CONFIG.useNaiveHappensBeforeRelation);
		assertTrue(labels().containsAll(List.of("Finished Static DataRace Anlaysis", "resultCountStrong: 1",
				"numberOfParticipatingAccessesStrong: 1", "resultCountWeak: 1", "numberOfParticipatingAccessesWeak: 1")), labels().toString());
		// The report names the choices in its own terms: "limit to two elements" appears as LIMIT
		// TO 2 and "weak conflict condition" as FUZZY.
		assertTrue(report.toString().contains("SAMPLING STRATEGY: LIMIT TO 2"), report.toString());
		assertTrue(report.toString().contains("CONFLICT CONDITION: FUZZY"));

		// The first tree holds the strong results as field, alert, one item per thread, then the
		// run method and the racing statement; only hits is expected, because total is written
		// inside synchronized (counter).
		Tree strong = find(window, Tree.class).get(0);
		TreeItem field = strong.getItem(0);
		assertEquals("Counter.hits", field.getText());
		assertEquals("Alert 1", field.getItem(0).getText());
		TreeItem[] threads = field.getItem(0).getItems();
		assertEquals(2, threads.length);
		for (TreeItem thread : threads) {
			assertTrue(thread.getText().startsWith("Worker ["), thread.getText());
			TreeItem method = thread.getItem(0);
			assertTrue(method.getText().startsWith("[Worker] public") && method.getText().endsWith(" void run() "), method.getText());
			assertEquals("counter.hits++;", method.getItem(0).getText());
		}
	}

	@Test
	void analyzeWithoutChoicesAsksForThem() {
		find(Button.class, "Analyze selected Project").notifyListeners(SWT.MouseUp, new Event());

		// Without the three choices the view shows a prompt instead of analysing and keeps the
		// button enabled.
		assertTrue(labels().contains("Select a project, a class with an entry method and a conflict condition."));
		assertTrue(find(Button.class, "Analyze selected Project").isEnabled());
	}
}
