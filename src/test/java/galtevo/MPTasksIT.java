/*
 * Calls OpenVMSMPClient directly, without pages, against a StandIn for two blades: one test checks
 * an MP login, and the other runs MP_INITIALIZE to its end.
 */
package galtevo;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client's MP tasks that no page starts: checking the MP login, and resetting a blade and
 * saving its boot profile.
 */
public class MPTasksIT {
	private static StandIn mp;

	@BeforeClass
	public static void startMPs() throws Exception {
		mp = new StandIn("addresses=127.0.0.17,127.0.0.18");
	}

	@AfterClass
	public static void stopMPs() {
		mp.stop();
	}

	@Test(timeout = 60000)
	public void loginValidationSucceedsWithTheRightLogin() {
		// The last argument, the licence command, is left empty for a login check.
		OpenVMSMPClient client = new OpenVMSMPClient("127.0.0.17", "Admin", "Admin", "system", "manager", "");
		assertTrue(client.GetFailureReason(), client.PerformMPTask("LOGIN_VALIDATE"));
	}

	@Test(timeout = 180000)
	public void initializationEndsOnceTheBootProfileIsSaved() {
		// Twenty-one parameters, all empty except the ten given below and entry 19, the InfoServer
		// name.
		String params[] = new String[21];
		Arrays.fill(params, "");
		String given[] = {"127.0.0.18", "Admin", "Admin", "1", "TCPIP$TFTP_ROOT:[BLADE]", "I64OVMS084", "127.0.0.1",
			"127.0.0.1", "255.0.0.0", "127.0.0.18"};
		System.arraycopy(given, 0, params, 0, given.length);
		params[19] = "infoserver.lan";
		// The two numbers follow the parameter array; the test asserts only on the task's result.
		OpenVMSMPClient client = new OpenVMSMPClient(params, 0, 60000);
		assertTrue(client.GetFailureReason(), client.PerformMPTask("MP_INITIALIZE"));
	}
}
