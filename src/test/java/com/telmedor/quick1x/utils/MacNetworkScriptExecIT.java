/*
 * Unpacks the jar into /tmp/quick1x once, installs a MacNetworkScriptExec, and drives configure,
 * connect, verifyconnect and cleanup through RequestHandler with no window. Before each test the
 * Q1X_MAC_STATE directory is emptied and the q1x properties are reset to two networks: campus,
 * wireless with SSID, WPA2, PEAP and a certificate, and lab, wired with TTLS. The scripts record
 * installed profiles, a process list and an admin authentication marker under that directory, and
 * the tests read these files back. Configure and connect answer PENDING while they run, so poll
 * keeps asking until a final status comes.
 */
package com.telmedor.quick1x.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.jar.JarInputStream;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telmedor.quick1x.application.Application;

/**
 * Configure, connect and cleanup through the network scripts, as Application
 * joins them on a Mac; the Mac is the stand-in stubs/macos, first on PATH.
 */
public class MacNetworkScriptExecIT {

	/**
	 * Both come from the environment of the test run and must be set; wrong admin passwords are
	 * rejected, as aWrongAdminPasswordIsAPermissionFailure shows.
	 */
	private static final Path MAC_STATE = Paths.get(System.getenv("Q1X_MAC_STATE"));
	private static final String ADMIN_PASSWORD = System.getenv("Q1X_MAC_ADMIN_PASSWORD");

	@BeforeClass
	public static void unpack() throws Exception {
		RequestHandler.extractJarStream(new JarInputStream(Application.class.getProtectionDomain()
				.getCodeSource().getLocation().openStream()), new File("/tmp/quick1x"));
		new File("/tmp/quick1x/logs").mkdirs();
		// Set directly because Application.main, which normally chooses the executor, is not run
		// here.
		Application.networkScriptExec = new MacNetworkScriptExec();
	}

	@Before
	public void chooseNetworks() throws Exception {
		// Deletes the tree deepest first, since reverse order puts children before their parents,
		// so no profile, process list or sudo-cached marker survives from an earlier test.
		if(Files.exists(MAC_STATE)) {
			try (Stream<Path> files = Files.walk(MAC_STATE)) {
				files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
		System.getProperties().keySet().removeIf(k -> k.toString().startsWith("q1x."));
		System.setProperty("q1x.network.campus.wireless", "true");
		System.setProperty("q1x.network.campus.wireless.ssidName", "Campus");
		System.setProperty("q1x.network.campus.wireless.authMode", "WPA2");
		System.setProperty("q1x.network.campus.wireless.eaptype", "PEAP");
		System.setProperty("q1x.network.campus.wireless.certificates", "campusca");
		System.setProperty("q1x.network.lab.wired", "true");
		System.setProperty("q1x.network.lab.wired.eaptype", "TTLS");
		// The certificate is copied into certs below instead of being downloaded from the code
		// base as saveContents network does.
		System.setProperty("q1x.certificates.campusca.file", "campus-ca.pem");
		new File("/tmp/quick1x/certs").mkdirs();
		Files.copy(Paths.get("stubs/server/campus-ca.pem"), Paths.get("/tmp/quick1x/certs/campus-ca.pem"),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Picks the network by property, saves user alice with password s3cret& and the given admin
	 * password, then polls configure; the & checks that the profile escapes its values.
	 */
	private static Object configure(String network, String adminPassword) throws Exception {
		System.setProperty("q1x.selectedNetwork", network);
		RequestHandler.handleRequest(new Object[] {"saveContents", "user", "alice", "s3cret&", adminPassword}, null);
		return poll("configure");
	}

	private static Object poll(String page) throws Exception {
		Object status;
		// Asks again every 100 ms with no limit until the answer is not PENDING, and returns that
		// last answer.
		while(RequestHandler.PENDING.equals(status = RequestHandler.handleRequest(new Object[] {"loadContents", page}, null))) {
			Thread.sleep(100);
		}
		return status;
	}

	private static String installedProfile() throws Exception {
		// Takes the first file in profiles; the state is emptied before each test, so only this
		// test's configure has written there.
		try (Stream<Path> profiles = Files.list(MAC_STATE.resolve("profiles"))) {
			return new String(Files.readAllBytes(profiles.findFirst().get()));
		}
	}

	@Test
	public void configureInstallsTheWirelessProfileAndConnectGivesTheAddress() throws Exception {
		assertEquals(RequestHandler.SUCCESS, configure("campus", ADMIN_PASSWORD));
		String profile = installedProfile();
		// The profile must hold the SSID, the user name, the password with & escaped as &amp;, and
		// the third line of the CA certificate.
		assertTrue(profile.contains("<string>Campus</string>"));
		assertTrue(profile.contains("<string>alice</string>"));
		assertTrue(profile.contains("<string>s3cret&amp;</string>"));
		assertTrue(profile.contains("<integer>25</integer>"));
		assertTrue(profile.contains(Files.readAllLines(Paths.get("stubs/server/campus-ca.pem")).get(2)));

		// Connect answers the address it obtained, and verifyconnect then reports the same
		// address.
		assertEquals("127.0.0.2", poll("connect"));
		assertEquals("127.0.0.2", RequestHandler.handleRequest(new Object[] {"loadContents", "verifyconnect"}, null));

		// The process list records command lines seen while the scripts ran, and neither password
		// may appear in it.
		String processList = new String(Files.readAllBytes(MAC_STATE.resolve("ps")));
		assertFalse(processList.contains(ADMIN_PASSWORD));
		assertFalse(processList.contains("s3cret&"));
	}

	@Test(timeout = 20000)
	public void aScriptThatFillsBothOutputPipesIsNotLeftWaiting() {
		// The script writes 100000 lines to stderr and then 100000 to stdout; if executeScript did
		// not drain both pipes the script would block on a full buffer, and the 20 s timeout turns
		// that hang into a failure.
		assertEquals("SUCCESS", ConfigurationUtils.executeScript(new String[] {"sh", "-c", "seq 100000 >&2; seq 100000"}));
	}

	@Test
	public void aWiredNetworkNeedsNoJoiningAndGetsTheEthernetAddress() throws Exception {
		// lab is wired, so its profile carries the first active ethernet payload and no wifi
		// payload, and connect gets the ethernet address.
		assertEquals(RequestHandler.SUCCESS, configure("lab", ADMIN_PASSWORD));
		String profile = installedProfile();
		assertTrue(profile.contains("com.apple.firstactiveethernet.managed"));
		assertTrue(profile.contains("<integer>21</integer>"));
		assertFalse(profile.contains("com.apple.wifi.managed"));
		assertEquals("127.0.0.3", poll("connect"));
	}

	@Test
	public void aWrongAdminPasswordIsAPermissionFailure() throws Exception {
		// A wrong admin password gives PERM_FAILURE and installs no profile at all.
		assertEquals("PERM_FAILURE", configure("campus", "wrong"));
		assertFalse(Files.exists(MAC_STATE.resolve("profiles")));
	}

	@Test
	public void connectFailsWithoutAProfileForTheNetwork() throws Exception {
		// Writes the properties file without running configure, so no profile exists when connect
		// runs.
		System.setProperty("q1x.selectedNetwork", "campus");
		ConfigurationUtils.createPropertiesFile();
		System.setProperty("q1x.selectedNetwork.userpassword", ADMIN_PASSWORD);
		assertEquals(RequestHandler.FAILURE, poll("connect"));
	}

	@Test
	public void cleanupRemovesTheSecretsAndForgetsTheAdminAuthentication() throws Exception {
		assertEquals(RequestHandler.SUCCESS, configure("campus", ADMIN_PASSWORD));
		// The profile exists after configure; CleanupThread.run is called on this thread, so
		// cleanup has finished when it returns.
		assertTrue(new File("/tmp/quick1x/scripts/quick1x.mobileconfig").exists());
		new CleanupThread().run();
		assertFalse(new File("/tmp/quick1x/scripts/networkConfig.properties").exists());
		assertFalse(new File("/tmp/quick1x/scripts/quick1x.mobileconfig").exists());
		assertFalse(Files.exists(MAC_STATE.resolve("sudo-cached")));
	}
}
