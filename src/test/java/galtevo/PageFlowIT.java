/*
 * Checks how first pages are routed: each task's first page redirects to that task's page, twelve
 * blades reach the progress page, and a first page without MPCount gets an empty answer.
 */
package galtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PageFlowIT {
	private static final String BLADES[][] = {{"blade1", "127.0.0.1"}, {"blade2", "127.0.0.2"}};

	@Test
	public void firstPageOfEachTaskLeadsToThePageOfThatTask() throws Exception {
		String pages[][] = {{"MyStartInstall", "INSTALL_UPGRADE_OPENVMS", "jsp/OpenVMSInstallUpgrade.jsp"},
			{"MyStartInstallLicense", "INSTALL_LICENSE", "jsp/OpenVMSLicenseLogin.jsp"},
			{"MyStartConfigureTcpip", "CONFIGURE_TCPIP", "jsp/OpenVMSTcpipLogin.jsp"}};
		for (String page[] : pages) {
			Browser b = new Browser();
			b.get(Browser.firstPage(page[0], page[1], "INSTALL_OPENVMS", "InfoServer", BLADES));
			assertEquals(302, b.status);
			// The Location comes back absolute, so it is compared with the Browser's base address
			// followed by the task's page.
			assertTrue(b.location, b.location.startsWith("http://localhost:8080/" + page[2]));
		}
	}

	@Test
	public void bladesFromTheEleventhOnAreHandedOnLikeTheFirst() throws Exception {
		// Twelve blades, so the last two carry two-digit indexes such as MPName10 and MPIP11.
		String blades[][] = new String[12][];
		for (int i = 0; i < blades.length; i++)
			blades[i] = new String[] {"blade" + i, "127.0.0." + (i + 1)};
		Browser b = new Browser();
		b.get(Browser.firstPage("MyStartUpgradevMedia", "INSTALL_UPGRADE_OPENVMS", "UPGRADE_OPENVMS", "vMedia", blades));
		assertTrue(b.location, b.location.contains("jsp/OpenVMSInstallUpgrade.jsp"));
		// Posts the form with only the values it shows, nothing filled in.
		b.post("../PageHandlerServlet", Browser.query(Browser.fields(b.get(b.location))));
		assertTrue(b.location, b.location.contains("jsp/OpenVMSInstallUpgradeProgress.jsp"));
	}

	@Test
	public void firstPageWithoutItsBladeCountGetsTheServletsEmptyAnswer() throws Exception {
		Browser b = new Browser();
		// No MPCount parameter; the servlet then answers 200 with an empty body and no redirect.
		String answer = b.get("index.jsp?CurrentPage=MyStartInstall&MPTask=INSTALL_UPGRADE_OPENVMS&Media=InfoServer");
		assertEquals(200, b.status);
		assertNull(b.location);
		assertEquals("", answer);
	}
}
