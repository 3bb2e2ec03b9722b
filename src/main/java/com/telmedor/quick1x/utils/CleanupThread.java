package com.telmedor.quick1x.utils;

import com.telmedor.quick1x.application.Application;

/**
 * This is a separate thread to call the cleanup of the
 * temporary files and configurations created in the system
 * in order to connect to the network.
 */
public class CleanupThread implements Runnable {

	public void run() {
		System.setProperty("q1x.cleanup.status", Application.networkScriptExec.cleanup());
	}

}
