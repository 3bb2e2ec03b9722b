/*
 * Gathers network settings that other code stores as q1x.* system properties and turns them into a
 * properties file and external command runs. numberOfNetworks, getNetworkNames and hasSettings
 * only read those properties, except that numberOfNetworks also records q1x.selectedNetwork when
 * exactly one network exists. createPropertiesFile then writes key=value lines for that selected
 * network through writeNetworkDetails and its section writers. executeScript starts a process,
 * feeds optional lines to its standard input, drains both outputs and maps the exit code to
 * SUCCESS or FAILURE; zipLogFiles and the platform executors run their commands through it.
 */
package com.telmedor.quick1x.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class ConfigurationUtils {
	
	private static Logger log = Logger.getLogger(ConfigurationUtils.class);
	
	//// Constants
	private static final String NETWORK_CONFIG_FILE_PATH = "/tmp/quick1x/scripts/networkConfig.properties";
	
	/**
	 * Check for the number of networks available in the configuration
	 * @return "None" if none, "One" if only 1 and "Many" for anything more
	 * than 1
	 */
	public static String numberOfNetworks() {
		// Starts at Many so that any list with two or more ids, for example "a,b", falls through
		// both checks unchanged.
		String ret = "Many";
		
		String nwStr = System.getProperty("q1x.networks");
		log.debug("No of networks :" + nwStr);
		
		if(nwStr == null || nwStr.isEmpty()) {
			ret = "None";
		} else {
			// String.split drops trailing empty strings, so "a," yields one id and counts as One,
			// with a stored as the selected network.
			String[] networkIds = nwStr.split(",");
			
			if(networkIds.length == 1) {
				ret = "One";
				// Recording the single id here lets later steps that read q1x.selectedNetwork work
				// without a selection from the user.
				System.setProperty("q1x.selectedNetwork", networkIds[0]);
			}
		}
			
		return ret;
	}
	
	/**
	 * Builds a pipe-separated list of [name#id] pairs in the order of q1x.networks; for ids a,b
	 * named Home and Work the result is [Home#a]|[Work#b]. Expects q1x.networks to be set.
	 */
	public static String getNetworkNames() {
		String nameStr = "";
		
		String nwStr = System.getProperty("q1x.networks");
		
		String[] networkIds = nwStr.split(",");
		
		for(String s : networkIds) {
			// The separator goes before every pair except the first, so the result has no leading
			// or trailing pipe.
			if(nameStr != "") {
				nameStr = nameStr + "|";				
			}
			
			String nwName = System.getProperty("q1x.network."+s+".name");
			nameStr = nameStr + "["+nwName+"#"+s+"]";
		}
		
		return nameStr;
	}
	
	public static boolean hasSettings(String networkId) {
		boolean ret = true;
		
		String common = System.getProperty("q1x.network."+networkId+".common");
		String wireless = System.getProperty("q1x.network."+networkId+".wireless");
		String wired = System.getProperty("q1x.network."+networkId+".wired");
		
		// A network has no settings only when common, wireless and wired are each absent or equal
		// to false ignoring case; any other value counts as a setting, although
		// writeNetworkDetails writes a section only for true.
		if((common == null || common.equalsIgnoreCase("false")) && (wireless == null || wireless.equalsIgnoreCase("false")) 
				&& (wired == null || wired.equalsIgnoreCase("false"))) {
			ret = false;
		}
			
		return ret;
	}
	
	/**
	 * Writes the settings of the network in q1x.selectedNetwork to NETWORK_CONFIG_FILE_PATH,
	 * replacing any earlier content, and reports SUCCESS or FAILURE. A missing parent directory or
	 * any write error makes FileWriter or the writer throw, which becomes FAILURE.
	 */
	public static String createPropertiesFile() {
		String ret = "SUCCESS";
		File file = new File(NETWORK_CONFIG_FILE_PATH);
		
		log.debug("Create file = " + file);
		
		// try-with-resources flushes and closes the file even when a section writer throws.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
			String selectedNetworkId = System.getProperty("q1x.selectedNetwork");
			log.debug("Selected network Id = " + selectedNetworkId);
			ret = writeNetworkDetails(out, selectedNetworkId);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = "FAILURE";
		} catch (IOException e) {
			e.printStackTrace();
			ret = "FAILURE";
		}
		return ret;
	}
	
	/**
	 * Each section is written only when its flag equals true ignoring case, in the fixed order
	 * common, wireless, wired; write errors propagate as IOException to createPropertiesFile.
	 */
	private static String writeNetworkDetails(BufferedWriter out, String networkId) throws IOException {
		
		log.debug("Write Network Settings into prop file");
		String common = System.getProperty("q1x.network."+networkId+".common");
		String wireless = System.getProperty("q1x.network."+networkId+".wireless");
		String wired = System.getProperty("q1x.network."+networkId+".wired");
		
		log.debug("Common = "+common + "Wired = "+ wired + "Wireless = "+wireless);
		
		if("true".equalsIgnoreCase(common)) {
			writeCommonSettings(out, networkId);
		}
		
		if("true".equalsIgnoreCase(wireless)) {
			log.debug("Write Wireless Settings");
			writeWirelessSettings(out, networkId);
		}
		
		if("true".equalsIgnoreCase(wired)) {
			log.debug("Write Wired Settings");
			writeWiredSettings(out, networkId);
		}
		
		return "SUCCESS";
	}
	
	private static void writeCommonSettings(BufferedWriter out, String networkId) {
		
	}

	/**
	 * Emits one key=value line per property that is present, so an absent property leaves its key
	 * out of the file rather than writing an empty value.
	 */
	private static void writeWirelessSettings(BufferedWriter out, String networkId) throws IOException {
		
		String key, val ;
		
		log.debug("Start Wireless Section");
		
		val = System.getProperty("q1x.network." + networkId +".wireless" + ".ssidName");
		
		log.debug("Wireless SSID = "+val );
		
		if(val != null) {
			key =  "WIRELESS_NETWORK_NAME";
			out.write(key+"="+val);
			out.newLine();
		}
		
		val = System.getProperty("q1x.network." + networkId +".wireless" + ".authMode");
		
		log.debug("Wireless Auth Mode = "+val );
		
		if(val != null) {
			key = "WIRELESS_NETWORK_TYPE";
			out.write(key+"="+val);
			out.newLine();
		}
		
		String value = System.getProperty("q1x.network." + networkId +".wireless" + ".eaptype");
		
		log.debug("Wireless EAP Type = "+value );
		
		String code = "";
		if(value != null) {
			String subKey = "WIRELESS_NETWORK_EAP_TYPE";
			
			// PEAP in any case is written as 25; every other present value is written as 21.
			if (value.equalsIgnoreCase("PEAP")) {
				code = "25";
			}
			else{
				code = "21";
			}
			out.write(subKey + "=" + code);
			out.newLine();
		}

		value = System.getProperty("q1x.network." + networkId + ".wireless" + ".certificates");
		log.debug(" Wireless Server certificates = "+ value );
		
		if(value != null) {
		
			// Each comma-separated certificate id is looked up under q1x.certificates.<id>.file
			// and the file names are joined with spaces inside double quotes; ids c1,c2 with files
			// a.pem and b.pem give "a.pem b.pem " including the trailing space.
			String[] certArr = value.split(",");
			String file = "\"";
			for (String s : certArr){
				value = System.getProperty("q1x.certificates." + s + ".file");
				file += value ;
				file += " ";
			}
			file += "\"";
			log.debug(" cert file name = "+ file);
			if(file != "") {
				key = "WIRELESS_SERVER_CERT_FILE";
				out.write(key+"="+file);
				out.newLine();
			}

		}
	}
	
	/**
	 * Mirrors the wireless writer for the wired section but writes only the EAP type and
	 * certificate lines, with the same 25/21 mapping and the same quoted, space-joined certificate
	 * list.
	 */
	private static void writeWiredSettings(BufferedWriter out, String networkId) throws IOException {
		String key, val ;
		
		log.debug("Start Wird Section");

		String value = System.getProperty("q1x.network." + networkId +".wired" + ".eaptype");
		
		log.debug("Wired EAP Type = "+value );
		String code = "";
		
		if(value != null) {
			String subKey = "WIRED_NETWORK_EAP_TYPE";
		
			
			if (value.equalsIgnoreCase("PEAP")) {
				code = "25";
			}
			else{
				code = "21";
			}
			out.write(subKey + "=" + code);
			out.newLine();
		}
		
		value = System.getProperty("q1x.network." + networkId +".wired" + ".certificates");
		log.debug("Wired Server certificates = "+value );
		
		if(value != null) {
		
			String[] certArr = value.split(",");
			String file = "\"";
			for (String s : certArr){
				value = System.getProperty("q1x.certificates." + s + ".file");
				file += value ;
				file += " ";
			}
			file += "\"";
			log.debug(" cert file name = "+ file);
			if(file != "") {
				key = "WIRED_SERVER_CERT_FILE";
				out.write(key+"="+file);
				out.newLine();
			}
		}
	}

	/**
	 * Runs zip to recursively add the directory from com.telmedor.quick1x.log.dir into
	 * /tmp/quick1x.log.zip, with -b making zip keep its temporary file in /tmp. No input lines are
	 * passed, so the process standard input is closed right after start.
	 */
	public static String zipLogFiles() {
		String[] scriptArr = new String[5];		
	     
	    scriptArr[0] = "zip";
	    scriptArr[1] = "-rb";
	    scriptArr[2] = "/tmp";
	    scriptArr[3] = "/tmp/quick1x.log.zip";
	    scriptArr[4] = System.getProperty("com.telmedor.quick1x.log.dir");

	    log.debug("Command Array = " + Arrays.asList(scriptArr));
	    
	    return executeScript(scriptArr);
	}
	
	/**
	 * Runs the command and gives it the secrets on its standard input, one a
	 * line, so that they stay out of the process list.
	 */
	public static String executeScript(String[] scriptArr, String... secrets) {
		
		// SUCCESS holds unless the exit code is non-zero or anything throws; for a getip command
		// exiting with 0 it is replaced by the standard output.
		String ret = "SUCCESS";
        try {
            log.debug("start executing the command = " + scriptArr[0]);
            /*
             * Launch the given command as a separate process.
             */
            Process p = Runtime.getRuntime().exec(scriptArr);
            log.debug("process created");
            // Each secret is written followed by a newline in the platform default charset;
            // closing the stream then gives the process end of input, so a script reading more
            // lines than were sent sees EOF instead of waiting.
            OutputStream stdIn = p.getOutputStream();
            for (String secret : secrets) {
            	stdIn.write((secret + "\n").getBytes());
            }
            stdIn.close();
            log.debug("closed output stream");
        
            try {
            	BufferedReader stdError = new BufferedReader(new
            													InputStreamReader(p.getErrorStream()));
              
            	BufferedReader stdInput = new BufferedReader(new 
                                					InputStreamReader(p.getInputStream()));
            
            	/*
            	 * Both outputs are read while the process runs, the error output
            	 * on a thread of its own, so that neither fills its pipe.
            	 */
            	StringBuilder errStr = new StringBuilder();
            	Thread errReader = new Thread(() -> {
            		try {
            			String serr = stdError.readLine();
            			while (serr != null) {
            				errStr.append(serr);
            				serr = stdError.readLine();
            			}
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
            	});
            	errReader.start();

            	// Lines are concatenated without separators, so output lines a and b become ab.
            	String str = "", sout = "";
            	sout = stdInput.readLine();
            	while (sout != null) {
            		str = str + sout;
            		sout = stdInput.readLine();
            	}
            	// Joining the reader thread makes all error text appended to the builder complete
            	// and visible before it is logged.
            	errReader.join();

                /*
                 * Causes the current thread to wait, if necessary, until the
                 * process represented by this Process object has terminated.
                 */
                log.debug("waiting for process to complete");
                // exitValue below throws if the process has not yet terminated, so waitFor must
                // come before it.
                p.waitFor();
                log.debug("process done with exit code = " + p.exitValue());

            	log.debug("Std out message = "+ str);
            	log.debug("Std error message = "+ errStr);

           /*
            * For a successful getip request the script output
            * is the IP address, so it is returned as is.
            */
            if (scriptArr.length > 1 && scriptArr[1].equalsIgnoreCase("getip") && p.exitValue() == 0 ) {
            	// Only getip with exit code 0 returns the raw output; an empty output comes back
            	// as an empty string, which the caller has to treat as a failure itself.
            	log.debug(" Reponse from getip = " + str);
            	ret = str;
            } else if (p.exitValue() != 0) {
            	// Any other non-zero exit becomes FAILURE, including a failing getip.
            	ret = "FAILURE";
            }
          }
          finally {
              // Both output streams are closed whether or not reading succeeded; standard input
              // was already closed above.
              p.getInputStream().close();
              p.getErrorStream().close();
          }
        } catch (Exception e) {
            // Exceptions from starting the process, writing input, reading or being interrupted
            // all end in FAILURE.
            e.printStackTrace();
            ret = "FAILURE";
        } 

        
		return ret;
	}
}
