/*
 * Launches a server by passing command-line arguments to the given bootstrap.
 */
package org.selnorel.core;

import org.selnorel.core.server.bootstrap.ServerBootstrap;

public class Artifact {

	public static void run(ServerBootstrap bootstrap, String[] args) {
		bootstrap.start(args);
	}
}
