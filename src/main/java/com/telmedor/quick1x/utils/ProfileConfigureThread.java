package com.telmedor.quick1x.utils;

import com.telmedor.quick1x.application.Application;

/**
 * This is a separate thread to make the asynchronous call for
 * creating network profile.
 *
 */
public class ProfileConfigureThread implements Runnable {

	public void run() {
		String status = ConfigurationUtils.createPropertiesFile();
		
		if(status.equalsIgnoreCase("SUCCESS")) {
			status = Application.networkScriptExec.testSudoPermissions();
		}
		
		if(status.equalsIgnoreCase("SUCCESS")) {
			System.setProperty("q1x.profile.configure.status", Application.networkScriptExec.configureNetwork());
		} else {
			System.setProperty("q1x.profile.configure.status", "PERM_FAILURE");
		}
	}
}
