/*
 * MPStandIn: a stand-in for the management processor (MP) of each blade, so that the web app's
 * tasks can run on a machine without blades. It is not the device: it listens on port 23 of each
 * blade address it is given, speaks telnet as an MP does, keeps each blade's state (power,
 * console, boot options, disks, licences) while it runs, and answers from what it is sent with the
 * MP menus, the EFI console, the InfoServer and installation menus of an OpenVMS kit, and a
 * running OpenVMS console with a little DCL.
 *
 *   java stubs/MPStandIn.java [name=value ...]
 *
 * Settings (default): addresses (127.0.0.1), mpuser (Admin), mppass (Admin), vmsuser (SYSTEM),
 * vmspass (manager), firmware, the EFI firmware version (05.60), infoserver, the InfoServer
 * address a LAN boot must name (127.0.0.1), services, the InfoServer's service names
 * (I64OVMS084), dvds, virtual DVDs attached (1), disks, each NAME[/LABEL[/VERSION]] (DKA0:,
 * DKA100:/DATA, DKA200:/I64SYS/V8.3: no label is uninitialized), system, the disk a blade runs
 * OpenVMS from at start (none: the blade is off), kit, the kit's version (V8.4), bootdelay, the
 * seconds the EFI Boot Manager waits for a key (30).
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MPStandIn {
	static final int OFF = 0, BOOTMGR = 1, SHELL = 2, INFOSERVER = 3, KIT = 4, VMS = 5;
	static final int IAC = 255, WILL = 251;
	static final String CTRL_Y = "\u0019", CTRL_Z = "\u001a";
	static final String SHELL_OPTION = "EFI Shell [Built-in]";
	static final String PRODUCTS[] = {"DECwindows Motif", "DECnet-Plus", "DECnet Phase IV", "HP TCP/IP Services", "WBEM Services"};
	static final String REQUIRED[] = {"ISSUER", "AUTHORIZATION", "PRODUCER", "CHECKSUM"};
	static final String ZONES[][] = {
		{"AMERICA", "EASTERN", "CENTRAL", "MOUNTAIN", "PACIFIC"},
		{"EUROPE", "LONDON", "PARIS", "BERLIN", "HELSINKI"},
		{"ASIA", "TOKYO", "SINGAPORE", "KOLKATA"},
		{"AUSTRALIA", "SYDNEY", "PERTH"}
	};
	static final Map<String, String> set = new HashMap<>();

	public static void main(String args[]) throws IOException {
		String defaults[] = {"addresses=127.0.0.1", "mpuser=Admin", "mppass=Admin", "vmsuser=SYSTEM", "vmspass=manager",
			"firmware=05.60", "infoserver=127.0.0.1", "services=I64OVMS084", "dvds=1",
			"disks=DKA0:,DKA100:/DATA,DKA200:/I64SYS/V8.3", "system=", "kit=V8.4", "bootdelay=30"};
		for (String a : defaults)
			set.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		for (String a : args)
			set.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		for (String ip : set.get("addresses").split(",")) {
			Blade b = new Blade(ip);
			ServerSocket server = new ServerSocket(23, 5, InetAddress.getByName(ip));
			new Thread(() -> {
				try {
					while (true)
						new Thread(new Session(b, server.accept())).start();
				} catch (IOException e) {
					log(ip, "stopped listening: " + e);
				}
			}).start();
			log(ip, "listening on port 23");
		}
		log("MP stand-in", "ready");
	}

	static synchronized void log(String who, String what) {
		System.out.println(who + ": " + what);
		System.out.flush();
	}

	static String disk(String name) {
		name = name.trim().toUpperCase();
		return name.endsWith(":") ? name : name + ":";
	}

	static boolean yes(String answer) {
		return answer.trim().toUpperCase().startsWith("Y");
	}

	static class Disk {
		String name, label, version;
		Set<String> products = new TreeSet<>();
	}

	static class Blade {
		String ip;
		boolean on, loggedIn;
		int at = OFF;
		int logged;
		long bootAt;
		Disk running;
		List<String> options = new ArrayList<>();
		Map<String, Disk> disks = new LinkedHashMap<>();
		Map<String, String[]> profiles = new HashMap<>();
		Map<String, List<String>> files = new HashMap<>();

		Blade(String ip) {
			this.ip = ip;
			for (String spec : set.get("disks").split(",")) {
				String part[] = spec.split("/");
				Disk d = new Disk();
				d.name = disk(part[0]);
				d.label = part.length > 1 ? part[1].toUpperCase() : null;
				d.version = part.length > 2 ? part[2] : null;
				disks.put(d.name, d);
			}
			options.add(SHELL_OPTION);
			if (!set.get("system").isEmpty()) {
				options.add(0, "OpenVMS on " + disk(set.get("system")));
				on = true;
				at = boot();
			}
		}

		void reset() {
			at = BOOTMGR;
			loggedIn = false;
			bootAt = System.currentTimeMillis() + 1000L * Integer.parseInt(set.get("bootdelay"));
		}

		void settle() {
			if (at == BOOTMGR && System.currentTimeMillis() >= bootAt)
				at = boot();
		}

		// boots the first boot option: OpenVMS where that disk holds it, the EFI Shell otherwise
		int boot() {
			String first = options.get(0);
			Disk d = first.startsWith("OpenVMS on ") ? disks.get(first.substring(11)) : null;
			if (d == null || d.version == null)
				return SHELL;
			running = d;
			log(ip, "OpenVMS I64 " + d.version + " booted from " + d.name);
			return VMS;
		}
	}

	// Ctrl-B: back to the MP main menu
	static class Back extends IOException {
	}

	static class Session implements Runnable {
		Blade b;
		Socket s;
		InputStream in;
		OutputStream out;
		boolean afterCR, mp, inConsole;

		Session(Blade b, Socket s) throws IOException {
			this.b = b;
			this.s = s;
			in = s.getInputStream();
			out = s.getOutputStream();
		}

		public void run() {
			try {
				out.write(new byte[] {(byte) IAC, (byte) WILL, 1, (byte) IAC, (byte) WILL, 3});
				while (true) {
					String user = ask("MP login: ");
					if (ask("MP password: ").equals(set.get("mppass")) && user.equals(set.get("mpuser")))
						break;
					say("\r\nInvalid login.\r\n\r\n");
				}
				mp = true;
				while (true) {
					try {
						String c = ask("\r\n\r\n       MP MAIN MENU:\r\n\r\n         CO: Console\r\n         CM: Command Menu\r\n"
								+ "         CL: Console Log\r\n          X: Exit Connection\r\n\r\n[" + b.ip + "] MP> ").trim().toUpperCase();
						if (c.equals("CO"))
							console();
						else if (c.equals("CM"))
							command();
						else if (c.equals("CL"))
							consoleLog();
						else if (c.equals("X"))
							break;
					} catch (Back e) {
						inConsole = false;
					}
				}
			} catch (IOException e) {
			} finally {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}

		// the next data byte, -1 once wait ms (0: no limit) pass; telnet commands are skipped,
		// and a line's CR LF counts as CR
		int data(long wait) throws IOException {
			try {
				s.setSoTimeout((int) wait);
				while (true) {
					int c = in.read();
					// Any IAC pair other than IAC IAC is dropped, with one more byte read after
					// WILL, WONT, DO or DONT. Telnet's subnegotiation (IAC SB ... IAC SE) is not
					// parsed in this stub, so its option bytes would arrive as data.
					if (c == IAC) {
						c = in.read();
						if (c != IAC) {
							if (c >= WILL)
								in.read();
							continue;
						}
					}
					if (c == -1)
						throw new EOFException();
					boolean skip = afterCR && (c == '\n' || c == 0);
					afterCR = c == '\r';
					if (skip)
						continue;
					if (c == 2 && mp)
						throw new Back();
					return c;
				}
			} catch (SocketTimeoutException e) {
				return -1;
			}
		}

		// a line without its end; Ctrl-Y and Ctrl-Z come back alone
		String line() throws IOException {
			StringBuilder l = new StringBuilder();
			for (int c = data(0); c != '\r' && c != '\n'; c = data(0)) {
				if (c == 0x19 || c == 0x1A)
					return String.valueOf((char) c);
				l.append((char) c);
			}
			return l.toString();
		}

		void say(String text) throws IOException {
			try {
				Thread.sleep(300); // an MP answers after a moment, not while the client still writes
			} catch (InterruptedException e) {
			}
			out.write(text.getBytes());
			out.flush();
			if (inConsole)
				b.logged += text.length();
		}

		String ask(String prompt) throws IOException {
			say(prompt);
			return line();
		}

		// waits ms, reading what comes (Ctrl-B still leaves)
		void pause(long ms) throws IOException {
			for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; )
				data(Math.max(1, end - System.currentTimeMillis()));
		}

		void command() throws IOException {
			while (true) {
				String c = ask("[" + b.ip + "] MP:CM> ").trim().toLowerCase();
				if (c.equals("sysrev"))
					say("\r\nSYSREV\r\n\r\n    MP FW     : 01.50\r\n    EFI FW    : " + set.get("firmware") + "\r\n\r\n");
				else if (c.equals("pc -on -nc") && b.on)
					say("\r\nSystem is already powered on.\r\n\r\n");
				else if (c.equals("rs -nc") && !b.on)
					say("\r\nSystem is powered off.\r\n\r\n");
				else if (c.equals("pc -on -nc") || c.equals("rs -nc")) {
					say(b.on ? "\r\nSystem is being reset.\r\n\r\n" : "\r\nSystem will be powered on.\r\n\r\n");
					b.on = true;
					b.reset();
					log(b.ip, "console restarts at the EFI Boot Manager");
				} else if (c.length() > 0)
					say("\r\nUnknown command '" + c + "'.\r\n\r\n");
			}
		}

		void consoleLog() throws IOException {
			if (b.logged == 0) {
				say("\r\nThe Console Log is empty.\r\n");
				return;
			}
			while (true) {
				say("\r\nThe console log holds " + b.logged + " characters. C clears it.\r\n[" + b.ip + "] MP:CL> ");
				int c = data(0);
				if (c == 'C' || c == 'c') {
					say("\r\nAre you sure you want to clear the console log? (Y/[N]) ");
					c = data(0);
					if (c == 'Y' || c == 'y') {
						b.logged = 0;
						say("\r\nThe console log has been cleared.\r\n");
						return;
					}
				}
			}
		}

		void console() throws IOException {
			say("\r\n[Use Ctrl-B to return to the MP main menu.]\r\n\r\n");
			inConsole = true;
			while (true) {
				b.settle();
				if (b.at == OFF)
					data(0);
				else if (b.at == BOOTMGR)
					bootManager();
				else if (b.at == SHELL)
					shell();
				else if (b.at == INFOSERVER)
					infoServer();
				else if (b.at == KIT)
					kitMenu();
				else
					vms();
			}
		}

		void bootManager() throws IOException {
			StringBuilder m = new StringBuilder("EFI Boot Manager\r\n\r\nPlease select a boot option\r\n\r\n");
			for (String o : b.options)
				m.append("    ").append(o).append("\r\n");
			m.append("\r\nBoot entry selection will boot in " + (b.bootAt - System.currentTimeMillis()) / 1000
					+ " seconds (s: EFI Shell)\r\n");
			say(m.toString());
			while (b.at == BOOTMGR) {
				int c = data(Math.max(1, b.bootAt - System.currentTimeMillis()));
				if (c == 's' || c == 'S')
					b.at = SHELL;
				b.settle();
				if (b.at == VMS)
					say("\r\nBooting " + b.options.get(0) + " ...\r\n\r\n");
			}
		}

		void shell() throws IOException {
			String c = ask("Shell> ").trim();
			List<String> w = Arrays.asList(c.split("\\s+"));
			String lc = c.toLowerCase();
			try {
				if (lc.startsWith("dbprofile ") && w.contains("-dn")) {
					b.profiles.put(w.get(w.indexOf("-dn") + 1), new String[] {
						w.contains("-sip") ? w.get(w.indexOf("-sip") + 1) : "", w.contains("-b") ? w.get(w.indexOf("-b") + 1) : ""});
					say("Profile " + w.get(w.indexOf("-dn") + 1) + " saved.\r\n");
				} else if (lc.startsWith("lanboot -dn ")) {
					String p[] = b.profiles.get(w.get(2));
					if (p != null && p[0].equals(set.get("infoserver")) && p[1].toUpperCase().endsWith("VMS_LOADER.EFI")) {
						say("Loading the OpenVMS I64 " + set.get("kit") + " loader from " + p[0] + " ...\r\n");
						b.at = INFOSERVER;
					} else
						say("PXE-E18: Server response timeout.\r\n");
				} else if (lc.equals("map -fs")) {
					StringBuilder m = new StringBuilder("Device mapping table\r\n");
					for (int i = 0; i < Integer.parseInt(set.get("dvds")); i++)
						m.append("  fs" + i + "  : Acpi(HWP0002,PNP0A03,0)/Pci(2|0)/Usb(0, 0)/CDROM(Entry0)\r\n");
					say(m.toString());
				} else if (lc.matches("fs[0-9a-f]+:\\\\efi\\\\boot\\\\bootia64")
						&& Integer.parseInt(lc.substring(2, lc.indexOf(':')), 16) < Integer.parseInt(set.get("dvds"))) {
					say("Booting the OpenVMS I64 " + set.get("kit") + " kit from the DVD ...\r\n");
					b.at = KIT;
				} else if (lc.equals("bcfg boot dump")) {
					StringBuilder m = new StringBuilder("The boot option list is:\r\n");
					for (int i = 0; i < b.options.size(); i++)
						m.append(String.format("%02x. ", i + 1) + b.options.get(i) + "\r\n");
					say(m.toString());
				} else if (lc.startsWith("bcfg boot mv ") && w.size() == 5) {
					b.options.add(Integer.parseInt(w.get(4), 16) - 1, b.options.remove(Integer.parseInt(w.get(3), 16) - 1));
					say("Boot option " + w.get(3) + " moved to " + w.get(4) + ".\r\n");
					log(b.ip, "boot options now " + b.options);
				} else if (c.length() > 0)
					say("'" + c + "' is not a command of this shell.\r\n");
			} catch (RuntimeException e) {
				say("'" + c + "': invalid arguments.\r\n");
			}
		}

		void infoServer() throws IOException {
			String f = ask("\r\n  OpenVMS InfoServer boot menu\r\n\r\n  1 - Display this menu again\r\n"
					+ "  3 - Choose a service\r\n  4 - Stop\r\n\r\nEnter a function ID value: ").trim();
			if (f.equals("4"))
				b.at = SHELL;
			else if (f.equals("3") && ask("\r\n  1 - List the services\r\n  2 - Enter a service name\r\n\r\nEnter an Option ID value: ").trim().equals("2")) {
				String name = ask("Enter a Known Service Name: ").trim().toUpperCase();
				while (!Arrays.asList(set.get("services").toUpperCase().split(",")).contains(name))
					name = ask("Service " + name + " is not known here.\r\nEnter a Known Service Name: ").trim().toUpperCase();
				say("Booting the OpenVMS I64 " + set.get("kit") + " kit from service " + name + " ...\r\n");
				b.at = KIT;
			}
		}

		void kitMenu() throws IOException {
			String c = ask("\r\n    OpenVMS I64 " + set.get("kit") + " installation menu\r\n\r\n"
					+ "    1)  Upgrade, install or reconfigure OpenVMS I64\r\n    8)  Execute DCL commands and procedures\r\n"
					+ "    9)  Shut down this system\r\n\r\nEnter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?) ").trim();
			if (c.equals("1"))
				installUpgrade();
			else if (c.equals("8"))
				kitDCL();
			else if (c.equals("9")) {
				say("\r\nShutting down ...\r\n\r\n****   Hit any key to cold reboot   ****\r\n");
				data(0);
				b.reset();
			}
		}

		void kitDCL() throws IOException {
			while (true) {
				String w[] = ask("$$$ ").trim().split("\\s+");
				String verb = w[0].toUpperCase();
				Disk d = w.length > 1 ? b.disks.get(disk(w[1])) : null;
				if (verb.startsWith("LO"))
					return;
				else if (verb.startsWith("MOUNT") && d == null)
					say("%MOUNT-F-NOSUCHDEV, no such device available\r\n");
				else if (verb.startsWith("MOUNT") && d.label == null)
					say("%MOUNT-F-NOHOMEBLK, Files-11 home block not found on volume\r\n");
				else if (verb.startsWith("MOUNT"))
					say("%MOUNT-I-MOUNTED, " + d.label + " mounted on _" + d.name + "\r\n");
				else if (verb.startsWith("INIT") && d != null) {
					d.label = w.length > 2 ? w[2].toUpperCase() : "";
					d.version = null;
					d.products.clear();
					log(b.ip, d.name + " initialized, label " + d.label);
				} else if (verb.length() > 0)
					say("%DCL-W-IVVERB, unrecognized command verb - check validity and spelling\r\n \\" + verb + "\\\r\n");
			}
		}

		// the index of the choice made in choices[from..]
		int pick(String title, String choices[], int from) throws IOException {
			StringBuilder m = new StringBuilder("\r\n  " + title + "\r\n\r\n");
			for (int i = from; i < choices.length; i++)
				m.append("    " + (i - from + 1) + ") " + choices[i] + "\r\n");
			while (true) {
				try {
					int i = Integer.parseInt(ask(m + "\r\nEnter the number of your desired time zone: ").trim()) - 1 + from;
					if (i >= from && i < choices.length)
						return i;
				} catch (NumberFormatException e) {
				}
				m.setLength(0);
				m.append("\r\nThat is not one of the choices.\r\n");
			}
		}

		void installUpgrade() throws IOException {
			boolean install = ask("\r\nDo you want to INITIALIZE or to PRESERVE? [PRESERVE] ").trim().toUpperCase().startsWith("I");
			Disk d = b.disks.get(disk(ask("Enter device name for target disk: (? for choices) ")));
			while (d == null)
				d = b.disks.get(disk(ask("There is no such disk.\r\nEnter device name for target disk: (? for choices) ")));
			String label = d.label;
			if (label != null && label.length() > 0
					&& !yes(ask(d.name + " is labeled " + label + ".\r\nDo you want to keep this label? (Yes/No) [Yes] ")))
				label = null;
			if (label == null || label.length() == 0)
				label = ask("Enter volume label for target system disk: [I64SYS] ").trim().toUpperCase();
			if (install) {
				if (ask("Do you want to initialize with ODS-2 or ODS-5? (2/5/?) ").trim().equals("5"))
					ask("Do you want to enable hard links? (Yes/No/?) ");
				if (!yes(ask("\r\n" + d.name + " will be initialized; its files will be lost.\r\nIs this OK? (Yes/No) ")))
					return;
				String pwd = ask("Password for SYSTEM account: ");
				while (!pwd.equals(ask("Re-enter SYSTEM password for verification: ")))
					pwd = ask("The passwords do not match.\r\nPassword for SYSTEM account: ");
				ask("Will this system be a member of an OpenVMS Cluster? (Yes/No) ");
				ask("Enter SCSNODE: ");
				if (yes(ask("Do you plan to use DECnet? (Yes/No) [Yes] ")))
					ask("Enter DECnet (Phase IV) Address [1.1]: ");
				else
					ask("Enter SCSSYSTEMID: ");
				String regions[] = new String[ZONES.length];
				for (int i = 0; i < ZONES.length; i++)
					regions[i] = ZONES[i][0];
				String region[] = ZONES[pick("Time zone regions", regions, 0)];
				String zone = region[pick(region[0] + " time zones", region, 1)];
				ask("\r\nYou selected " + region[0] + " / " + zone + " as your time zone.\r\nIs this correct? (Yes/No) [Yes] ");
				ask("Is this time zone currently on daylight saving time? (Yes/No) ");
				ask("Enter the Time Differential Factor [0:00]: ");
				ask("Do you want to register any Product Authorization Keys? (Yes/No) [Yes] ");
			} else if (d.version == null) {
				ask("\r\nOpenVMS I64 was NOT found on " + d.name + "; there is nothing to upgrade.\r\nPress Return to continue... ");
				return;
			} else if (d.version.equals(set.get("kit"))) {
				ask("\r\nThe OpenVMS operating system is already installed on " + d.name + " at " + d.version + ".\r\nPress Return to continue... ");
				return;
			} else {
				if (!yes(ask("\r\n" + d.name + " holds OpenVMS I64 " + d.version + "; it will be upgraded to " + set.get("kit")
						+ ".\r\nDo you want to continue? (Yes/No) ")))
					return;
				ask("Will this system be a member of an OpenVMS Cluster? (Yes/No) ");
			}
			if (!install && d.products.contains("DECnet-Plus"))
				say("\r\nDECnet-Plus for OpenVMS I64 is installed on your system.\r\n");
			ask("Do you always want detailed descriptions? (Yes/No) [No] ");
			Set<String> chosen = new TreeSet<>();
			if (!install)
				chosen.addAll(d.products);
			for (String p : PRODUCTS) {
				if (yes(ask("Do you want to install " + p + " for OpenVMS I64 " + set.get("kit") + "? (Yes/No) [Yes] ")))
					chosen.add(p);
			}
			ask("Do you want the defaults for all options? (Yes/No) [Yes] ");
			ask("Do you want to review the options? (Yes/No) [No] ");
			say("\r\nPortion done: 0%");
			for (int p = 10; p < 100; p += 10) {
				pause(5000);
				say("..." + p + "%");
			}
			pause(5000);
			d.label = label;
			d.version = set.get("kit");
			d.products = chosen;
			log(b.ip, d.name + " now holds OpenVMS I64 " + d.version + ", label " + d.label + ", products " + d.products);
			say("...100%\r\n\r\nThe " + (install ? "installation" : "upgrade") + " is complete.\r\n");
			ask("Press RETURN to continue: ");
			if (yes(ask("\r\nDo you want to create or validate boot options? (Yes/No) [Yes] "))) {
				String option = "OpenVMS on " + d.name;
				if (b.options.contains(option))
					say("\r\nThe Boot Option is called " + option + "; it is in place.\r\n");
				else {
					b.options.add(option);
					say("\r\nThis boot option was added:\r\n  " + b.options.size() + "  " + option + "\r\n");
				}
				ask("Press Return to continue... ");
			}
		}

		void vms() throws IOException {
			if (!b.loggedIn) {
				if (line().equals(CTRL_Y))
					return;
				String user = ask("\r\n\r\n Welcome to HP OpenVMS Industry Standard 64 Operating System, Version " + b.running.version
						+ "\r\n\r\nUsername: ");
				String pwd = user.equals(CTRL_Y) ? CTRL_Y : ask("Password: ");
				if (pwd.equals(CTRL_Y))
					return;
				b.loggedIn = user.equalsIgnoreCase(set.get("vmsuser")) && pwd.equalsIgnoreCase(set.get("vmspass"));
				say(b.loggedIn ? "\r\n    Last interactive login on " + new Date() + "\r\n\r\n" : "\r\nUser authorization failure\r\n\r\n");
				return;
			}
			String c = ask("$ ");
			if (c.equals(CTRL_Y))
				say("\r\n Interrupt\r\n\r\n");
			else
				dcl(c);
		}

		String file(String name) {
			name = name.trim().toUpperCase();
			return name.indexOf(';') < 0 ? name : name.substring(0, name.indexOf(';'));
		}

		// runs one DCL command; gives the severity of what it printed, X after EXIT
		char dcl(String c) throws IOException {
			c = c.trim();
			if (c.startsWith("$"))
				c = c.substring(1).trim();
			String verb = c.split("[\\s/]")[0].toUpperCase();
			String arg = c.substring(verb.length()).trim();
			if (c.startsWith("@"))
				return procedure(c.substring(1));
			else if (verb.length() < 3)
				return verb.length() == 0 ? 'S' : ivverb(verb);
			else if ("EXIT".startsWith(verb)) {
				int code = arg.matches("\\d+") ? Integer.parseInt(arg) : 1;
				if ((code & 1) == 0)
					say("%NONAME-W-NOMSG, Message number " + String.format("%08X", code) + "\r\n");
				return 'X';
			} else if ("CREATE".startsWith(verb)) {
				List<String> lines = new ArrayList<>();
				for (String l = line(); !l.equals(CTRL_Z); l = line())
					lines.add(l);
				b.files.put(file(arg), lines);
			} else if ("DELETE".startsWith(verb))
				b.files.remove(file(arg));
			else if ("LOGOUT".startsWith(verb)) {
				say("  " + set.get("vmsuser").toUpperCase() + "       logged out at "
						+ new SimpleDateFormat("d-MMM-yyyy HH:mm:ss").format(new Date()).toUpperCase() + "\r\n");
				b.loggedIn = false;
			} else if ("LICENSE".startsWith(verb))
				return license(arg);
			else
				return ivverb(verb);
			return 'S';
		}

		char ivverb(String verb) throws IOException {
			say("%DCL-W-IVVERB, unrecognized command verb - check validity and spelling\r\n \\" + verb + "\\\r\n");
			return 'W';
		}

		// a command procedure: lines ending in '-' go on in the next; an error ends it
		char procedure(String name) throws IOException {
			name = file(name);
			List<String> lines = b.files.get(name.indexOf('.') < 0 ? name + ".COM" : name);
			if (lines == null) {
				say("%DCL-E-OPENIN, error opening " + name + " as input\r\n-RMS-E-FNF, file not found\r\n");
				return 'E';
			}
			StringBuilder c = new StringBuilder();
			for (String l : lines) {
				l = l.trim();
				if (l.endsWith("-")) {
					c.append(l, 0, l.length() - 1).append(' ');
					continue;
				}
				// Every joined line is run as a command here, with or without a leading $, unlike
				// DCL, which takes a procedure line that does not begin with $ as data.
				char severity = dcl(c.append(l).toString());
				c.setLength(0);
				if (severity == 'E' || severity == 'F' || severity == 'X')
					return severity;
			}
			return 'S';
		}

		char license(String arg) throws IOException {
			String w[] = arg.split("\\s+", 2);
			if (w[0].length() < 3 || !"REGISTER".startsWith(w[0].toUpperCase())) {
				say("%DCL-W-IVKEYW, unrecognized keyword - check validity and spelling\r\n \\" + w[0].toUpperCase() + "\\\r\n");
				return 'W';
			}
			String rest = w.length > 1 ? w[1] : "";
			String product = rest.split("/")[0].trim().toUpperCase();
			if (product.isEmpty()) {
				say("%LICENSE-F-NOPRODUCT, LICENSE REGISTER needs a product name\r\n");
				return 'F';
			}
			Set<String> qualifiers = new TreeSet<>();
			for (Matcher m = Pattern.compile("/\\s*([A-Za-z_]+)").matcher(rest); m.find(); )
				qualifiers.add(m.group(1).toUpperCase());
			for (String q : REQUIRED) {
				if (!qualifiers.contains(q)) {
					say("%LICENSE-F-NOQUAL, /" + q + " is required to register " + product + "\r\n");
					return 'F';
				}
			}
			log(b.ip, "licence " + product + " registered");
			say("%LICENSE-I-REGISTERED, " + product + " has been registered\r\n");
			return 'S';
		}
	}
}
