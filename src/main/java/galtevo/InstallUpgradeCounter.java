package galtevo;

/**
 * Progress of an install or upgrade. For each operation type (0 InfoServer install, 1 InfoServer
 * upgrade, 2 vMedia install, 3 vMedia upgrade) and each progress marker of OpenVMSMPClient
 * (AT_MPLOGIN 0 ... AT_TASK_END 15) it gives the percentage where that stage starts, the one it
 * may not pass, and what is added each second while the stage lasts.
 */
class InstallUpgradeCounter {
	private static final int AT_TASK_END = 15;
	// percentage at which the stage of each marker starts
	private static final int stageStart[][] = {
		{0, 6, 12, 18, 30, 36, 42, 48, 54, 60, 66, 72, 78, 84, 90, 100},
		{0, 6, 12, 18, 24, 31, 38, 45, 52, 59, 66, 73, 80, 86, 92, 100},
		{0, 4, 10, 16, 30, 36, 42, 48, 54, 60, 66, 72, 78, 84, 90, 100},
		{0, 4, 10, 16, 24, 31, 38, 45, 52, 59, 66, 73, 80, 86, 92, 100}
	};
	// seconds each stage is expected to last
	private static final int stageSeconds[] = {120, 90, 60, 180, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 120, 1};

	public double getCurrent(int operation, int marker) {
		return stageStart[operation][marker];
	}

	/**
	 * Just below the start of the next stage, so every marker has a maximum of its own.
	 */
	public double getMax(int operation, int marker) {
		if (marker == AT_TASK_END)
			return 100;
		return stageStart[operation][marker + 1] - 1;
	}

	public double getIF(int operation, int marker) {
		return (getMax(operation, marker) - getCurrent(operation, marker)) / stageSeconds[marker];
	}
}
