/*
 * Builds an SWT form with one label and one input control for each option the analysis registers,
 * keyed by option id. Boolean defaults get a check box, integer defaults a spinner and string
 * defaults a single-line text field. Each control starts at the option's default and shows the
 * option's description as a tooltip. Values are read back either typed, with a caller's fallback,
 * or untyped. setAsGlobalOptions copies the untyped values into the same-named static fields of
 * CONFIG by reflection.
 */
package sdr.gui;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import sdr.analysis.CONFIG;
import sdr.analysis.DataRaceAnalysis;
import sdr.analysis.Option;

public class OptionPage extends Composite {
	/**
	 * Both maps use the option id as key, so once buildOptionComponent finishes, an id in one map
	 * is also in the other.
	 */
	private Map<String, Control> componentMap = new HashMap<String, Control>();
	private Map<String, Option<?>> optionMap = new HashMap<String, Option<?>>();


	public OptionPage(Composite parent) {
		this(parent, SWT.NONE);
	}


	public OptionPage(Composite parent, int style) {
		super(parent, style);

		/* Set layout */
		GridLayout layout = new GridLayout(2, false);
		// Two columns put each label beside its control, giving one option per row.
		layout.horizontalSpacing = 12;
		setLayout(layout);

		for (Option<?> option : DataRaceAnalysis.getRegisteredOptions()) {
			buildOptionComponent(option);
		}
	}

	private void buildOptionComponent(Option<?> option) {
		/* Create label */
		Label label = new Label(this, SWT.NONE);
		label.setText(option.getName());

		Control control = null;
		if (option.getDefaultValue() instanceof Boolean) {
			Button booleanOption = new Button(this, SWT.CHECK);
			booleanOption.setSelection((boolean) option.getDefaultValue());
			control = booleanOption;
		}
		if (option.getDefaultValue() instanceof Integer) {
			Spinner integerOption = new Spinner(this, SWT.NONE);
			// Whole numbers from 1 to 1,000,000 with no decimal digits, stepping 1 per arrow and
			// 10 per page; a default of 250 starts the spinner at 250.
			integerOption.setValues((int) option.getDefaultValue(), 1, 1000000, 0, 1, 10);
			control = integerOption;
		}
		if (option.getDefaultValue() instanceof String) {
			Text stringOption = new Text(this, SWT.SINGLE);
			stringOption.setText((String)option.getDefaultValue());
			control = stringOption;
		}

		control.setToolTipText(option.getDescription());
		// A second option with the same id replaces the earlier entry in both maps, while its
		// label and control stay on the page.
		componentMap.put(option.getId(), control);
		optionMap.put(option.getId(), option);
	}


	/**
	 * The fallback's runtime type decides which control class is assumed, so it must match the
	 * option's default type. An unknown id, or a fallback that is not Boolean, Integer or String,
	 * returns the fallback unchanged.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getOptionValue(String optionId, T fallbackValue) {
		Control control = componentMap.get(optionId);
		if (control != null) {
			if (fallbackValue instanceof Boolean) {
				Boolean result = ((Button) control).getSelection();
				return (T) result;
			}
			if (fallbackValue instanceof Integer) {
				Integer result = ((Spinner) control).getSelection();
				return (T) result;
			}
			if (fallbackValue instanceof String) {
				String result = ((Text) control).getText();
				return (T) result;
			}
		}

		return fallbackValue;
	}


	/**
	 * Chooses how to read the control by the control's own class, returning a Boolean, Integer or
	 * String, or null for an unknown id.
	 */
	private Object getOptionValue(String optionId) {
		Control control = componentMap.get(optionId);
		if (control != null) {
			if (control instanceof Button) {
				return ((Button) control).getSelection();
			}
			if (control instanceof Spinner) {
				return ((Spinner) control).getSelection();
			}
			if (control instanceof Text) {
				return ((Text) control).getText();
			}
		}

		return null;
	}

	public void setAsGlobalOptions() {
		/* Set all static configuration values via reflection by their option id */
		Class<CONFIG> cls = CONFIG.class;
		for (Option<?> option : optionMap.values()) {
			try {
				// The option id must name a static field of CONFIG whose type accepts the
				// control's value. A missing field or a wrong type prints the stack trace, and the
				// loop moves on to the next option.
				Field fld = cls.getDeclaredField(option.getId());
				fld.set(null, getOptionValue(option.getId()));
			}
			catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
}
