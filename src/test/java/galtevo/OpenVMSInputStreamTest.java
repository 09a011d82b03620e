/*
 * Checks that OpenVMSInputStream passes data bytes on, turns a doubled 255 into one data byte, and
 * refuses each option request on the output stream.
 */
package galtevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class OpenVMSInputStreamTest {
	private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251;

	@Test
	public void optionRequestsAreRefusedAndTheDataAroundThemComesThrough() throws Exception {
		// Traced: WILL 1 is answered IAC DONT 1, DO 24 is answered IAC WONT 24, and IAC IAC reads
		// as the data byte 255.
		byte fromMP[] = {'M', (byte) IAC, (byte) WILL, 1, 'P', (byte) IAC, (byte) DO, 24, (byte) IAC, (byte) IAC, '>'};
		ByteArrayOutputStream toMP = new ByteArrayOutputStream();
		OpenVMSInputStream in = new OpenVMSInputStream(new ByteArrayInputStream(fromMP), toMP);
		assertEquals('M', in.read());
		assertEquals('P', in.read());
		assertEquals(255, in.read());
		assertEquals('>', in.read());
		assertEquals(-1, in.read());
		assertArrayEquals(new byte[] {(byte) IAC, (byte) DONT, 1, (byte) IAC, (byte) WONT, 24}, toMP.toByteArray());
	}
}
