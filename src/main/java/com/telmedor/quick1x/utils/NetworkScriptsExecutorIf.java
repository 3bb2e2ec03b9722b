package com.telmedor.quick1x.utils;

/**
 * Interface to be implemented by different platforms to
 * support the platform specific configuration and network
 * connection
 *
 */
public interface NetworkScriptsExecutorIf {

	public String testSudoPermissions();
	
	public String configureNetwork();
	
	public String connectToNetwork();
	
	public String getIpAddress();
	
	public String cleanup();

}
