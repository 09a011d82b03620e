package galtevo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The telnet side of the MP connection: read() gives only data bytes. Telnet commands are taken
 * out, and every option the MP asks for or offers is refused on the output stream.
 */
class OpenVMSInputStream extends InputStream {
	private static final int IAC = 255;
	private static final int DONT = 254;
	private static final int DO = 253;
	private static final int WONT = 252;
	private static final int WILL = 251;
	private InputStream in;
	private OutputStream out;

	public OpenVMSInputStream(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/**
	 * Blocks for the next data byte; -1 at the end of the stream.
	 */
	public int read() throws IOException {
		int b = in.read();
		while (b == IAC) {
			int cmd = in.read();
			if (cmd == IAC || cmd == -1)
				return cmd;
			if (cmd == DO || cmd == WILL) {
				int option = in.read();
				// DO is answered with WONT, WILL with DONT
				byte answer[] = { (byte) IAC, (byte) (cmd == DO ? WONT : DONT), (byte) option };
				out.write(answer);
				out.flush();
			} else if (cmd == DONT || cmd == WONT) {
				in.read();
			}
			b = in.read();
		}
		return b;
	}
}
