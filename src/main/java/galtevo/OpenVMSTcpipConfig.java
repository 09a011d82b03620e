package galtevo;

/**
 * DCL for the TCP/IP configuration of a blade.
 */
class OpenVMSTcpipConfig {
	private static final String RestoreConfProcedure = "SYS$MANAGER:TCPIP$CONFIG_RESTORE.COM";

	/**
	 * The command line that restores the blade's saved TCP/IP configuration, ending in CRLF.
	 */
	public StringBuffer getRestoreTcpConfCommand() {
		StringBuffer command = new StringBuffer("@");
		command.append(RestoreConfProcedure);
		command.append("\r\n");
		return command;
	}
}
