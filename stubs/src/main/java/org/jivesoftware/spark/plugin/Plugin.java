/*
 * Stand-in for the Spark client's plug-in contract: the host calls initialize() once it has
 * started and shutdown() when it closes.
 */
package org.jivesoftware.spark.plugin;

public interface Plugin {

	void initialize();

	void shutdown();
}
