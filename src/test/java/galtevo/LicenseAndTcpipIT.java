/*
 * Installs licences and posts TCP/IP logins through the pages, against two StandIn processes: one
 * whose blades boot OpenVMS from DKA200: at start, and one whose blade is off. install() walks a
 * Browser through the licence login form to the progress page. It polls that page until every
 * blade shows Done or a failure; the tests then compare those results and StandIn's log.
 */
package galtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Licence installation and TCP/IP configuration through the pages. The blades 127.0.0.11 to .15
 * run OpenVMS from DKA200: (console login SYSTEM, password manager); 127.0.0.16 runs nothing.
 */
public class LicenseAndTcpipIT {
	/**
	 * Six lines, joined by DCL continuation dashes into one LICENSE REGISTER command that carries
	 * the four qualifiers StandIn requires.
	 */
	private static final String PAK = "$ LICENSE REGISTER OPENVMS-I64-FOE -\r\n/ISSUER=HP -\r\n/AUTHORIZATION=DEMO-1 -\r\n"
			+ "/PRODUCER=HP -\r\n/UNITS=0 -\r\n/CHECKSUM=2-AAAA-BBBB-CCCC-DDDD";
	private static StandIn running, idle;

	@BeforeClass
	public static void startMPs() throws Exception {
		// system=DKA200: makes these blades boot OpenVMS at start, with no power-on needed; the
		// second process keeps the default and leaves its blade off.
		running = new StandIn("addresses=127.0.0.11,127.0.0.12,127.0.0.13,127.0.0.14,127.0.0.15", "system=DKA200:");
		idle = new StandIn("addresses=127.0.0.16");
	}

	@AfterClass
	public static void stopMPs() {
		running.stop();
		idle.stop();
	}

	/**
	 * Installs a PAK command procedure on each blade (a name, its MP's address, the console
	 * password and the procedure) through the pages; gives each blade's result once all have one.
	 */
	private static Map<String, String> install(String blades[][]) throws Exception {
		Browser b = new Browser();
		// Licence tasks have no operation, so it is posted empty.
		b.get(Browser.firstPage("MyStartInstallLicense", "INSTALL_LICENSE", "", "InfoServer", blades));
		assertTrue(b.location, b.location.contains("jsp/OpenVMSLicenseLogin.jsp"));
		Map<String, String> fields = Browser.fields(b.get(b.location));
		for (int i = 0; i < blades.length; i++) {
			// Admin matches StandIn's default MP password; the console username keeps the value
			// the form shows.
			fields.put("pwordMPLogin_" + i, "Admin");
			fields.put("pwordConsoleLogin_" + i, blades[i][2]);
			fields.put("pakCommand_" + i, blades[i][3]);
		}
		b.post("../PageHandlerServlet", Browser.query(fields));
		assertTrue(b.location, b.location.contains("jsp/LicenseInstallProgress.jsp"));
		String url = b.location;
		// Polls every 2 seconds for at most 5 minutes. A row matches only once its status is Done
		// or Failed: with a reason, so the map is complete only when every blade has ended.
		for (long end = System.currentTimeMillis() + 5 * 60000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
			Map<String, String> results = new HashMap<String, String>();
			Matcher m = Pattern.compile("<tr><td>(\\w+)</td><td>\\d+%</td>\\s*<td>(Done|Failed: [^<]*)</td>").matcher(b.get(url));
			while (m.find())
				results.put(m.group(1), m.group(2));
			if (results.size() == blades.length)
				return results;
		}
		fail("the licence tasks did not end");
		return null;
	}

	@Test
	public void installsALicenceOnTwoBlades() throws Exception {
		Map<String, String> results = install(new String[][] {{"blade11", "127.0.0.11", "manager", PAK},
			{"blade12", "127.0.0.12", "manager", PAK}});
		assertEquals("Done", results.get("blade11"));
		assertEquals("Done", results.get("blade12"));
		assertTrue(running.output(), running.output().contains("127.0.0.11: licence OPENVMS-I64-FOE registered"));
		assertTrue(running.output(), running.output().contains("127.0.0.12: licence OPENVMS-I64-FOE registered"));
	}

	@Test
	public void mistakesEndInTheClientsReason() throws Exception {
		// blade13 has a wrong console password, and blade14's extra line misspells the verb as
		// LICENCE. blade15's PAK is cut three characters before /CHECKSUM, which drops the dash,
		// CR and LF after /UNITS=0, so the command lacks /CHECKSUM. blade16 belongs to the idle
		// process, whose blade is off.
		Map<String, String> results = install(new String[][] {{"blade13", "127.0.0.13", "wrong", PAK},
			{"blade14", "127.0.0.14", "manager", PAK + "\r\n$ LICENCE LIST"},
			{"blade15", "127.0.0.15", "manager", PAK.substring(0, PAK.indexOf("/CHECKSUM") - 3)},
			{"blade16", "127.0.0.16", "manager", PAK}});
		assertEquals("Failed: Invalid OpenVMS uname/pword.", results.get("blade13"));
		assertEquals("Failed: Unrecognized DCL command verb in license command procedure.", results.get("blade14"));
		assertTrue(results.get("blade15"), results.get("blade15").startsWith("Failed: /CHECKSUM"));
		assertEquals("Failed: OpenVMS is not running.", results.get("blade16"));
	}

	@Test
	public void tcpipLoginPageKeepsThePostedLogins() throws Exception {
		Browser b = new Browser();
		b.get(Browser.firstPage("MyStartConfigureTcpip", "CONFIGURE_TCPIP", "", "InfoServer",
				new String[][] {{"blade1", "127.0.0.1"}, {"blade2", "127.0.0.2"}}));
		String page = b.get(b.location);
		Map<String, String> fields = Browser.fields(page);
		assertEquals("system", fields.get("unameConsoleLogin_1"));
		assertFalse(page.contains("pakCommand_"));
		fields.put("unameConsoleLogin_1", "operator");
		// Posting the TCP/IP login page answers with an empty body and no redirect; the next get
		// shows the changed username kept in the session.
		assertEquals("", b.post("../PageHandlerServlet", Browser.query(fields)));
		assertNull(b.location);
		assertEquals("operator", Browser.fields(b.get("jsp/OpenVMSTcpipLogin.jsp")).get("unameConsoleLogin_1"));
	}
}
