/*
 * Starts Application.main once on its own thread, with q1x properties that make it act as a Mac
 * offering two networks, lab and guest, and then finds the Browser it built by polling that
 * thread's Display. Each test first reloads the network list through RequestHandler, then drives
 * the page with JavaScript and waits on page conditions. Every touch of the widgets goes through
 * ui, which runs on the UI thread. The tests run in name order because c clicks cancel, which ends
 * the application, so it must come last.
 */
package com.telmedor.quick1x.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.telmedor.quick1x.utils.MacNetworkScriptExec;
import com.telmedor.quick1x.utils.RequestHandler;

/**
 * The window as javaws starts it: Application.main with the JNLP's properties,
 * its pages driven as a user would. GTK lets a process open one Display only,
 * so the tests share one start, and the last one closes the window.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ApplicationIT {

	/**
	 * Filled once and shared by every test: main runs Application.main, and display and browser
	 * are found from the test thread once the window exists.
	 */
	private static Thread main;
	private static Display display;
	private static Browser browser;

	@BeforeClass
	public static void start() throws Exception {
		// Clears q1x properties left by other test classes in the same JVM, so only the networks
		// set below are offered.
		System.getProperties().keySet().removeIf(k -> k.toString().startsWith("q1x."));
		// Application.main reads q1x.os.name before os.name, so the Mac executor is chosen on any
		// host; test a checks this.
		System.setProperty("q1x.os.name", "Mac OS X");
		System.setProperty("q1x.networks", "lab,guest");
		System.setProperty("q1x.network.lab.name", "Lab");
		System.setProperty("q1x.network.lab.wired", "true");
		System.setProperty("q1x.network.guest.name", "Guest");
		new File("/tmp/quick1x/logs").mkdirs();
		// Removed so that test b's check for the zip cannot pass on a file left by an earlier run.
		new File("/tmp/quick1x.log.zip").delete();

		main = new Thread(() -> {
			try {
				Application.main(new String[0]);
			} catch (Exception e) {
				// If the application throws, the thread ends, and the isAlive assertion in the
				// loop below fails instead of polling forever.
				throw new RuntimeException(e);
			}
		});
		main.start();
		// Polls every 100 ms. findDisplay returns null until main has built its Display, so the
		// call on display throws NullPointerException, which is caught below.
		while(browser == null) {
			assertTrue("Application ended before showing its window", main.isAlive());
			Thread.sleep(100);
			display = Display.findDisplay(main);
			try {
				// Answers null while there is no shell or the shell has no child yet, so the loop
				// keeps going; the first child is the Browser because Application adds only that
				// widget to the shell.
				browser = ui(() -> display.getShells().length == 0 || display.getShells()[0].getChildren().length == 0
						? null : (Browser)display.getShells()[0].getChildren()[0]);
			} catch (NullPointerException e) {
				// no Display yet, or one still being built
			}
		}
	}

	@Before
	public void showTheNetworkList() throws Exception {
		// Each test starts from the network list, wherever the previous one ended; two options are
		// expected, one for lab and one for guest.
		ui(() -> RequestHandler.handleRequest(new Object[] {"loadFile", "html/networkselect.html"}, browser));
		waitFor("document.getElementById('network').options.length == 2");
	}

	@AfterClass
	public static void stop() throws Exception {
		// After test c the application has already ended, so the shell is disposed only while main
		// still runs; disposing it ends main's event loop.
		if(main.isAlive()) {
			display.syncExec(() -> display.getShells()[0].dispose());
		}
		main.join(10000);
	}

	/**
	 * syncExec blocks until the call has run on the UI thread, which is the only thread allowed to
	 * touch SWT widgets, and the result comes back through the AtomicReference; checked exceptions
	 * are rethrown as RuntimeException.
	 */
	private static <T> T ui(Callable<T> call) {
		AtomicReference<T> result = new AtomicReference<T>();
		display.syncExec(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get();
	}

	/** Waits until the JavaScript condition holds on the page shown. */
	private static void waitFor(String condition) throws InterruptedException {
		// Up to 100 tries 100 ms apart, about 10 s; the try/catch inside the script turns an error
		// from an element that is not there yet into false.
		for(int i = 0; i < 100; i++) {
			// evaluate may return null or a non-Boolean, and Boolean.TRUE.equals treats both as
			// not yet.
			if(Boolean.TRUE.equals(ui(() -> browser.evaluate("try { return " + condition + "; } catch (e) { return false; }")))) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out waiting for " + condition + " on " + ui(() -> browser.getUrl()));
	}

	/**
	 * execute does not wait for the page to react, so callers follow it with waitFor.
	 */
	private static void click(String script) {
		ui(() -> browser.execute(script));
	}

	@Test
	public void a_startsOnTheNetworkListAndGoesOnToTheCredentials() throws Exception {
		assertTrue(Application.networkScriptExec instanceof MacNetworkScriptExec);
		// The scripts unpacked from the jar must be executable before any of them is run.
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/tmp/quick1x/scripts/connect.sh"))));

		// lab has wired set to true, so choosing it leads on to authdetails.html, which shows the
		// network name Lab.
		click("document.getElementById('network').value = 'lab'; document.getElementById('next').click();");
		waitFor("document.getElementById('name').textContent == 'Lab'");
		assertTrue(ui(() -> browser.getUrl()).endsWith("/tmp/quick1x/html/authdetails.html"));
	}

	@Test
	public void b_aNetworkWithoutSettingsEndsOnTheErrorPage() throws Exception {
		// guest has a name but no wired or wireless setting, so the page goes to error.html with
		// this message, and a log zip is expected to have been written.
		click("document.getElementById('network').value = 'guest'; document.getElementById('next').click();");
		waitFor("document.getElementById('message').textContent != ''");
		assertTrue(ui(() -> browser.getUrl()).endsWith("/tmp/quick1x/html/error.html"));
		assertEquals("The chosen network has no settings for this computer.",
				ui(() -> browser.evaluate("return document.getElementById('message').textContent")));
		assertTrue(new File("/tmp/quick1x.log.zip").isFile());
	}

	@Test
	public void c_cancelCleansUpClosesTheWindowAndRemovesTheFiles() throws Exception {
		// A marker in the Q1X_MAC_STATE directory; the cleanup run on cancel is expected to delete
		// it.
		File sudoCached = new File(System.getenv("Q1X_MAC_STATE"), "sudo-cached");
		sudoCached.getParentFile().mkdirs();
		sudoCached.createNewFile();
		// The page's second button cancels; the window closes and main returns, so the join ends
		// well before its 10 s limit.
		click("document.getElementsByTagName('button')[1].click();");
		main.join(10000);
		assertFalse(main.isAlive());
		assertFalse(new File("/tmp/quick1x").exists());
		assertFalse("cleanup.sh forgets the admin authentication", sudoCached.exists());
	}
}
