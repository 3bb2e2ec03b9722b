/*
 * Implements the platform operations by running connect.sh with a subcommand and the log
 * directory, or cleanup.sh for cleanup, all through ConfigurationUtils.executeScript. Passwords
 * come from the q1x.selectedNetwork.* properties and are passed on standard input, so those
 * properties must be stored before testSudoPermissions, configureNetwork and connectToNetwork run.
 */
package com.telmedor.quick1x.utils;

import org.apache.log4j.Logger;

/**
 * This is an implementation for the MAC specific platform
 * for network configuration and connection
 *
 */
public class MacNetworkScriptExec implements NetworkScriptsExecutorIf {

	private static Logger log = Logger.getLogger(MacNetworkScriptExec.class);

	/*
	 * (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#testSudoPermissions()
	 */
	public String testSudoPermissions() {
		//Get the user password from system property and pass to the test 
		String auth_pwd = System.getProperty("q1x.selectedNetwork.userpassword");
		
		// Arguments are script path, subcommand and log directory; the user password goes to
		// standard input as the only line.
		String[] scriptArr = new String[3];		
	    
	    scriptArr[0] = "/tmp/quick1x/scripts/connect.sh";
	    scriptArr[1] = "testpermissions";
	    scriptArr[2] = System.getProperty("com.telmedor.quick1x.log.dir");
	    
	    String ret = ConfigurationUtils.executeScript(scriptArr, auth_pwd);
	    log.debug("Test Permissions - return value = " + ret);
	    
	    //A FAILURE from the script is reported as PERM_FAILURE to the html page
	    if(ret.equalsIgnoreCase("FAILURE")) {
	    	 // Any FAILURE, whether from a non-zero exit or an exception, is reported as
	    	 // PERM_FAILURE.
	    	 ret = "PERM_FAILURE";
	    } else {
	    	// The same array is reused with the scriptsetup subcommand once the permission test
	    	// passes.
	    	scriptArr[0] = "/tmp/quick1x/scripts/connect.sh";
	    	scriptArr[1] = "scriptsetup";
	    	scriptArr[2] = System.getProperty("com.telmedor.quick1x.log.dir");
	    	
	    	// The setup result is only logged; the method still returns the permission test
	    	// result.
	    	String ret1 = ConfigurationUtils.executeScript(scriptArr, auth_pwd);
	    	
	    	log.debug("Script Setup - return value = " + ret1);
	    }
	    
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#configureNetwork()
	 */
	public String configureNetwork() {
		String username = System.getProperty("q1x.selectedNetwork.userName");
		String passwd   = System.getProperty("q1x.selectedNetwork.password");
		String auth_pwd = System.getProperty("q1x.selectedNetwork.userpassword");
		
		String[] scriptArr = new String[4];			
	    
	    scriptArr[0] = "/tmp/quick1x/scripts/connect.sh";
	    scriptArr[1] = "configure";
	    scriptArr[2] = System.getProperty("com.telmedor.quick1x.log.dir");
	    // The user name travels as the fourth argument, while both passwords go to standard input.
	    scriptArr[3] = username;
	    
	    // Line order matters to the script: the network password is written first, then the user
	    // password.
	    String ret = ConfigurationUtils.executeScript(scriptArr, passwd, auth_pwd);
	    
	    log.debug("Configure - return value = " + ret);
	    
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#connectToNetwork()
	 */
	public String connectToNetwork() {
		String auth_pwd = System.getProperty("q1x.selectedNetwork.userpassword");

		String[] scriptArr = new String[3];		
	    
	    scriptArr[0] = "/tmp/quick1x/scripts/connect.sh";
	    scriptArr[1] = "connect";
	    scriptArr[2] = System.getProperty("com.telmedor.quick1x.log.dir");
	    
		return ConfigurationUtils.executeScript(scriptArr, auth_pwd);
	}

	/*
	 * (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#getIpAddress()
	 */
	public String getIpAddress() {
		String[] scriptArr = new String[3];		
	    
	    scriptArr[0] = "/tmp/quick1x/scripts/connect.sh";
	    scriptArr[1] = "getip";
	    scriptArr[2] = System.getProperty("com.telmedor.quick1x.log.dir");

	    String ret = null;
	    
	    /*
	     * Give it three attempts to get the IP address before failing.
	     */
	    for (int i = 1; i <= 3; i++) {
	    	ret = ConfigurationUtils.executeScript(scriptArr);	    	
	    	// The loop stops at the first result that is not null, empty or FAILURE, so results
	    	// FAILURE, empty, then an address return the address after three runs.
	    	if (ret != null && !ret.equalsIgnoreCase("") && !ret.equalsIgnoreCase("FAILURE")) {
	    		
	    		break;
	    	}
	    }
	    // After three failed attempts the last result, empty or FAILURE, is normalized to FAILURE.
	    if (ret == null || ret.equalsIgnoreCase("") || ret.equalsIgnoreCase("FAILURE")) {
	    	ret = "FAILURE";
	    }
	    
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see com.telmedor.quick1x.utils.NetworkScriptsExecutorIf#cleanup()
	 */
	public String cleanup() {
		String[] scriptArr = new String[1];			 
	    
	    scriptArr[0] = "/tmp/quick1x/scripts/cleanup.sh";
	    
	    // The script result is ignored, so this method reports SUCCESS whatever the script does.
	    ConfigurationUtils.executeScript(scriptArr);
	    
		return "SUCCESS";
	}
}
