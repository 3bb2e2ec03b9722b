/*
 * Calls RequestHandler.handleRequest directly, with no browser, for checkEmpty, loadContents,
 * saveContents and getPropertyValue, and checks the answers and the system properties they set.
 * Before each test the q1x properties are reset to two networks: campus, named and wireless, and
 * guest, named only. The certificate test serves files from stubs/server over a local HTTP server
 * and replaces the JNLP ServiceManager, so that BasicService reports that server as the code base.
 */
package com.telmedor.quick1x.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.jnlp.BasicService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The page calls that need no window, with the system properties set as the JNLP sets them.
 */
public class RequestHandlerIT {

	@Before
	public void clearProperties() {
		// Other test classes share this JVM and its system properties, so leftover q1x keys are
		// removed before the JNLP-like set is written.
		System.getProperties().keySet().removeIf(k -> k.toString().startsWith("q1x."));
		System.setProperty("q1x.networks", "campus,guest");
		System.setProperty("q1x.network.campus.name", "Campus Wi-Fi");
		System.setProperty("q1x.network.campus.wireless", "true");
		System.setProperty("q1x.network.guest.name", "Guest");
	}

	static Object request(Object... arguments) throws Exception {
		// No page is shown here, so no browser is passed.
		return RequestHandler.handleRequest(arguments, null);
	}

	@Test
	public void checkEmptyNetworkCountsTheNetworksAndSelectsALoneOne() throws Exception {
		// Two networks answer Many; a single one answers One and also becomes q1x.selectedNetwork;
		// an empty list answers None.
		assertEquals("Many", request("checkEmpty", "network"));
		System.setProperty("q1x.networks", "guest");
		assertEquals("One", request("checkEmpty", "network"));
		assertEquals("guest", System.getProperty("q1x.selectedNetwork"));
		System.setProperty("q1x.networks", "");
		assertEquals("None", request("checkEmpty", "network"));
	}

	@Test
	public void networkselectListsNamesWithIds() throws Exception {
		// Each network is shown as [name#id], joined by |, in the order of q1x.networks.
		assertEquals("[Campus Wi-Fi#campus]|[Guest#guest]", request("loadContents", "networkselect"));
	}

	@Test
	public void checkEmptySettingsTellsANetworkWithoutSettings() throws Exception {
		System.setProperty("q1x.selectedNetwork", "guest");
		// guest has no wired or wireless setting, and wired set to false counts as no setting too;
		// campus with wireless true passes.
		assertEquals("NoSettings", request("checkEmpty", "settings"));
		System.setProperty("q1x.network.guest.wired", "false");
		assertEquals("NoSettings", request("checkEmpty", "settings"));
		System.setProperty("q1x.selectedNetwork", "campus");
		assertEquals(RequestHandler.SUCCESS, request("checkEmpty", "settings"));
	}

	@Test
	public void saveContentsUserKeepsTheCredentials() throws Exception {
		// The arguments after "user" are, in order, user name, password and admin password, and
		// each is kept as a q1x.selectedNetwork property.
		assertEquals(RequestHandler.SUCCESS, request("saveContents", "user", "alice", "secret", "admin"));
		assertEquals("alice", System.getProperty("q1x.selectedNetwork.userName"));
		assertEquals("secret", System.getProperty("q1x.selectedNetwork.password"));
		assertEquals("admin", System.getProperty("q1x.selectedNetwork.userpassword"));
	}

	@Test
	public void getPropertyValueAnswersASettingAndNothingWithoutAName() throws Exception {
		assertEquals("Guest", request("getPropertyValue", "q1x.network.guest.name"));
		// Without a property name the answer is an empty string.
		assertEquals("", request("getPropertyValue"));
	}

	@Test
	public void saveContentsNetworkFetchesTheCertificatesFromTheCodeBaseAndItsPort() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/site/", exchange -> {
			// substring(6) drops the six characters of "/site/", so /site/campus-ca.pem is read
			// from stubs/server/campus-ca.pem.
			byte[] file = Files.readAllBytes(Paths.get("stubs/server", exchange.getRequestURI().getPath().substring(6)));
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
		});
		server.start();
		URL codeBase = new URL("http://localhost:" + server.getAddress().getPort() + "/site/");
		// Every lookup returns a proxy whose every method returns the server URL, so getCodeBase
		// on the BasicService points at the local server.
		ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
			public Object lookup(String name) {
				return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {BasicService.class},
						(proxy, method, args) -> codeBase);
			}

			public String[] getServiceNames() {
				return new String[] {"javax.jnlp.BasicService"};
			}
		});
		// campus names campusca for wireless and labca for wired, and both certificate files are
		// expected to be fetched, the wired one too.
		System.setProperty("q1x.network.campus.wireless.certificates", "campusca");
		System.setProperty("q1x.network.campus.wired.certificates", "labca");
		System.setProperty("q1x.certificates.campusca.file", "campus-ca.pem");
		System.setProperty("q1x.certificates.labca.file", "lab-ca.pem");
		// Deleted first so the files compared below can only come from this download.
		new File("/tmp/quick1x/certs/campus-ca.pem").delete();
		new File("/tmp/quick1x/certs/lab-ca.pem").delete();
		try {
			assertEquals(RequestHandler.SUCCESS, request("saveContents", "network", "campus"));
		} finally {
			// Stopped even when the request fails, so the port and the server thread are released.
			server.stop(0);
		}
		assertEquals("campus", System.getProperty("q1x.selectedNetwork"));
		for(String cert : new String[] {"campus-ca.pem", "lab-ca.pem"}) {
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server", cert)),
					Files.readAllBytes(Paths.get("/tmp/quick1x/certs", cert)));
		}
	}
}
