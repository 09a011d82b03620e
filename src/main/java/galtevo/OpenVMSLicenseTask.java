/*
 * Runs one licence installation on a background thread: start() builds a new OpenVMSMPClient from
 * the stored settings and launches run(), which sets the client to 100 percent on success or marks
 * it failed otherwise; the getters only pass on that client's state.
 */
package galtevo;

/**
 * Runs one licence installation (the PAK command procedure on a blade's OpenVMS console) through
 * an OpenVMSMPClient on its own thread.
 */
public class OpenVMSLicenseTask implements Runnable {
	private String ipMP, unameMP, pwordMP, unameConsole, pwordConsole, licenseCommand;
	private OpenVMSMPClient MPClient;

	public OpenVMSLicenseTask(String ipMP, String unameMP, String pwordMP, String unameConsole,
			String pwordConsole, String licenseCommand) {
		this.ipMP = ipMP;
		this.unameMP = unameMP;
		this.pwordMP = pwordMP;
		this.unameConsole = unameConsole;
		this.pwordConsole = pwordConsole;
		this.licenseCommand = licenseCommand;
	}

	public int getPercentage() {
		if (MPClient == null)
			return 0;
		else
			return MPClient.getPercentage();
	}

	public String getFailureReason() {
		String errReason = null;
		if (MPClient != null)
			errReason = MPClient.GetFailureReason();
		return errReason;
	}

	public boolean isFailed() {
		// Before start() there is no client, so a task not yet started counts as failed, while
		// getPercentage gives 0.
		if (MPClient == null) {
			return true;
		} else {
			return MPClient.isFailed();
		}
	}

	public synchronized void start() {
		MPClient = new OpenVMSMPClient(ipMP, unameMP, pwordMP, unameConsole, pwordConsole, licenseCommand);
		new Thread(this).start();
	}

	public void run() {
		// run relies on start() having set MPClient first; a failed init and a failed task are
		// both marked the same way.
		if (MPClient.OpenVMSMPClientInitOK()) {
			if (MPClient.PerformMPTask("INSTALL_LICENSE"))
				MPClient.setPercentage(100);
			else
				MPClient.setFailed(true);
		} else
			MPClient.setFailed(true);
	}
}
