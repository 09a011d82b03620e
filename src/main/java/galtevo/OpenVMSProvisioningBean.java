/*
 * Holds provisioning form state for up to eight blades. Each per-blade setting lives in its own
 * array indexed by blade slot, next to a few page-wide values such as the current page, the
 * operation name and the MP count. Every indexed getter and setter checks only index < MAX_BLADES.
 * At or above that, getters return null (0 for the install/upgrade flag) and setters ignore the
 * value, while a negative index reaches the array and throws ArrayIndexOutOfBoundsException. The
 * constructor prepares a shared task map and one PAK command buffer per slot, which fillPakBuf and
 * clearPakBuf append to and empty.
 */
package galtevo;

import java.util.HashMap;

public class OpenVMSProvisioningBean {
	/**
	 * Bounds every indexed accessor. The literal initialisers below each spell out eight entries,
	 * so raising this value without lengthening them would make in-range indexes throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private final int MAX_BLADES = 8;
	private String OpenVMSProvisioningVersion = "Provisioning 3.0b";
	private String CurrentPage = "";
	private int MPCount = 0;
	private int myBlurbIndex = 0; 
	private String MPTask = "";
	private String OpenVMSOperation = "";
	private boolean initComplete = false;
	private boolean vMediaOperation = false;
	/**
	 * Sized from MAX_BLADES, so every slot starts at 0, the same value the getter returns for an
	 * out-of-range index.
	 */
	private int OpenVMSInstallUpgradeFlag[] = new int[MAX_BLADES];
	private String GatewayIP[] ={"","","","","","","",""};
	private String SubnetMask []={"","","","","","","",""};
	private String ClientIP[]={"","","","","","","",""};
	private String InfoserverIP[]={"","","","","","","",""};
	private String InfoServerName[]={"","","","","","","",""};
	/**
	 * Timeouts are kept as strings, each slot defaulting to "5"; nothing here checks that a stored
	 * value is numeric.
	 */
	private String OperationTimeout[]={"5","5","5","5","5","5","5","5"};
	private String InfoserverServiceName[]={"","","","","","","",""};
	/**
	 * Every slot starts with the same loader location string.
	 */
	private String InfoserverLoaderLocation[]={"TCPIP$TFTP_ROOT:[BLADE]","TCPIP$TFTP_ROOT:[BLADE]","TCPIP$TFTP_ROOT:[BLADE]","TCPIP$TFTP_ROOT:[BLADE]","TCPIP$TFTP_ROOT:[BLADE]","TCPIP$TFTP_ROOT:[BLADE]","TCPIP$TFTP_ROOT:[BLADE]","TCPIP$TFTP_ROOT:[BLADE]"};	
	private String MPName[]={"","","","","","","",""};
	private String MPIP[]={"","","","","","","",""};
	/**
	 * MP and console user names (here and in unameConsole) start with a default per slot, while
	 * the matching passwords start empty.
	 */
	private String MPUser[]={"Admin","Admin","Admin","Admin","Admin","Admin","Admin","Admin"};
	private String MPPass[]={"","","","","","","",""};
	private String DiskName[]={"","","","","","","",""};
	private String VolumeLabel[]={"","","","","","","",""};
	private String SCSName[]={"","","","","","","",""};
	private String DecnetAddr[]={"","","","","","","",""};
	private String SCSSystemId[]={"","","","","","","",""};
	private String SystemPassword[]={"","","","","","","",""};
	private String Timezone[]={"","","","","","","",""};
	private String TDF[]={"","","","","","","",""};
	/**
	 * Keyed by String with untyped values; created once in the constructor and handed out directly
	 * by getTaskMap.
	 */
	private HashMap <String, Object>taskMap;
	private String unameConsole[]={"system","system","system","system","system","system","system","system"};
	private String pwordConsole[]={"","","","","","","",""};
	
	private String pakCommand[]={"","","","","","","",""};
	/**
	 * One buffer per slot, created in the constructor, so no slot is ever null.
	 */
	private StringBuffer pakBuf[];
	
	public OpenVMSProvisioningBean(){
		taskMap = new HashMap <String, Object>();
		
		pakBuf = new StringBuffer[MAX_BLADES];
		// Filling every slot up front lets fillPakBuf and clearPakBuf use pakBuf[index] without
		// null checks.
		for (int i = 0; i < MAX_BLADES; i++) {
			pakBuf[i] = new StringBuffer();
		}		
	}
	
	/**
	 * This is the bounds pattern shared by the indexed getters: a checked index returns the stored
	 * string, and an index of MAX_BLADES or more returns null.
	 */
	public String getPakCommand(int index){
		if (index < MAX_BLADES)
			return pakCommand[index];
		else
			return null;
	}
	
	public void setPakCommand(String pakCommand, int index){
		if (index < MAX_BLADES) {
			this.pakCommand[index] = pakCommand;
		}
	}
	
	//Get the pakbuf
	public StringBuffer getPakBuf(int index) {
		// Returns the live buffer, not a copy, so a caller's edits change what later fillPakBuf
		// calls append to.
		if (index < MAX_BLADES)
			return pakBuf[index];
		else
			return null;
	}
	
	/**
	 * Appends the command followed by CRLF, so calls with "A" then "B" leave "A\r\nB\r\n" in that
	 * slot's buffer.
	 */
	public void fillPakBuf(String command, int index) {
		if (index < MAX_BLADES) {
			pakBuf[index].append(command);
			pakBuf[index].append("\r\n");   
		}
	}
	
	/**
	 * Empties the buffer in place, so a StringBuffer previously returned by getPakBuf also shows
	 * the cleared contents.
	 */
	public void clearPakBuf(int index) {
		if (index < MAX_BLADES) {
			pakBuf[index].delete(0,pakBuf[index].length());   
		}
	}


	public String getOpenVMSProvisioningVersion() {
		return OpenVMSProvisioningVersion;
	}

	public void setOpenVMSProvisioningVersion(String openVMSProvisioningVersion) {
		OpenVMSProvisioningVersion = openVMSProvisioningVersion;
	}

	public String getInfoserverIP(int index) {
		if (index < MAX_BLADES)
			return InfoserverIP[index];
		else
			return null;
	}

	/**
	 * Setters store the reference as given, including null. A later getter then returns that null
	 * even for an in-range index.
	 */
	public void setInfoserverIP(String infoserverIP, int index) {
		if (index < MAX_BLADES)
			InfoserverIP[index] = infoserverIP;
	}

	public String getGatewayIP(int index) {
		if (index < MAX_BLADES)
			return GatewayIP[index];
		else
			return null;
	}

	public void setGatewayIP(String gatewayIP, int index) {
		if (index < MAX_BLADES)
			GatewayIP[index] = gatewayIP;
	}

	public String getClientIP(int index) {
		if (index < MAX_BLADES)
			return ClientIP[index];
		else
			return null;
	}

	public void setClientIP(String clientIP, int index) {
		if (index < MAX_BLADES)
			ClientIP[index] = clientIP;
	}

	public String getInfoserverServiceName(int index) {
		if (index < MAX_BLADES)
			return InfoserverServiceName[index];
		else
			return null;
	}

	public void setInfoserverServiceName(String infoserverServiceName, int index) {
		if (index < MAX_BLADES)
			InfoserverServiceName[index] = infoserverServiceName;
	}

	public String getInfoserverLoaderLocation(int index) {
		if (index < MAX_BLADES)
			return InfoserverLoaderLocation[index];
		else
			return null;
	}

	public void setInfoserverLoaderLocation(String infoserverLoaderLocation, int index) {
		if (index < MAX_BLADES)
			InfoserverLoaderLocation[index] = infoserverLoaderLocation;
	}

	public String getMPName(int index) {
		if (index < MAX_BLADES)
			return MPName[index];
		else
			return null;
	}

	public void setMPName(String MPName, int index) {
		if (index < MAX_BLADES)
			this.MPName[index] = MPName;
	}
	
	public String getMPIP(int index) {
		if (index < MAX_BLADES)
			return MPIP[index];
		else
			return null;
	}

	public void setMPIP(String mPIP, int index) {
		if (index < MAX_BLADES)
			MPIP[index] = mPIP;
	}

	public String getMPUser(int index) {
		if (index < MAX_BLADES)
			return MPUser[index];
		else
			return null;
	}

	public void setMPUser(String mPUser, int index) {
		if (index < MAX_BLADES)
			MPUser[index] = mPUser;
	}


	public String getMPPass(int index) {
		if (index < MAX_BLADES)
			return MPPass[index];
		else
			return null;
	}

	public void setMPPass(String mPPass, int index) {
		if (index < MAX_BLADES)
			MPPass[index] = mPPass;
	}

	public String getOpenVMSOperation() {
		return OpenVMSOperation;
	}

	public void setOpenVMSOperation(String openVMSOperation) {
		OpenVMSOperation = openVMSOperation;
	}
	
	public boolean isInitComplete() {
		return initComplete;
	}

	public void setInitComplete(boolean initComplete) {
		this.initComplete = initComplete;
	}
	
	/**
	 * MPCount is not tied to MAX_BLADES; setMPCount stores any value, including one above 8 or a
	 * negative one.
	 */
	public int getMPCount(){
		return MPCount;
	}
	
	public void setMPCount(int mPCount){
		MPCount = mPCount;
	}

	public String getOperationTimeout(int index) {
		if (index < MAX_BLADES)
			return OperationTimeout[index];
		else
			return null;
	}

	public void setOperationTimeout(String operationTimeout, int index) {
		if (index < MAX_BLADES)
			OperationTimeout[index] = operationTimeout;
	}

	public String getSCSName(int index) {
		if (index < MAX_BLADES)
			return SCSName[index];
		else
			return null;
	}

	public void setSCSName(String sCSName, int index) {
		if (index < MAX_BLADES)
			SCSName[index] = sCSName;
	}

	public String getSCSSystemId(int index) {
		if (index < MAX_BLADES)
			return SCSSystemId[index];
		else
			return null;
	}

	public void setSCSSystemId(String sCSSystemId, int index) {
		if (index < MAX_BLADES)
			SCSSystemId[index] = sCSSystemId;
	}

	public String getDiskName(int index) {
		if (index < MAX_BLADES)
			return DiskName[index];
		else
			return null;
	}

	public void setDiskName(String diskName, int index) {
		if (index < MAX_BLADES)
			DiskName[index] = diskName;
	}

	public String getVolumeLabel(int index) {
		if (index < MAX_BLADES)
			return VolumeLabel[index];
		else
			return null;
	}

	public void setVolumeLabel(String volumeLabel, int index) {
		if (index < MAX_BLADES)
			VolumeLabel[index] = volumeLabel;
	}


	public String getSystemPassword(int index) {
		if (index < MAX_BLADES)
			return SystemPassword[index];
		else
			return null;
	}

	public void setSystemPassword(String systemPassword, int index) {
		if (index < MAX_BLADES)
			SystemPassword[index] = systemPassword;
	}

	public String getTimezone(int index) {
		if (index < MAX_BLADES)
			return Timezone[index];
		else
			return null;
	}

	public void setTimezone(String timezone, int index) {
		if (index < MAX_BLADES)
			Timezone[index] = timezone;
	}
	
	public String getTDF(int index) {
		if (index < MAX_BLADES)
			return TDF[index];
		else
			return null;
	}

	public void setTDF(String tDF, int index) {
		if (index < MAX_BLADES)
			TDF[index] = tDF;
	}

	public String getCurrentPage() {
		return CurrentPage;
	}

	public void setCurrentPage(String currentPage) {
		CurrentPage = currentPage;
	}

	/**
	 * Returns the map itself, so entries that callers put or remove are shared with every other
	 * holder of this bean.
	 */
	public HashMap<String, Object> getTaskMap() {
		return taskMap;
	}

	public String getInfoServerName(int index) {
		if (index < MAX_BLADES)
			return InfoServerName[index];
		else
			return null;
	}

	/**
	 * Keeps only the part before the first '.', so "srv.dom.local" becomes "srv". A null name
	 * passes the bounds check and then throws NullPointerException at indexOf.
	 */
	public void setInfoServerName(String infoServerName, int index) {
		if (index < MAX_BLADES) {
			InfoServerName[index] = infoServerName;
			// Chop post '.' string
			if (InfoServerName[index].indexOf(".") != -1)
				InfoServerName[index] = InfoServerName[index].substring(0,InfoServerName[index].indexOf("."));
		}
	}

	public boolean isVMediaOperation() {
		return vMediaOperation;
	}

	/**
	 * A page-wide flag rather than a per-slot one, so one value covers all blades.
	 */
	public void setVMediaOperation(boolean mediaOperation) {
		vMediaOperation = mediaOperation;
	}

	public int getMyBlurbIndex() {
		return myBlurbIndex;
	}

	public void setMyBlurbIndex(int myBlurbIndex) {
		this.myBlurbIndex = myBlurbIndex;
	}

	public String getUnameConsole(int index) {
		if (index < MAX_BLADES)
			return unameConsole[index];
		else
			return null;
	}

	public void setUnameConsole(String unameConsole, int index) {
		if (index < MAX_BLADES)
			this.unameConsole[index] = unameConsole;
	}

	public String getPwordConsole(int index) {
		if (index < MAX_BLADES)
			return pwordConsole[index];
		else
			return null;
	}

	public void setPwordConsole(String pwordConsole, int index) {
		if (index < MAX_BLADES)
			this.pwordConsole[index] = pwordConsole;
	}

	/**
	 * An out-of-range index returns 0, which cannot be told apart from an unset slot.
	 */
	public int getOpenVMSInstallUpgradeFlag(int index) {
		if (index < MAX_BLADES)
			return OpenVMSInstallUpgradeFlag[index];
		else
			return 0;
	}

	public void setOpenVMSInstallUpgradeFlag(int openVMSInstallUpgradeFlag, int index) {
		if (index < MAX_BLADES)
			OpenVMSInstallUpgradeFlag[index] = openVMSInstallUpgradeFlag;
	}

	public String getMPTask() {
		return MPTask;
	}

	public void setMPTask(String mPTask) {
		MPTask = mPTask;
	}

	public String getSubnetMask(int index) {
		if (index < MAX_BLADES)
			return SubnetMask[index];
		else
			return null;
	}
	
	public void setSubnetMask(String subnetMask, int index) {
		if (index < MAX_BLADES)
			SubnetMask[index] = subnetMask;
	}
	
	/**
	 * The last per-slot field follows the same bounds rule, so setDecnetAddr with index 8 or more
	 * stores nothing.
	 */
	public String getDecnetAddr(int index) {
		if (index < MAX_BLADES)
			return DecnetAddr[index];
		else
			return null;
	}
	
	public void setDecnetAddr(String decnetAddr, int index) {
		if (index < MAX_BLADES)
			DecnetAddr[index] = decnetAddr;
	}

}
