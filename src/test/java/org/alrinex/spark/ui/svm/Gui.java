package org.alrinex.spark.ui.svm;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.alrinex.spark.TestRig;

/**
 * Drives the marketplace screens as a user does: buttons clicked and fields typed on the event
 * thread, dialogs read when they show.
 */
public final class Gui {

	private Gui() {
	}

	public static AbstractButton button(Container in, String text) {
		for (Component c : in.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = button((Container) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Click the button with that text, inside in, without waiting for what it does. */
	public static void click(final Container in, final String text) throws Exception {
		final AbstractButton[] found = new AbstractButton[1];
		// looked up on the event thread, so that a screen being rebuilt is seen whole
		onEdt(new Runnable() {
			public void run() {
				found[0] = button(in, text);
			}
		});
		final AbstractButton b = found[0];
		if (b == null) {
			throw new AssertionError("no button " + text);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				b.doClick();
			}
		});
	}

	/** The text fields inside in, in layout order. */
	public static List<JTextField> fields(Container in) {
		List<JTextField> found = new ArrayList<JTextField>();
		for (Component c : in.getComponents()) {
			if (c instanceof JTextField) {
				found.add((JTextField) c);
			}
			else if (c instanceof Container) {
				found.addAll(fields((Container) c));
			}
		}
		return found;
	}

	/** The editable text fields inside in, in layout order. */
	public static List<JTextField> entries(Container in) {
		List<JTextField> found = new ArrayList<JTextField>();
		for (JTextField f : fields(in)) {
			if (f.isEditable()) {
				found.add(f);
			}
		}
		return found;
	}

	/**
	 * Type into the entry-th editable text field, looked up on the event thread so that a screen
	 * being rebuilt is seen whole.
	 */
	public static void type(final Container in, final int entry, final String text) throws Exception {
		onEdt(new Runnable() {
			public void run() {
				entries(in).get(entry).setText(text);
			}
		});
	}

	/** Click the button in in, and wait until pane shows. */
	public static void show(Container in, String button, final Container pane) throws Exception {
		click(in, button);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pane.isShowing();
			}
		}));
	}

	/** Bring the tab to the front, once the plug-in's start-up dialogs are closed. */
	public static void start(final Container tab) throws Exception {
		Thread.sleep(1000);
		TestRig.closeDialogs();
		onEdt(new Runnable() {
			public void run() {
				TestRig.plugin.setSelectedTab(tab);
			}
		});
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Wait for dialogs to show, close them, and return their texts joined. */
	public static String dialogs(long ms) throws Exception {
		final List<String> texts = new ArrayList<String>();
		TestRig.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				texts.addAll(TestRig.closeDialogs());
				return !texts.isEmpty();
			}
		}, ms);
		Thread.sleep(300);
		texts.addAll(TestRig.closeDialogs());
		return texts.toString();
	}

	public static boolean waitFor(Callable<Boolean> cond) throws Exception {
		return TestRig.waitFor(cond, 10000);
	}
}
