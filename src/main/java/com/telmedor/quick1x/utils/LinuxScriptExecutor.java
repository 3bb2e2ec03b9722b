package com.telmedor.quick1x.utils;

/**
 * This is an implementation for the LINUX specific platform
 * for network configuration and connection
 *
 */
public class LinuxScriptExecutor implements NetworkScriptsExecutorIf {
	
	/*
	 * (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#testSudoPermissions()
	 */
	public String testSudoPermissions() {
		return "FAILURE";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#configureNetwork()
	 */
	public String configureNetwork() {
		return "FAILURE";
	}

	/* (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#connectToNetwork()
	 */
	public String connectToNetwork() {
		return "FAILURE";
	}

	/* (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#getIpAddress()
	 */
	public String getIpAddress() {
		return "FAILURE";
	}
	
	/* (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#cleanup()
	 */
	public String cleanup() {
		return "FAILURE";
	}


}
