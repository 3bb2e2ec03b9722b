package com.telmedor.quick1x.application;

import java.io.File;
import java.util.jar.JarInputStream;

import javax.jnlp.UnavailableServiceException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.telmedor.quick1x.utils.LinuxScriptExecutor;
import com.telmedor.quick1x.utils.MacNetworkScriptExec;
import com.telmedor.quick1x.utils.NetworkScriptsExecutorIf;
import com.telmedor.quick1x.utils.RequestHandler;

/**
 * The start of Quick1X, run by Java Web Start: unpacks the pages and
 * scripts into /tmp/quick1x and shows the pages in a browser window,
 * whose calls are answered by RequestHandler.
 *
 */
public class Application {

	public static NetworkScriptsExecutorIf networkScriptExec;

	public static void main(String[] args) throws Exception {
		//The log configuration writes into this directory, so it is set before logging starts
		System.setProperty("com.telmedor.quick1x.log.dir", "/tmp/quick1x/logs");

		String osName = System.getProperty("q1x.os.name", System.getProperty("os.name"));
		if(osName.startsWith("Mac")) {
			networkScriptExec = new MacNetworkScriptExec();
		} else {
			networkScriptExec = new LinuxScriptExecutor();
		}

		RequestHandler.extractJarStream(new JarInputStream(Application.class.getProtectionDomain()
				.getCodeSource().getLocation().openStream()), new File("/tmp/quick1x"));

		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("Quick1X");
		shell.setSize(640, 480);
		shell.setLayout(new FillLayout());

		final Browser browser = new Browser(shell, SWT.NONE);
		new BrowserFunction(browser, "q1xRequest") {
			public Object function(Object[] arguments) {
				try {
					return RequestHandler.handleRequest(arguments, browser);
				} catch (UnavailableServiceException e) {
					e.printStackTrace();
					return RequestHandler.FAILURE;
				}
			}
		};
		browser.setUrl(new File("/tmp/quick1x/html/networkselect.html").toURI().toString());
		shell.open();

		while(!shell.isDisposed()) {
			if(!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
