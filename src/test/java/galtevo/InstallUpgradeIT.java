/*
 * Drives OpenVMS installs and upgrades end to end through the web pages, against one StandIn
 * process that acts as the MP of ten loopback blades. start() walks a Browser from a first page,
 * through the filled form, to the progress page. waitForEnd() then polls that page until every row
 * has ended, and the tests check each row and the lines StandIn has logged. All tests share the
 * one StandIn, which keeps each blade's disks and boot options while it runs, so each test uses
 * blade addresses of its own.
 */
package galtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Installs and upgrades through the pages, with the MP stand-in as each blade's MP.
 * Its blades have DKA0: uninitialized, DKA100: initialized without OpenVMS and DKA200: with
 * OpenVMS V8.3; the kit is V8.4.
 */
public class InstallUpgradeIT {
	/**
	 * Started once for the class; its output() gathers the log lines of all ten blades, each
	 * beginning with the blade's address, and the tests search those lines.
	 */
	private static StandIn mp;

	@BeforeClass
	public static void startMPs() throws Exception {
		mp = new StandIn("addresses=127.0.0.1,127.0.0.2,127.0.0.3,127.0.0.4,127.0.0.5,127.0.0.6,127.0.0.7,127.0.0.8,127.0.0.9,127.0.0.10");
	}

	@AfterClass
	public static void stopMPs() {
		mp.stop();
	}

	/**
	 * Goes from a first page through the form, filled as a user would, to the progress page,
	 * which starts the tasks. Each blade is a name, its MP's address, the target disk, the MP
	 * password and, where it is not 127.0.0.1, the InfoServer's address.
	 */
	private static Browser start(boolean install, boolean vMedia, String flags[], String blades[][]) throws Exception {
		Browser b = new Browser();
		// The first page name joins operation and media, e.g. an install over vMedia gives
		// MyStartInstallvMedia; the app answers with a redirect whose target is in b.location.
		b.get(Browser.firstPage((install ? "MyStartInstall" : "MyStartUpgrade") + (vMedia ? "vMedia" : ""),
				"INSTALL_UPGRADE_OPENVMS", install ? "INSTALL_OPENVMS" : "UPGRADE_OPENVMS", vMedia ? "vMedia" : "InfoServer", blades));
		assertTrue(b.location, b.location.contains("jsp/OpenVMSInstallUpgrade.jsp"));
		String form = b.get(b.location);
		// The form shows the service-name fields only for InfoServer and the tdf fields only for
		// an install, so these checks tell which form came back.
		assertEquals(!vMedia, form.contains("serviceNameId_0"));
		assertEquals(install, form.contains("tdf_0"));
		Map<String, String> fields = Browser.fields(form);
		// Values keyed by field-name prefix; blade i's field is the prefix followed by i. The
		// per-blade keys are put again on each pass of the loop below, so each blade gets its own
		// address, disk, password and InfoServer.
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("infoServerName_", "infoserver.lan");
		values.put("serviceNameId_", "I64OVMS084");
		values.put("gatewayIP_", "127.0.0.1");
		values.put("subnetMask_", "255.0.0.0");
		values.put("volumeLabel_", "I64SYS");
		values.put("scsNodeName_", "NODE");
		values.put("scsSystemId_", "1025");
		values.put("decnetAddr_", "1.1");
		values.put("syspwdName_", "secret123");
		values.put("timezone_", "2,1");
		values.put("tdf_", "+1:00");
		StringBuilder flagFields = new StringBuilder();
		for (int i = 0; i < blades.length; i++) {
			values.put("clientIP_", blades[i][1]);
			values.put("dskName_", blades[i][2]);
			values.put("mpPwdId_", blades[i][3]);
			values.put("infoserverIP_", blades[i].length > 4 ? blades[i][4] : "127.0.0.1");
			for (String name : fields.keySet()) {
				// A prefix runs to the last underscore, so dskName_1 gives dskName_. The value is
				// taken only when the name is that prefix plus the current index, which keeps pass
				// 1 from overwriting blade 0's fields. A name without an underscore gives the
				// empty prefix, which values never holds.
				String prefix = name.substring(0, name.lastIndexOf('_') + 1);
				if (name.equals(prefix + i) && values.containsKey(prefix))
					fields.put(name, values.get(prefix));
			}
			// Flags are not text or password inputs, so Browser.fields misses them; each is
			// appended as its own parameter, e.g. flags 2 and 4 on blade 0 give
			// &installUpgradeFlag_0=2&installUpgradeFlag_0=4.
			for (String flag : flags)
				flagFields.append("&installUpgradeFlag_" + i + "=" + flag);
		}
		// Resolved against the form's URL under jsp/, so this reaches the servlet at the app's
		// root.
		b.post("../PageHandlerServlet", Browser.query(fields) + flagFields);
		assertTrue(b.location, b.location.contains("jsp/OpenVMSInstallUpgradeProgress.jsp"));
		// Loading the progress page starts the tasks; the Browser keeps it as its current URL, so
		// the relative polling URLs resolve beside it.
		b.get(b.location);
		return b;
	}

	/**
	 * The progress page's rows by blade: percentage, status and failure reason.
	 */
	private static Map<String, String[]> progress(Browser b, String url) throws Exception {
		Map<String, String[]> rows = new LinkedHashMap<String, String[]>();
		// Groups: blade name, percentage, status (which may be negative) and failure reason.
		Matcher m = Pattern.compile("<tr><td>([^<]*)</td><td>(\\d+)%</td><td>(-?\\d+)</td>\\s*<td>([^<]*)</td>").matcher(b.get(url));
		while (m.find())
			rows.put(m.group(1), new String[] {m.group(2), m.group(3), m.group(4)});
		return rows;
	}

	private static Map<String, String[]> waitForEnd(Browser b) throws Exception {
		// Polls every 3 seconds for at most 15 minutes; the sleep is the loop's update step, so it
		// runs only after a poll that has not ended.
		for (long end = System.currentTimeMillis() + 15 * 60000; System.currentTimeMillis() < end; Thread.sleep(3000)) {
			Map<String, String[]> rows = progress(b, "OpenVMSInstallUpgradeProgress.jsp");
			boolean ended = true;
			// A row has ended at 100% or at status -2, the status the failure tests expect.
			for (String row[] : rows.values())
				ended &= row[0].equals("100") || row[1].equals("-2");
			if (ended)
				return rows;
		}
		fail("the tasks did not end");
		return null;
	}

	private static void assertDone(String row[]) {
		// Done means 100% and status 1; if the percentage is off, the row's failure reason becomes
		// the assertion message.
		assertEquals(row[2], "100", row[0]);
		assertEquals("1", row[1]);
	}

	@Test
	public void installsOverTheNetworkOnTwoBlades() throws Exception {
		// Both blades install onto DKA0:, which StandIn starts uninitialized.
		Map<String, String[]> rows = waitForEnd(start(true, false, new String[] {"2", "4"},
				new String[][] {{"blade1", "127.0.0.1", "DKA0:", "Admin"}, {"blade2", "127.0.0.2", "DKA0:", "Admin"}}));
		assertDone(rows.get("blade1"));
		assertDone(rows.get("blade2"));
		// StandIn logs this line when an install completes; the label is the form's volumeLabel_
		// value.
		assertTrue(mp.output(), mp.output().contains("127.0.0.1: DKA0: now holds OpenVMS I64 V8.4, label I64SYS"));
		assertTrue(mp.output(), mp.output().contains("127.0.0.2: DKA0: now holds OpenVMS I64 V8.4, label I64SYS"));
	}

	@Test
	public void upgradesOverTheNetwork() throws Exception {
		// DKA200: starts with OpenVMS V8.3, below the kit's V8.4, so the upgrade goes ahead.
		assertDone(waitForEnd(start(false, false, new String[] {"2"},
				new String[][] {{"blade3", "127.0.0.3", "DKA200:", "Admin"}})).get("blade3"));
		assertTrue(mp.output(), mp.output().contains("127.0.0.3: DKA200: now holds OpenVMS I64 V8.4"));
	}

	@Test
	public void installsFromVMedia() throws Exception {
		assertDone(waitForEnd(start(true, true, new String[] {"4"},
				new String[][] {{"blade4", "127.0.0.4", "DKA0:", "Admin"}})).get("blade4"));
	}

	@Test
	public void upgradesFromVMedia() throws Exception {
		assertDone(waitForEnd(start(false, true, new String[] {},
				new String[][] {{"blade5", "127.0.0.5", "DKA200:", "Admin"}})).get("blade5"));
	}

	@Test
	public void cancelEndsARunningInstall() throws Exception {
		Browser b = start(true, false, new String[] {"4"}, new String[][] {{"blade6", "127.0.0.6", "DKA0:", "Admin"}});
		// Waits until the percentage leaves 0, so that the cancel reaches a task already under
		// way; this loop has no time limit of its own.
		while (progress(b, "OpenVMSInstallUpgradeProgress.jsp").get("blade6")[0].equals("0"))
			Thread.sleep(1000);
		// The cancel is a query parameter of the progress page; a non-empty answer shows that the
		// page still lists the rows.
		assertFalse(progress(b, "OpenVMSInstallUpgradeProgress.jsp?cancel=blade6").isEmpty());
		String row[] = waitForEnd(b).get("blade6");
		assertEquals("-2", row[1]);
		assertEquals("Operation cancelled...", row[2]);
	}

	@Test
	public void mistakesEndInTheClientsReason() throws Exception {
		Browser install = start(true, false, new String[] {"4"},
				new String[][] {{"blade7", "127.0.0.7", "DKA0:", "wrong"}, {"blade8", "127.0.0.8", "DKA9:", "Admin"},
					{"blade10", "127.0.0.10", "DKA0:", "Admin", "127.0.0.99"}});
		// Started before either wait, so both sessions run at once; DKA100: is initialized but
		// holds no OpenVMS, so there is nothing to upgrade.
		Browser upgrade = start(false, false, new String[] {}, new String[][] {{"blade9", "127.0.0.9", "DKA100:", "Admin"}});
		Map<String, String[]> rows = waitForEnd(install);
		rows.putAll(waitForEnd(upgrade));
		assertEquals("Invalid MP uname/pword", rows.get("blade7")[2]);
		assertEquals("DKA9:- No such device available.", rows.get("blade8")[2]);
		assertEquals("OpenVMS installation not found.", rows.get("blade9")[2]);
		assertEquals("Lanboot error.", rows.get("blade10")[2]);
		for (String row[] : rows.values())
			assertEquals("-2", row[1]);
	}
}
