/*
 * Dispatches calls from the embedded browser page, where the first argument names the operation,
 * and keeps the flow state in system properties that the page reads back. Profile configuration
 * and network connection run on background threads: the first request sets a status property to
 * PENDING and starts the thread, and later requests return the property until the thread writes
 * its result, so the page polls. The finish operation runs cleanup, waits for it, deletes
 * /tmp/quick1x and closes the window. The helpers extract the application jar, download
 * certificates from the JNLP code base and delete directories recursively.
 */
package com.telmedor.quick1x.utils;

import com.telmedor.quick1x.application.FilePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

import org.apache.log4j.Logger;
import org.eclipse.swt.browser.Browser;

public class RequestHandler {
	
	private static Logger log = Logger.getLogger(RequestHandler.class);
	
	// Constants
	public static final String SUCCESS = "SUCCESS";
	public static final String FAILURE = "FAILURE";
	public static final String PENDING = "PENDING";
	
	/**
	 * Returns PENDING for any operation or sub-case not matched below, and also after finish,
	 * since that branch never assigns a result; getPropertyValue and getErrorMessage return the
	 * property directly, which may be null.
	 */
	public static Object handleRequest(Object[] arguments, Browser browser) throws UnavailableServiceException {
		String ret = PENDING;
		String type = (String)arguments[0];
		
		log.debug("operType = " + type);
		
		if(type.equalsIgnoreCase("loadFile")) {
			
			String file = (String)arguments[1];
			// The file name is resolved under /tmp/quick1x/, so html/x.html becomes a file URI for
			// /tmp/quick1x/html/x.html.
			browser.setUrl(new File("/tmp/quick1x/" + file).toURI().toString());
			ret = SUCCESS;
			
		} else if(type.equalsIgnoreCase("loadContents")) {
			
			String htmlFile = (String)arguments[1];
			
			FilePath filePath = FilePath.fromValue(htmlFile);
			
			log.debug(" file path - " + filePath);
			
			switch(filePath) {
				case NETWORKSELECT:
					// NETWORKSELECT returns the [name#id] list for the page.
					ret = ConfigurationUtils.getNetworkNames();
					break;
				case AUTHDETAILS:
					ret = SUCCESS;
					break;
				case CONFIGURE:
					// The status is never reset here, so once the thread has finished, further
					// CONFIGURE requests keep returning its result without running again.
					if(System.getProperty("q1x.profile.configure.status") == null) {
						System.setProperty("q1x.profile.configure.status", PENDING);
						
						/*
						 * Create a separate thread to make the asynchronous call to 
						 * create network profile
						 */
						ProfileConfigureThread pct = new ProfileConfigureThread();
						new Thread(pct).start();
				    }
					ret = System.getProperty("q1x.profile.configure.status");
					break;
				case CONNECT:
					// Same polling pattern as CONFIGURE; NetworkConnectThread later replaces
					// PENDING with the IP address or a failure status.
					if(System.getProperty("q1x.network.connect.status") == null) {
						System.setProperty("q1x.network.connect.status", PENDING);
						
						/*
						 * Start a separate thread to make the asynchronous call to 
						 * connect to the network.
						 */
						NetworkConnectThread nct = new NetworkConnectThread();
						new Thread(nct).start();
				    }
					ret = System.getProperty("q1x.network.connect.status");
					break;
				case VERIFYCONNECT:
					// Only reads the status, which is null if CONNECT has not been requested yet.
					ret = System.getProperty("q1x.network.connect.status");
					break;
				default:
					ret = SUCCESS;
			}
		} else if(type.equalsIgnoreCase("saveContents")) {
			
			String htmlFile = (String)arguments[1];
			if(htmlFile.equalsIgnoreCase("network")) {
				//The certificates are copied to /tmp/quick1x/certs,
				//so create that directory if not created yet
				
				String certFilePath = "/tmp/quick1x/certs/";
				File cFilePath = new File(certFilePath);
				// mkdirs returns false when the directory already exists, and that is not treated
				// as an error.
				boolean success = cFilePath.mkdirs();
				if (success) {
				    log.debug("Directory: " + certFilePath  + " created");
				}
				
				//Then copy the cert files of the user selected network from the code base
				//to /tmp/quick1x/certs/
				
				String selectedNetworkId;
				// A network id passed as third argument replaces the stored selection; otherwise
				// the earlier selection is used, for example the one numberOfNetworks stored for a
				// single network.
				if(arguments.length >=3 && arguments[2] != null) {
					selectedNetworkId = (String)arguments[2];
					System.setProperty("q1x.selectedNetwork", selectedNetworkId);
				} else {
					selectedNetworkId = System.getProperty("q1x.selectedNetwork");
				}
				
				log.debug("selected network id = " + selectedNetworkId);
				
				String certWifi = System.getProperty("q1x.network." + selectedNetworkId +".wireless" + ".certificates");
				String certWired = System.getProperty("q1x.network." + selectedNetworkId +".wired" + ".certificates");
				
				// The set removes ids listed for both wireless and wired, so wireless c1,c2 and
				// wired c2 download c2 only once; the download order is not defined.
				Set<String> certListSet = new HashSet<String>();
				
				String[] certList = null;
				if(certWifi != null && !certWifi.equalsIgnoreCase("")) {
					certList = certWifi.split(",");
					
					for(String c : certList) {
						certListSet.add(c);
					}
				}
				
				if(certWired != null && !certWired.equalsIgnoreCase("")) {
					certList = certWired.split(",");
					
					for(String c : certList) {
						certListSet.add(c);
					}
				}
				
				// The JNLP lookup can throw UnavailableServiceException, which leaves
				// handleRequest before any file is copied.
				String codeBase = getCodeBaseURL();
				String certFile = null;
				for(String c : certListSet) {
					certFile = System.getProperty("q1x.certificates." + c + ".file");
					// Download failures are only printed by copyFileFromServer2Client, so neither
					// this loop nor the SUCCESS result reflects them.
					copyFileFromServer2Client(codeBase, certFile, certFilePath);
				}
				
				ret = SUCCESS;
			} else if(htmlFile.equalsIgnoreCase("user")) {
				String uName = (String)arguments[2];
				String password = (String)arguments[3];
				String authPassword = (String)arguments[4];
				
				// The platform executor reads these three values when it runs the scripts.
				System.setProperty("q1x.selectedNetwork.userName", uName);
				System.setProperty("q1x.selectedNetwork.password", password);
				System.setProperty("q1x.selectedNetwork.userpassword", authPassword);
				
			}
			
			// Set for every saveContents call, whatever htmlFile names.
			ret = SUCCESS;
			
		} else if(type.equalsIgnoreCase("checkEmpty")) {
			String checkType = (String)arguments[1];
			
			if(checkType.equalsIgnoreCase("network")) {
				ret = ConfigurationUtils.numberOfNetworks();
			} else if(checkType.equalsIgnoreCase("settings")) {
				
				String selectedNetworkId = System.getProperty("q1x.selectedNetwork");
				log.debug("Check settings for network Id = " + selectedNetworkId);
				boolean hasSettings = ConfigurationUtils.hasSettings(selectedNetworkId);
				
				if(!hasSettings) {
					// NoSettings tells the page that the selected network has no section switched
					// on.
					ret = "NoSettings";
				} else {
					ret = SUCCESS;
				}
			}
		} else if(type.equalsIgnoreCase("getPropertyValue")) {
			
			String prop = null;
			
			if(arguments.length >=2 && arguments[1] != null) {
				
				prop = (String)arguments[1];
				log.debug("Returning system property : " + prop + " = " + System.getProperty(prop));
				
				// Returns null when the property is unset, and an empty string when no name is
				// given.
				return System.getProperty(prop);
				
			} else {
				return "";
			}
			
		} else if(type.equalsIgnoreCase("terminateWithError")) {
			String errMsg;
			
			// Storing an empty message when none is given replaces any earlier message, so
			// getErrorMessage then returns an empty string.
			if(arguments.length >= 2 && arguments[1] != null) {
				errMsg = (String)arguments[1];
				log.debug("Setting error message :" + errMsg);
				System.setProperty("q1x.error.message", errMsg);
			} else {
				System.setProperty("q1x.error.message", "");
			}
			
			//Zip all logs to tmp directory, for collecting by user. Just in case.
			log.debug("zipping log files");			
			// The zip result is ignored, so the error page loads even if zipping fails.
			ConfigurationUtils.zipLogFiles();
			browser.setUrl(new File("/tmp/quick1x/html/error.html").toURI().toString());
			ret = SUCCESS;
		} else if (type.equalsIgnoreCase("getErrorMessage")){
			log.debug("Returning error message : " + System.getProperty("q1x.error.message"));
			return System.getProperty("q1x.error.message");
		} else if(type.equalsIgnoreCase("finish")) {
			
			/*
			 * When the user finishes the connection or cancels out, the cleanup
			 * is called in a separate thread to remove the temporary files
			 * and reset other things.
			 * 
			 * The browser is disposed only after the thread is started.
			 */
			log.debug("Launching cleanup script");
			CleanupThread ct = new CleanupThread();
			Thread cleanup = new Thread(ct);
			cleanup.start();			
			
			/*
			 * Then, once the cleanup script has run, delete all the temporary files from the directory
			 */
			try {
				cleanup.join();
			} catch (InterruptedException e) {
				// If the wait is interrupted, deletion proceeds while cleanup may still be
				// running.
				e.printStackTrace();
			}
				// Deletes the extracted scripts, pages and certificates under /tmp/quick1x; a
				// failure only skips the log line.
				if(deleteDir(new File("/tmp/quick1x/"))) {
				    log.debug("Delete temp quick1x directory");
				}
			
			// Disposing the shell closes the window.
			browser.getShell().dispose();				
		}
		
		return ret;
	}
	
	/*
	 * Extracts the entries of the jar stream into the given directory
	 * and makes the network scripts executable.
	 */
	public static void extractJarStream(JarInputStream jar, File extractDir)
									throws IOException, InterruptedException
	{
		byte[] buffer = new byte[1024];
		String extractPath = extractDir.getCanonicalPath();
		// Every extracted path must start with this prefix; for /tmp/q the prefix /tmp/q/ rejects
		// /tmp/qx/file, which a bare startsWith on /tmp/q would accept.
		String extractPrefix = extractPath.endsWith(File.separator) ? extractPath : extractPath + File.separator;
		JarEntry entry = jar.getNextJarEntry();
		while (entry != null) {
			String entryName = entry.getName();
			// A trailing slash is dropped so directory names resolve like files, and a leading
			// slash is dropped below so the entry stays relative to extractDir.
			if (entryName.charAt(entryName.length() - 1) == '/')
				entryName = entryName.substring(0, entryName.length() - 1);
			if(entryName.charAt(0) == '/')
				entryName = entryName.substring(1);
			if (File.separatorChar != '/')
				entryName = entryName.replace('/', File.separatorChar);
			File newFile = new File(extractDir, entryName);
			String newPath = newFile.getCanonicalPath();
			// Names that resolve outside extractDir, such as ../x, stop the whole extraction with
			// an IOException; entries already written stay on disk.
			if (!newPath.equals(extractPath) && !newPath.startsWith(extractPrefix)) {
				throw new IOException("Jar entry is outside the extraction directory: " + entry.getName());
			}
			if (entry.isDirectory()) {
				newFile.mkdirs();
				// push another entry
				jar.closeEntry();
			} else {
				// make sure the directory for this file exists.
				File parent = newFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				try (OutputStream out = new FileOutputStream(newFile)) {
					int len = 0;
					while ((len = jar.read(buffer, 0, buffer.length)) != -1)
						out.write(buffer, 0, len);
					out.flush();
				}
				jar.closeEntry();
				// The entry time is applied after the file is written and closed, since writing
				// would change the modification time.
				newFile.setLastModified(entry.getTime());
			}
			entry = jar.getNextJarEntry();
		}
		
		
		// JarInputStream does not return a manifest read at the start of the stream as an entry,
		// so it is written separately to META-INF/MANIFEST.MF.
		Manifest manifest = jar.getManifest();
		if (manifest != null) {
			File newFile = new File(extractDir, JarFile.MANIFEST_NAME);
			File parent = newFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			try (OutputStream out = new FileOutputStream(newFile)) {
				manifest.write(out);
				out.flush();
			}
		}
		
		// The caller's stream is closed here.
		jar.close();
		
		// The chmod calls use fixed paths under /tmp/quick1x/scripts whatever extractDir is, and
		// each waitFor makes the mode change finish before the scripts can be launched; exit codes
		// are not checked.
		Runtime.getRuntime().exec("chmod 755 /tmp/quick1x/scripts/connect.sh").waitFor();
		Runtime.getRuntime().exec("chmod 755 /tmp/quick1x/scripts/q1x-utils.sh").waitFor();
		Runtime.getRuntime().exec("chmod 755 /tmp/quick1x/scripts/quick1x-network-connect.sh").waitFor();
		Runtime.getRuntime().exec("chmod 755 /tmp/quick1x/scripts/quick1x-network-getip.sh").waitFor();
		Runtime.getRuntime().exec("chmod 755 /tmp/quick1x/scripts/quick1x-network-setup.sh").waitFor();
		Runtime.getRuntime().exec("chmod 755 /tmp/quick1x/scripts/cleanup.sh").waitFor();		
	}
	
	/**
	 * Downloads fromUrl + file into toPath + file, so fromUrl must end with a slash and toPath
	 * with a separator; for file ca.pem and toPath /tmp/quick1x/certs/ the copy lands in
	 * /tmp/quick1x/certs/ca.pem. Errors are printed, not returned.
	 */
	public static void copyFileFromServer2Client(String fromUrl, String file, String toPath) {
		String path = fromUrl + file;
		System.out.println("source file = " + path);
        try {
            URL url = new URL(path);
            
            File fileStore = new File(toPath + file);
            InputStream is = url.openStream();
            OutputStream os = new FileOutputStream(fileStore);
            
            byte[] b = new byte[1024];
            int length;

            // read returns -1 at end of stream, which ends the loop.
            while ( (length = is.read(b)) > 0 ) {
                os.write(b,0, length);
            }

            is.close();
            os.close();
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * Deletes children depth-first before the directory itself and returns false at the first
	 * failure; a plain file is deleted directly. For a/b/c.txt, c.txt is removed, then b, then a.
	 */
	public static boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	 
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	public static String getCodeBaseURL() throws UnavailableServiceException {
		//Builds the code base URL of the application from the JNLP BasicService:
		//protocol, host, port and path of the code base.
		
		BasicService bs = (BasicService)ServiceManager.lookup("javax.jnlp.BasicService");
		
		URL codeBase = bs.getCodeBase();
		// The authority keeps any port, while the query and fragment are dropped; whatever
		// trailing slash the path has is kept, and copyFileFromServer2Client appends file names
		// straight onto it.
		String ret = codeBase.getProtocol() + "://" + codeBase.getAuthority()  + codeBase.getPath();
		System.out.println("code base full url = " + ret);
		
		return ret;
	}
}
