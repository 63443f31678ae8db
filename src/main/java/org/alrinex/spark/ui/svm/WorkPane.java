package org.alrinex.spark.ui.svm;

import javax.swing.JPanel;

/**
 * One screen of a marketplace tab. The home pane calls prepDisplay() each time it swaps the pane
 * in, so the pane shows the data it holds at that moment.
 */
public abstract class WorkPane extends JPanel {

	/**
	 * Build the pane's contents from its current data.
	 */
	public abstract void prepDisplay();
}
