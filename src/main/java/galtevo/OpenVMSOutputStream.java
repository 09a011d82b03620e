package galtevo;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The telnet side of what is sent to the MP: bytes pass on as they are, except the data byte 255,
 * which telnet sends twice.
 */
class OpenVMSOutputStream extends FilterOutputStream {
	private static final int IAC = 255;

	public OpenVMSOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		if ((b & 0xFF) == IAC)
			out.write(IAC);
		out.write(b);
	}
}
