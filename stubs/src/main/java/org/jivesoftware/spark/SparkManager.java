/*
 * Stand-in for the Spark client's SparkManager: the host's user directory and the tabbed workspace
 * pane that plug-ins add their tabs to. The host stand-in (SparkHost) or a test sets both.
 */
package org.jivesoftware.spark;

import java.io.File;

import javax.swing.JTabbedPane;

public final class SparkManager {

	private static File m_UserDirectory;
	private static JTabbedPane m_WorkspacePane;

	private SparkManager() {
	}

	public static File getUserDirectory() {
		return m_UserDirectory;
	}

	public static void setUserDirectory(File dir) {
		m_UserDirectory = dir;
	}

	public static JTabbedPane getWorkspacePane() {
		return m_WorkspacePane;
	}

	public static void setWorkspacePane(JTabbedPane pane) {
		m_WorkspacePane = pane;
	}
}
