/*
 * Runs one OpenVMS install or upgrade on a background thread by driving an OpenVMSMPClient built
 * from a positional array of string parameters. The constructor copies the parameters and converts
 * the timeout field to milliseconds. start() creates the client on first use, picks one of four
 * operation types, clears its flags and launches run() on a new thread; the getters then report
 * progress and status from that client. The thread field doubles as the in-progress marker:
 * start() sets it and run() clears it when the work ends, so start() can be called again for a
 * rerun.
 */
package galtevo;

import java.io.Serializable;

public class OpenVMSInstallationTask implements Runnable, Serializable {
	private static final long serialVersionUID = -2943216627992015127L;
	/**
	 * Positions inside the parameter array: the timeout in minutes, the TDF field whose emptiness
	 * selects install versus upgrade, the operation string passed to PerformMPTask, and the task
	 * id.
	 */
	private final int timeout_Index = 3;
	private final int tdf_Index = 16;
	private final int operation_Index = 17;
	private final int taskid_Index = 18;
	/**
	 * Operation type codes handed to setMPOperationType in start().
	 */
	private final int INFOSERVER_INSTALL = 0;
	private final int INFOSERVER_UPGRADE = 1;
	private final int VMEDIA_INSTALL = 2;
	private final int VMEDIA_UPGRADE = 3;
	private int interval, sleepDelay;
	private long timeOut;
	private int InstallUpgradeFlag;
	private int sourceType;
	/**
	 * Twenty-one slots. A shorter input leaves the trailing slots as "", and a longer one throws
	 * ArrayIndexOutOfBoundsException in the constructor.
	 */
	private String OpenVMSInstallUpgradeParams[] = { "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
	private OpenVMSMPClient MPClient;
	/**
	 * Volatile because run() clears it on the worker thread while start() reads it on the caller's
	 * thread.
	 */
	private volatile Thread thread;

	public OpenVMSInstallationTask(String ovmsInstallUpgradeParams[],
			int installUpgradeFlag, int srcType) {
		// This step is used for input validation
		for (int i = 0; i < ovmsInstallUpgradeParams.length; i++) {
			if (ovmsInstallUpgradeParams[i] == null)
				throw new NullPointerException();
			OpenVMSInstallUpgradeParams[i] = ovmsInstallUpgradeParams[i];
		}
		InstallUpgradeFlag = installUpgradeFlag;
		sourceType = srcType;
		interval = 1000;
		sleepDelay = 800;
		try {
			// timeOut is a long, so the multiplication below is done in long arithmetic; "5" gives
			// 5 * 60000 = 300000 ms. A non-numeric value falls back to 10 minutes for source type
			// 1 and 5 minutes otherwise.
			timeOut = Integer.parseInt(OpenVMSInstallUpgradeParams[timeout_Index]);
			// convert minutes to millisecond
			timeOut = timeOut * 60000;
		} catch (NumberFormatException e) {
			if (sourceType == 1) // default timeout for vMedia is 10 minutes
				timeOut = 600000;
			else
				timeOut = 300000; // default timeout (OpenVMS Infoserver) is 5
									// minutes
		}
		MPClient = null;
	}

	/**
	 * Before start() has created the client this reports false, while isFailed reports true.
	 */
	public boolean getTaskStatus() {
		if (MPClient == null)
			return false;
		else
			return MPClient.GetVMSMPClientStatus();
	}

	public String getTaskId() {
		return OpenVMSInstallUpgradeParams[taskid_Index];
	}

	public int getInterval() {
		return this.interval;
	}

	public int getPercentage() {
		// 0 = 0 completed
		// <number> = % completed
		// 100 = Complete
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
		if (MPClient == null) {
			return true;
		} else {
			return MPClient.isFailed();
		}
	}

	/**
	 * Failed is checked before cancelled, so a task that is both reports -2. A result of -1 means
	 * start() has not run yet.
	 */
	public int getStatus() {
		if (MPClient == null)
			return -1;
		else {
			if (MPClient.isFailed())
				return -2;
			else if (MPClient.isCancelled())
				return 4;
			else
				return 1;
		}
	}

	public void pause() {
		if (MPClient != null)
			MPClient.setPaused(true);
	}

	public void cancel() {
		if (MPClient != null)
			MPClient.setCancelled(true);
	}

	public synchronized void start() {
		if (MPClient == null) {
			MPClient = new OpenVMSMPClient(OpenVMSInstallUpgradeParams,
					InstallUpgradeFlag,timeOut);
			// Any sourceType other than 1 counts as Infoserver; for example, sourceType 0 with TDF
			// "" selects INFOSERVER_UPGRADE.
			if ((sourceType != 1) && !OpenVMSInstallUpgradeParams[tdf_Index].equals("")) {
				// Infoserver install
				MPClient.setMPOperationType(INFOSERVER_INSTALL);
			} else if ((sourceType != 1) && OpenVMSInstallUpgradeParams[tdf_Index].equals("")) {
				// Infoserver upgrade
				MPClient.setMPOperationType(INFOSERVER_UPGRADE);
			} else if ((sourceType == 1) && !OpenVMSInstallUpgradeParams[tdf_Index].equals("")) {
				// vMedia install
				MPClient.setMPOperationType(VMEDIA_INSTALL);
			} else if ((sourceType == 1) && OpenVMSInstallUpgradeParams[tdf_Index].equals("")) {
				// vMedia upgrade
				MPClient.setMPOperationType(VMEDIA_UPGRADE);
			}
		}

		// A paused or cancelled task may still be inside run(), so this waits up to five times
		// 1100 ms (sleepDelay + 300), about 5.5 s, for run() to clear thread.
		if (thread != null && (MPClient.isPaused() || MPClient.isCancelled())) {
			for (int i = 0; i < 5; i++) {
				try {
					Thread.sleep(sleepDelay + 300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (thread == null)
					break;
			}

			if (thread != null)
				System.err
						.println("Could not restart OpenVMSInstallationTask " + OpenVMSInstallUpgradeParams[taskid_Index] + ": "
										+ "task is taking too long to cancel");
		}

		if (thread != null) {
			System.err
					.println("Could not start OpenVMSInstallationTask " + OpenVMSInstallUpgradeParams[taskid_Index] + ": "
									+ "task already in progress");
			return;
		}

		// A finished, cancelled or failed run restarts progress from 0, while a paused one keeps
		// its percentage.
		if (MPClient.getPercentage() >= 100 || MPClient.isCancelled()
				|| MPClient.isFailed()) {
			MPClient.setPercentage(0);
		}

		// The flags are cleared before the thread starts, so neither run() nor the status getters
		// see the previous run's state.
		MPClient.setPaused(false);
		MPClient.setCancelled(false);
		MPClient.setFailed(false);
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		if (MPClient.OpenVMSMPClientInitOK()) {
			if (MPClient.PerformMPTask(OpenVMSInstallUpgradeParams[operation_Index]))
				MPClient.setPercentage(100);
			else
				MPClient.setFailed(true);
		} else
			MPClient.setFailed(true);
		// Clearing thread marks the task idle, so a later start() can launch it again.
		thread = null;
	}
}
