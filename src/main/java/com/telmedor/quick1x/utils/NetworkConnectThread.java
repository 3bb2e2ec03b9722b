package com.telmedor.quick1x.utils;

import com.telmedor.quick1x.application.Application;

/**
 * This is a separate thread to make the asynchronous call for connecting
 * to the network and getting an IP address.
 *
 */
public class NetworkConnectThread implements Runnable {
	
	public void run() {
		String status = Application.networkScriptExec.connectToNetwork();
		
		if(status.equalsIgnoreCase("SUCCESS")) {
			status = Application.networkScriptExec.getIpAddress();
		}
		System.setProperty("q1x.network.connect.status", status);		
	}
}
