/*
 * Drives a telnet session (port 23) to an MP console and scripts it by matching prompt text. It
 * runs one of four tasks chosen by name: checking the MP login, writing a network boot profile,
 * installing or upgrading OpenVMS after a LAN or virtual-media boot, or applying a license command
 * procedure on a running OpenVMS console. PerformMPTask starts this object as a worker thread and
 * then becomes the reader, appending each 7-bit byte from the socket to a shared client buffer and
 * restarting the inactivity clock. The worker loops through run and PerformWork: it waits until
 * the buffer is quiet, lets the task routine choose a reply through CheckState, then logs and
 * clears the buffer. The two threads share that buffer, the mpFlags array and FORCE_EXIT, which
 * ends the worker; callers construct, may set the operation type, call PerformMPTask once, then
 * read status, percentage and reason.
 */
package galtevo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs as its own worker: PerformMPTask starts run on this same instance, so every field below is
 * shared between the reading thread and the worker thread.
 */
class OpenVMSMPClient implements Runnable,Serializable {
    private static final long serialVersionUID = -2459375595044436969L;
    private static final boolean 
      DEBUG_MARKER_COUNTER = false,
      DEBUG_OUTPUTSTREAM = false,
      DEBUG_THREAD = false,
      DEBUG_MPCONSOLE_OUTPUT = false;
    // ^^^^^^^^^^ for easy debugging only. MUST all be set to "false" in production
    private static final int SUPPORTED_EFIFW_VERSION = 5;
    /**
     * CR and LF are combined into a char array to end every command line with CR LF.
     */
    private static final byte CR = 0x0D;	//carriage return
    private static final byte LF = 0x0A;	//line feed
    /**
     * Upper bound on lanboot tries in MediaBoot; once five have been made, a PXE error or exit
     * status ends the task with a lanboot error instead of retrying.
     */
    private static final int MAX_LANBOOT_ATTEMPT = 5;
    /**
     * Shared retry limit for console wake-up rounds in TryVMSConsole and for answers to the
     * service name prompt in MountDisk.
     */
    private static final int MAX_ATTEMPT = 8;
    /**
     * Inactivity limit used only by the license constructor; the install constructor takes its
     * limit, also in milliseconds, from the caller.
     */
    private static final int DEFAULT_TIMEOUT = 60*1000; // in milliseconds
    // operation types
    private static final int INSTALL_UPGRADE_OPERATION = 4;
    /**
     * Codes 2 and 3 passed to setMPOperationType switch on virtual media boot; codes below
     * INSTALL_UPGRADE_OPERATION get a final AT_TASK_END progress update in PerformMPTask on
     * success.
     */
    private static final int VMEDIA_INSTALL = 2;
    private static final int VMEDIA_UPGRADE =3;
    /**
     * Progress markers passed to updateProgress, from login through media boot, disk mount, kit
     * validation, the installer's ten-percent steps and task end; each selects the counter's
     * values for the current operation.
     */
    private static final int AT_MPLOGIN = 0;
    private static final int AT_MEDIABOOT = 1;
    private static final int AT_MOUNTDISK = 2;
    private static final int AT_VALIDATEKIT = 3;
    private static final int AT_PERCENT_0 = 4; // gauge to 0 percent
    private static final int AT_PERCENT_10 = 5; // gauge to 10 percent
    private static final int AT_PERCENT_20 = 6; // gauge to 20 percent
    private static final int AT_PERCENT_30 = 7; // gauge to 30 percent
    private static final int AT_PERCENT_40 = 8; // gauge to 40 percent
    private static final int AT_PERCENT_50 = 9; // gauge to 50 percent 
    private static final int AT_PERCENT_60 = 10; // gauge to 60percent 
    private static final int AT_PERCENT_70 = 11; // gauge to 70 percent 
    private static final int AT_PERCENT_80 = 12; // gauge to 80 percent 
    private static final int AT_PERCENT_90 = 13; // gauge to 90 percent 
    private static final int AT_PERCENT_100 = 14; // gauge to 100 percent 
    private static final int AT_TASK_END = 15;
    // bitmap values for InstallUpgradeFlag
    private static final int LANBOOT_USE_DHCP = 1;
    /**
     * Bits of InstallUpgradeFlag tested with &. Value 1 picks the DHCP form of dbprofile, 2
     * enables the boot order update, 4 and 8 choose the disk structure, and the rest answer
     * installer yes/no questions. For example 2|4|128 = 134 initializes the disk as ODS-2,
     * installs TCP/IP and reorders the boot entries.
     */
    private static final int CREATE_VALIDATE_BOOT_OPTIONS = 2;
    private static final int BIT3_DISK_STRUCTURE = 4;
    private static final int BIT4_DISK_STRUCTURE = 8;
    private static final int DECNET_IV = 16;
    private static final int DECNET_V = 32;
    private static final int INSTALL_MOTIF = 64;
    private static final int INSTALL_TCPIP = 128;
    private static final int INSTALL_WBEM  = 256;
    private static final int DST_IN_EFFECT = 512;
    /*-- bitmap values definition end --*/

    // Commands need to be sent
    private static final String PowerOnSystemSTR = "pc -on -nc";
    /**
     * Menu selections and commands sent to the console; the short letter strings are answers to
     * the MP menus handled below, and the digit strings answer numbered menus.
     */
    private static final String LogoutSTR = "X";
    private static final String ConsoleLogSTR= "CL";
    private static final String ConsoleSTR= "CO";
    private static final String CommandModeSTR= "CM";
    private static final String ShellSTR ="s";
    private static final String ConsoleClearSTR ="C";
    private static final String EmptySTR ="";
    private static final String sysrevSTR ="sysrev";
    private static final String resetSTR ="rs -nc";
    private static final String ySTR="Y";
    private static final String yesSTR ="Yes";
    private static final String noSTR="No";
    private static final String OneSTR ="1";
    private static final String TwoSTR ="2";
    private static final String ThreeSTR = "3";
    private static final String FiveSTR = "5";
    private static final String EightSTR ="8";
    private static final String NineSTR = "9";
    /**
     * Mount and init end with a space because the disk name, and for init the volume label, are
     * appended directly.
     */
    private static final String MountDiskSTR="mount/ov=(id,shad) ";
    private static final String InitDiskSTR="init ";
    private static final String VMSLogoutSTR = "Logout";
    private static final String EFIMapSTR ="map -Fs";
    private static final String VMSInitializeSTR="Initialize";
    private static final String VMSPreserveSTR="Preserve";
    private static final String VMSFlagsSTR="0,0";
    private static final String BootOrderShowSTR="bcfg boot dump";
    /**
     * License text is typed into this file with create, run with @, then removed with a version
     * wildcard.
     */
    private static final String LicenseFile ="Provisioning_PAK.com";
    private static final String ApplyLicense ="@"+LicenseFile;
    private static final String DeletePAK = "delete "+LicenseFile+";*";
    /**
     * Sent after Ctrl-Y in TryVMSConsole to provoke fresh output from a console whose state is not
     * recognized.
     */
    private static final String DummyCmd="exit 0";    
    /*-- Commands need to be sent definition end here --*/

    // task indices into MPtaskList
    private static final int MP_LOGIN_VALIDATE =0;
    /**
     * Values of taskMP; each must equal the position of the matching name added to MPtaskList in
     * both constructors, because PerformMPTask maps a task name to its index with indexOf.
     */
    private static final int MP_INITIALIZE =1;
    private static final int MP_INSTALL_UPGRADE_OPENVMS = 2;
    private static final int MP_INSTALL_LICENSE = 3;
    /**
     * Values of VMSClientState: MP_BEGIN before credentials are sent, STATE_MP after them, so a
     * second MP login prompt means they were rejected, and STATE_CO once the console command has
     * been sent.
     */
    private static final int MP_BEGIN = 0;
    private static final int STATE_MP =1;
    private static final int STATE_CO =2;    
    // Add new String indices at end!
    private static final int Index_ip_MP = 0;
    /**
     * Positions in mpStrings. The install constructor copies its parameter array into mpStrings by
     * position, so the caller's array must follow this layout; later slots hold working state such
     * as the client buffer, error reason and log file name.
     */
    private static final int Index_uname_MP = 1;
    private static final int Index_pword_MP = 2;
    private static final int Index_loaderLoc=4;
    private static final int Index_serviceName =5;  
    private static final int Index_sip =6;
    private static final int Index_gip =7;
    private static final int Index_mask=8;
    private static final int Index_cip=9;
    private static final int Index_diskName =10;
    private static final int Index_volName =11;
    private static final int Index_scsName =12;
    private static final int Index_scsSysId =13;
    private static final int Index_sysPwd  =14;
    private static final int Index_timezone = 15;
    private static final int Index_tdf = 16;
    private static final int Index_BootPServer =19;
    private static final int Index_decnetAddr  =20;
    private static final int Index_LMFCommand  =21;
    private static final int Index_vMediaBootCmd = 22;
    private static final int Index_errReason = 23;
    private static final int Index_addedBootEntryLocation = 24;
    private static final int Index_clientBuffer = 25;
    private static final int Index_previousBuffer = 26;
    private static final int Index_LogFileName = 27;
    private static final int Index_osName = 28;
    private static final int Index_MPIPwoDOTS = 29;
    private static final int Index_unameOpenVMSConsole = 30;
    
    /**
     * Thirty-one slots, each starting empty so the += appends in the constructors and in
     * TouchClientBuffer build on an empty string; the install constructor throws
     * ArrayIndexOutOfBoundsException if given more than 31 parameters.
     */
    private String mpStrings[] = new String[]{
      EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,
      EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,
      EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,EmptySTR,
      EmptySTR
    };

    // bitmap values for mpFlags here.
    private static final int SYSTEM_POWERED_ON =0;
    /**
     * Indices into mpFlags. Most record which step of a task has been done, so the else-if chains
     * below can tell from the same prompt text whether to start a step or move past it.
     */
    private static final int RESET_COMPLETE = 1;
    private static final int CONSOLE_CLEARED = 2;
    private static final int MEDIA_BOOT_COMPLETE = 3;
    private static final int MOUNT_DISK_COMPLETE = 4;
    private static final int VMEDIA_OPERATION = 5;
    private static final int LANBOOT_STARTED = 6;
    private static final int VMEDIABOOT_STARTED = 7;
    private static final int OPERATION_CANCELLED = 8;
    private static final int OPERATION_FAILED = 9;
    private static final int OPERATION_PAUSED = 10;
    private static final int STATUS_MP = 11;
    private static final int RESET_ISSUED = 12;
    private static final int DBPROFILE_COMPLETE = 13;
    private static final int TASK_COMPLETE = 14;
    private static final int CONSOLE_READY = 15;
    private static final int UNKNOWNHOSTEXCEPTION = 16;
    private static final int FORCE_EXIT = 17;
    private static final int SUB_TIMEZONE = 18;
    private static final int VMS_INSTALL_BEGIN = 19;
    private static final int DEV_MAP_STARTED = 20;
    private static final int BOOTLISTPARSE_COMPLETE = 21;
    private static final int BCFGBOOTDUMP = 22;
    private static final int BCFGBOOTDUMP2 = 23;
    private static final int SYSREV_ISSUED = 24;
    private static final int SYSREVPARSE_COMPLETE = 25;
    private static final int EFIFWCHECK_COMPLETE = 26;
    private static final int LICENSECHECK_COMPLETE = 27;
    private static final int WORKER_THREAD_DONE = 28;
    private static final int OPERATION_INTERRUPTED = 29;
    private static final int LOGFILE_IS_OPEN = 30;
    private static final int TICK = 31;
    private static final int DECNETPLUS = 32;
    private static final int UPDATEBOOTORDER_DONE = 33;    
    private static final int PORTIONDONE_100 = 34;
    private static final int BOOTENTRYPARSE_COMPLETE = 35;    
    /**
     * Once run sets it, it stays set, so one timeout keeps the worker backing out of menus until
     * FORCE_EXIT ends the loop.
     */
    private static final int TIMEOUT = 36;
    private static final int MOUNT_DISK_ISSUED = 37;
    
    /**
     * Length 38 covers indices 0 to 37; a new flag constant needs the array to grow.
     */
    private boolean mpFlags[] = new boolean[38];
    /**
     * Last value returned by sIn.read in PerformMPTask; -1 ends the read loop.
     */
    private int byteRead;
    private int InstallUpgradeFlag;
    private int VMSClientState;
    private int lanboot_attempt_cnt;
    private int console_attempt_cnt;
    private int enter_servicename_attempt_cnt;
    /**
     * Selects the task InteractWithMP dispatches to; PerformMPTask sets it from the task name, and
     * an unknown name gives -1.
     */
    private int taskMP;
    private int percentage;
    /**
     * Counts Enter presses at the EFI shell prompt; TryMPConsole declares the console ready on the
     * fourth sighting of Shell>.
     */
    private int shellPrepareCnt;
    /**
     * Major EFI firmware version parsed from sysrev output; it stays 0 if no dotted number parses,
     * which fails the check against SUPPORTED_EFIFW_VERSION.
     */
    private int EFIver;    
    /**
     * Operation code from setMPOperationType, passed to the counter for progress values; 0 if
     * never set.
     */
    private int myOperation;
    private long INACTIVITY_MAX_TIMEOUT;
    /**
     * Time in milliseconds of the last received byte or of task start; 0 until PerformMPTask
     * stamps it.
     */
    private long inactivityTime = 0;
    /**
     * PerformWork adds incrementFactor to percentFloat on each step until percentFloatMax;
     * updateProgress reloads all three from the counter when a marker changes the maximum.
     */
    private double percentFloat;
    private double incrementFactor;
    private double percentFloatMax;    
    /**
     * Task names in index order, matching MP_LOGIN_VALIDATE through MP_INSTALL_LICENSE.
     */
    private Vector<String> MPtaskList;
    private FileOutputStream logFile;
    /**
     * sIn is built from both raw socket streams and sOut from the output stream alone; all reads
     * and writes below go through these wrappers, which stay null if the connect fails.
     */
    private Socket s;
    private InputStream sIn1;
    private OutputStream sOut1;
    private OpenVMSInputStream sIn;
    private OpenVMSOutputStream sOut;
    /**
     * Source of per-operation progress values read by updateProgress.
     */
    private InstallUpgradeCounter myCtr;

    /**
     * Builds an install or upgrade client from positional parameters, an option bitmap and an
     * inactivity limit in milliseconds. A failed connection or log file does not throw; it sets
     * FORCE_EXIT and a reason, which OpenVMSMPClientInitOK reports as false before any task runs.
     */
    public OpenVMSMPClient(String installUpgradeParams[],int installUpgradeFlag,long timeOutVal)  {
	byteRead = 0;
	VMSClientState = MP_BEGIN;
	EFIver = 0;
	shellPrepareCnt = 0;
	lanboot_attempt_cnt = 0;
	enter_servicename_attempt_cnt = 0;
	percentFloat = 0.0;
	percentFloatMax = 0.0;	
	incrementFactor = 0.0;
	taskMP = 0;
	// All flags start false except STATUS_MP, the running success status that the first error
	// clears.
	for (int i=0;i<mpFlags.length;i++)
	    mpFlags[i] = false;
	mpFlags[STATUS_MP]=true;
	// take strings
	for (int i=0;i<installUpgradeParams.length;i++)
	    mpStrings[i] = installUpgradeParams[i];
	InstallUpgradeFlag=installUpgradeFlag;
	INACTIVITY_MAX_TIMEOUT=timeOutVal;
	// take task list
	MPtaskList = new Vector<String>();

	// calculate allowable Max values of percentFloat for VMEDIA_OPERATION
	myCtr = new InstallUpgradeCounter();	
	// take creditials and log all to a local file
	try {
	    // Port 23 is telnet. Any exception, an unknown host included, is recorded instead of
	    // thrown, leaving s, sIn and sOut null.
	    s = new Socket(mpStrings[Index_ip_MP],23);
	    sOut1 = s.getOutputStream();
	    sIn1 = s.getInputStream();
	    sIn = new OpenVMSInputStream(sIn1,sOut1);
	    sOut = new OpenVMSOutputStream(sOut1);
	}
	catch(Exception e) {
	    mpStrings[Index_errReason] = "Cannot establish connection with MP.";
	    mpFlags[FORCE_EXIT] = true;
	    mpFlags[UNKNOWNHOSTEXCEPTION] = true;
	}
	
       	mpStrings[Index_osName] = System.getProperty("os.name");

	// Strips the dots from the MP host string and appends a medium US-style date with spaces and
	// commas removed, giving one log name per host and day; append mode lets repeat runs on the
	// same day share one log.
	StringTokenizer st = new StringTokenizer(mpStrings[Index_ip_MP],".");
        while (st.hasMoreElements() )
	    mpStrings[Index_MPIPwoDOTS] += st.nextElement();
       	DateFormat dfmt = DateFormat.getDateInstance(DateFormat.MEDIUM,new Locale("en","US"));
	String rawDate = dfmt.format(new Date());
	String fmtDate = new String();
	/*-- get rid of spaces, line breaks and commas in fmtDate so it can be
	     used in a file name --*/
	StringTokenizer st2 = new StringTokenizer(rawDate,"\r \n , ");
	while (st2.hasMoreTokens() ) {
	    fmtDate +=  st2.nextElement();
	}
	mpStrings[Index_MPIPwoDOTS] += "_"+fmtDate;

	// The log directory depends on the host OS name; on any other OS no name is set here and the
	// open below fails into its catch.
	if (mpStrings[Index_osName].indexOf("Windows")!=-1) {
	    mpStrings[Index_LogFileName] = System.getProperty("user.dir");
	    mpStrings[Index_LogFileName] += "\\logs\\OpenVMS\\"+mpStrings[Index_MPIPwoDOTS]+".log";
	}
	else if (mpStrings[Index_osName].indexOf("Linux")!=-1) {
	    mpStrings[Index_LogFileName] = "/opt/hpwebadmin/logs/OpenVMS/"+mpStrings[Index_MPIPwoDOTS]+".log";
	}
	else if (mpStrings[Index_osName].indexOf("HP-UX")!=-1) {
	    mpStrings[Index_LogFileName] = "/opt/hpwebadmin/logs/OpenVMS/"+mpStrings[Index_MPIPwoDOTS]+".log";
	}
		
	try {
	    // Opened in append mode; LOGFILE_IS_OPEN then gates every later write and close.
	    logFile = new FileOutputStream(mpStrings[Index_LogFileName],true);
	    mpFlags[LOGFILE_IS_OPEN] = true;
	}
	catch(FileNotFoundException e) {
	    mpStrings[Index_errReason] = "Failed to create Logfile.";
	    mpFlags[FORCE_EXIT] = true;
	    mpFlags[STATUS_MP] = false;
	    // closeConnection is skipped after a failed connect because s is then null.
	    if (!mpFlags[UNKNOWNHOSTEXCEPTION])
		closeConnection();
	}

	// Order matters: indexOf on this list yields the task index used by InteractWithMP.
	MPtaskList.add("LOGIN_VALIDATE");
	MPtaskList.add("MP_INITIALIZE");
	MPtaskList.add("INSTALL_UPGRADE_OPENVMS");
	MPtaskList.add("INSTALL_LICENSE");
    }

    /**
     * Builds a license-install client from MP and OpenVMS console credentials and the license
     * command text, with the default one-minute inactivity limit; its log name gets a _License
     * suffix so it stays apart from install logs.
     */
    public OpenVMSMPClient(String ip_MP,String username,String password,String unameConsole,String pwordConsole,String LicenseCommand)  {
	byteRead = 0;
	VMSClientState = MP_BEGIN;
	EFIver = 0;
	shellPrepareCnt = 0;
	lanboot_attempt_cnt = 0;
	enter_servicename_attempt_cnt = 0;
	percentFloat = 0.0;
	percentFloatMax = 0.0;
	incrementFactor = 0.0;
	console_attempt_cnt = 0;
	for (int i=0;i<mpFlags.length;i++)
	    mpFlags[i] = false;
	mpFlags[STATUS_MP]=true;
	INACTIVITY_MAX_TIMEOUT=DEFAULT_TIMEOUT;
	mpStrings[Index_ip_MP]=ip_MP;
	mpStrings[Index_uname_MP]=username;
	mpStrings[Index_pword_MP]=password;
	// The console user and password go into the slots read by TryVMSConsole at the login prompt;
	// the password shares the SYSTEM password slot.
	mpStrings[Index_unameOpenVMSConsole] = unameConsole;
	mpStrings[Index_sysPwd] = pwordConsole;
	mpStrings[Index_LMFCommand] = LicenseCommand;
	MPtaskList = new Vector<String>();
	// take creditials and log all to a local file
	myCtr = new InstallUpgradeCounter();
	try {
	    s = new Socket(mpStrings[Index_ip_MP],23);
	    sOut1 = s.getOutputStream();
	    sIn1 = s.getInputStream();
	    sIn = new OpenVMSInputStream(sIn1,sOut1);
	    sOut = new OpenVMSOutputStream(sOut1);
	}
	catch(Exception e) {
	    mpFlags[FORCE_EXIT] = true;
	    mpFlags[UNKNOWNHOSTEXCEPTION] = true;
	}
	taskMP = 0;
       	mpStrings[Index_osName] = System.getProperty("os.name");

	StringTokenizer st = new StringTokenizer(mpStrings[Index_ip_MP],".");
        while (st.hasMoreElements() )
	    mpStrings[Index_MPIPwoDOTS] += st.nextElement();
       	DateFormat dfmt = DateFormat.getDateInstance(DateFormat.MEDIUM,new Locale("en","US"));
	String rawDate = dfmt.format(new Date());
	String fmtDate = new String();
	/*-- get rid of spaces, line breaks and commas in fmtDate so it can be
	     used in a file name --*/
	StringTokenizer st2 = new StringTokenizer(rawDate,"\r \n , ");
	while (st2.hasMoreTokens() ) {
	    fmtDate +=  st2.nextElement();
	}
	mpStrings[Index_MPIPwoDOTS] += "_"+fmtDate;
	if (mpStrings[Index_osName].indexOf("Windows")!=-1) {
	    mpStrings[Index_LogFileName] = System.getProperty("user.dir");
	    mpStrings[Index_LogFileName] += "\\logs\\OpenVMS\\"+mpStrings[Index_MPIPwoDOTS]+"_License.log";
	}
	else if (mpStrings[Index_osName].indexOf("Linux")!=-1) {
	    mpStrings[Index_LogFileName] = "/opt/hpwebadmin/logs/OpenVMS/"+mpStrings[Index_MPIPwoDOTS]+"_License.log";
	}
	else if (mpStrings[Index_osName].indexOf("HP-UX")!=-1) {
	    mpStrings[Index_LogFileName] = "/opt/hpwebadmin/logs/OpenVMS/"+mpStrings[Index_MPIPwoDOTS]+"_License.log";
	}

	try {
	    logFile = new FileOutputStream(mpStrings[Index_LogFileName],true);
	    mpFlags[LOGFILE_IS_OPEN] = true;
	}
	catch(FileNotFoundException e) {
	    mpStrings[Index_errReason] = "Failed to create Logfile.";
	    mpFlags[FORCE_EXIT] = true;
	    mpFlags[STATUS_MP] = false;
	    if (!mpFlags[UNKNOWNHOSTEXCEPTION])
		closeConnection();
	}
	MPtaskList.add("LOGIN_VALIDATE");	
	MPtaskList.add("MP_INITIALIZE");
	MPtaskList.add("INSTALL_UPGRADE_OPENVMS");
	MPtaskList.add("INSTALL_LICENSE");
    }

    /**
     * Closes the socket if it is still open and ignores close errors; s must not be null.
     */
    private void closeConnection() {
	if (!s.isClosed()) {
	    try {
		s.close();
	    }
	    catch (IOException e) {}
	}
    }

    /**
     * Called with an AT_ marker as the session reaches a stage. It reloads percentFloat,
     * incrementFactor and percentFloatMax only when the marker's maximum differs from the loaded
     * one, or none is loaded, so seeing the same stage again does not reset the bar that
     * PerformWork keeps advancing.
     */
    private synchronized void updateProgress(int marker) {
	double curMax = myCtr.getMax(myOperation,marker);
	// Only reload percentFloat and the Max values when the current maximum changes
	// (or none has been set yet); otherwise keep moving on.
	if (curMax != percentFloatMax || percentFloatMax==0.0 ) {
	    percentFloat = myCtr.getCurrent(myOperation,marker);
	    incrementFactor = myCtr.getIF(myOperation,marker);
	    percentFloatMax = myCtr.getMax(myOperation,marker);
	}
    }

    /**
     * True only when the connection was made and no error has been recorded; check it after
     * construction, before PerformMPTask.
     */
    public boolean OpenVMSMPClientInitOK() {
	if (mpFlags[STATUS_MP] && !mpFlags[UNKNOWNHOSTEXCEPTION])
	    return true;
	else
	    return false;
    }
	    
    /**
     * Logs the text, then writes it with no line ending, for the single-key answers such as C, Y
     * and s that the code sends without Enter.
     */
    private void SendStreamWOCRLF(String command) {
	LogText(command);	
	try {	
	    sOut.write(command.getBytes());
	    sOut.flush();
	}
	catch(IOException e) {
	    // Write failures never throw: they clear STATUS_MP and set a reason, and the session
	    // carries on until timeout or exit.
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sStreamWOCR";
	}		
    }

    /**
     * Appends CR LF, logs the whole line, then writes and flushes so the answer goes out at once.
     */
    private void SendStream(String command) {
	char tStr[]={CR,LF};
	String line = command+new String(tStr);
	LogText(line);
	try {	
	    sOut.write(line.getBytes());
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sStream1cmd";
	}
    }

    // Same as SendStream(String) but keeps the command itself out of the log file.
    private void SendSecretStream(String command) {
	// The log gets asterisks in place of the text; used for the SYSTEM password prompts.
	char tStr[]={CR,LF};
	String line = command+new String(tStr);
	LogText("********");
	try {	
	    sOut.write(line.getBytes());
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sStream1cmd";
	}
    }

    /**
     * Sends two CR LF lines in one flush and logs neither, so the username and password answered
     * back to back stay out of the log.
     */
    private void SendStream(String command1,String command2) {
	char tStr[]={CR,LF};
	String newLine = new String(tStr);
	try {	
	    sOut.write((command1+newLine).getBytes());
	    sOut.write((command2+newLine).getBytes());
	    sOut.flush();	    	    
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sStream2cmd";
	}		
    }

    /**
     * Ctrl-B, which the failure paths send to leave the console and get back to MP MAIN MENU so
     * MPLogOut can run.
     */
    private void PreviousMenu() {
	// Ctrl B
	byte previous_menu[] = {0x02};
	try {	
	    sOut.write(previous_menu);
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error pMenu";
	}  	
    }

    /**
     * Writes two bytes: ';' followed by the zero byte the new array holds.
     */
    private void SendF1() {
	byte send_stream[] = new byte[2];
	send_stream[0] = ';';
	try {	
	    sOut.write(send_stream);
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sendF1";
	}
    }

    /**
     * ESC byte, used by TryMPConsole to skip the configuration prompt.
     */
    private void SendESC() {
	byte send_stream[] = {0x1B};
	try {	
	    sOut.write(send_stream);
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sendESC";
	}
    }

    /**
     * A single space, answering the Press [Space] to continue prompt.
     */
    private void SendSpace() {
	byte send_stream[] = {' '};
	try {	
	    sOut.write(send_stream);
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sendESC";
	}
    }

    /**
     * Ctrl-Y, sent by TryVMSConsole ahead of DummyCmd.
     */
    private void SendCtrlY() {
	byte send_stream[] = {0x19};
	try {	
	    sOut.write(send_stream);
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sendESC";
	}
    }

    /**
     * Ctrl-Z, which ends the license text typed after the create command in MPInstallLicense.
     */
    private void SendEOF() {
	byte send_stream[] = {0x1A};
	try {	
	    sOut.write(send_stream);
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error sendEOF";
	}
    }

    /**
     * Ctrl-E followed by the letters c and f, answering the console's read-only notice to get
     * write access.
     */
    private void SendCtrlECF() {
	byte send_stream[] = {0x05,0x63,0x66};
	try {	
	    sOut.write(send_stream);
	    sOut.flush();
	}
	catch(IOException e) {
	    mpFlags[STATUS_MP]=false;
	    mpStrings[Index_errReason] = "Socket Error bmpUsr";
	}
    }

    /**
     * Selects virtual media instead of LAN boot in MediaBoot.
     */
    public void setvMediaOperation(boolean flag)  {
	mpFlags[VMEDIA_OPERATION]= flag;
    }

    /**
     * Codes 2 and 3 also turn on virtual media; nothing here turns it off, so a later call with
     * another code leaves it on.
     */
    public void setMPOperationType(int i) {
	if (i==VMEDIA_INSTALL || i==VMEDIA_UPGRADE)
	    setvMediaOperation(true);
	myOperation=i;
    }

    // FORCE_EXIT
    private synchronized boolean TouchForceExit(boolean set) {
	if(set==true)
	    mpFlags[FORCE_EXIT]=true;	
	return mpFlags[FORCE_EXIT];
    }

    /**
     * Stops the worker by setting FORCE_EXIT and clears every flag except FORCE_EXIT, STATUS_MP,
     * TASK_COMPLETE and LOGFILE_IS_OPEN. It then recomputes STATUS_MP so that any recorded error
     * reason makes it false, and puts the state and counters back to their start values.
     */
    private void ResetAllFlags() {
	TouchForceExit(true);
	for (int i=0;i<mpFlags.length;i++) {
	    if (i==FORCE_EXIT || i==STATUS_MP || i==TASK_COMPLETE || i==LOGFILE_IS_OPEN)
		continue;
	    else
		mpFlags[i] = false;
	}
	if (!mpStrings[Index_errReason].equals(EmptySTR))
	    mpFlags[STATUS_MP]=false;
	else
	    mpFlags[STATUS_MP]=true;	
	VMSClientState = MP_BEGIN;
	inactivityTime = 0;
	shellPrepareCnt = 0;
	byteRead = 0;
	lanboot_attempt_cnt = 0;
	enter_servicename_attempt_cnt = 0;
	taskMP = 0;
    }

    /**
     * Sends the MP username and password as two lines; STATE_MP marks them as sent, so a repeated
     * login prompt is read as a rejection.
     */
    private void TryMPLogin() {
	SendStream(mpStrings[Index_uname_MP],mpStrings[Index_pword_MP]);
	VMSClientState = STATE_MP;
    }

    // MP 
    private void MPLogOut() {
	// Selects X at the MP menu; the ResetAllFlags that follows sets FORCE_EXIT, so every logout
	// ends the worker loop.
	SendStream(LogoutSTR);
	ResetAllFlags();
    }

    // Private function to check for a substring in the client buffer.
    private boolean CheckState(String state_string) {
	// PerformWork clears the buffer after each reply, so a match normally refers to output
	// received since the last answer.
	if (TouchClientBuffer(false,"").indexOf(state_string)!=-1)
	    return true;
	else
	    return false;
    }

    /**
     * CL opens the console log view; the task routines then clear it with C and confirm with Y.
     */
    private void TryConsoleLog() {
	SendStream(ConsoleLogSTR); // leaving CL.
    }

    // For MP operations
    private void TryMPConsole() {
	// Steps into the EFI shell with one reply per call: the first call sends CO, later calls
	// answer whatever the console shows. Check order matters because a buffer can hold several
	// prompts: the read-only notice comes before Shell>, and Shell> before the boot menus.
	if (VMSClientState !=STATE_CO) { 
	    // enter the console
	    SendStream(ConsoleSTR);
	    VMSClientState = STATE_CO;
	}
	else if (CheckState("[Read only - use Ctrl-Ecf for console write access.]")) {
	    SendCtrlECF();
	    SendStreamWOCRLF("s");
	}
	// kick the shell a few times before declaring the console ready
	else if (CheckState ("Shell>")) {
	    // Example: the first three Shell> sightings send Enter and count 1, 2, 3; the fourth sets
	    // CONSOLE_READY, after which PerformWork stops calling here.
	    if (shellPrepareCnt<3) {
		SendStream(EmptySTR);
		shellPrepareCnt++;
	    }
	    else { 
		mpFlags[CONSOLE_READY]= true;		
		SendStream(EmptySTR);
	    }
	}
	// Enter the EFI shell from the boot menus.
	else if (
		 CheckState("Boot Menu")
		 || CheckState("EFI Boot Manager")
		 || CheckState("Boot entry selection will boot in")
		 || CheckState("EFI Shell [Built-in]")
		 ) 
	    SendStreamWOCRLF("s"); /* Enter the EFI console directly. */
	else if (CheckState("Press [Space] to continue...")) { // may be multiple appearances. that's ok.
	    SendSpace();
	}
	else if (CheckState("Press <ESC> to skip configuration and continue") ) { // may be multiple appearances. that's ok.
	    SendESC();
	}
	else if (CheckState("Exit status code:")) {
	    // EoL to kick shell.
	    SendStream(EmptySTR);
	}
    }

    // For VMS operations
    private void TryVMSConsole() {
	// Brings an OpenVMS console to a logged-in state for the license task, or records why it
	// cannot. Seeing the MP menu again means the console was left, so it forces exit and logs out;
	// an EFI prompt, boot menu, login failure or expired password ends the task with Ctrl-B back
	// to the menu.
	if (VMSClientState !=STATE_CO) { 
	    // enter the console
	    SendStream(ConsoleSTR);
	    VMSClientState = STATE_CO;
	}
	else if (CheckState("MP MAIN MENU:")) {
	    TouchForceExit(true);
	    MPLogOut();
	}
	else if (CheckState("[Read only - use Ctrl-Ecf for console write access.]")) {
	    SendCtrlECF();
	}
	else if (CheckState("[bumped user -  Admin]")) {
	    SendStream(EmptySTR);
	}	
	else if (CheckState("- - - Live Console - - -")) {
	    SendStream(EmptySTR);
	}	
	else if (
		 CheckState(" Welcome to HP OpenVMS")
		 && CheckState("Username:")
		 ) {
	    // The banner and Username: must both be in the buffer before the credentials go out
	    // through the unlogged two-line send.
	    SendStream(mpStrings[Index_unameOpenVMSConsole],mpStrings[Index_sysPwd]);
	}
	else if (CheckState("User authorization failure") ) { // may be multiple appearances. that's ok.
	    mpStrings[Index_errReason] = "Invalid OpenVMS uname/pword.";
	    mpFlags[STATUS_MP] = false;
	    mpFlags[TASK_COMPLETE] = true;
	    PreviousMenu();
	}
	else if (CheckState("New password:") ) { // may be multiple appearances. that's ok.
	    mpStrings[Index_errReason] = "OpenVMS pword has expired.";
	    mpFlags[STATUS_MP] = false;
	    mpFlags[TASK_COMPLETE] = true;
	    PreviousMenu();
	}
	else if (CheckState("Shell>")) { // may be multiple appearances. that's ok.
	    mpStrings[Index_errReason] = "OpenVMS is not running.";
	    mpFlags[TASK_COMPLETE] = true;	
	    mpFlags[STATUS_MP] = false;
	    PreviousMenu();
	}
	else if (CheckState("Mount verification in progress")) {
	    mpStrings[Index_errReason] = "OpenVMS is not running.";
	    mpFlags[TASK_COMPLETE] = true;
	    mpFlags[STATUS_MP] = false;
	    PreviousMenu();
	}	
	else if (
		 CheckState("Boot Menu")
		 || CheckState("EFI Boot Manager")
		 || CheckState("Boot entry selection will boot in")
		 || CheckState("EFI Shell [Built-in]")
		 ) {
	    mpStrings[Index_errReason] = "OpenVMS is not running.";
	    mpFlags[TASK_COMPLETE] = true;
	    mpFlags[STATUS_MP] = false;
	    PreviousMenu();
	}
	else if (CheckState("Message number 00000000")) { // may be multiple appearances. that's ok.
	    // This message is what the code takes as a logged-in session; after it, MPInstallLicense
	    // starts creating the license file.
	    mpFlags[CONSOLE_READY]= true;		
	    SendStream(EmptySTR);
	}
	else {
	    // For output nothing above matches: up to MAX_ATTEMPT (8) rounds of Ctrl-Y plus DummyCmd
	    // to prompt the console; the ninth such screen gives up with OpenVMS is not running.
	    if (console_attempt_cnt < MAX_ATTEMPT ) {
		SendCtrlY();
		SendStream(DummyCmd);
		console_attempt_cnt++;
	    }
	    else {
	    	mpStrings[Index_errReason] = "OpenVMS is not running.";
		mpFlags[STATUS_MP] = false;
		mpFlags[TASK_COMPLETE] = true;
		PreviousMenu();
	    }
	}
    }
    
    /**
     * Task LOGIN_VALIDATE: logs in and, on reaching MP MAIN MENU, marks success and logs out. The
     * session-limit notice, or a second MP login prompt after the credentials, records an error
     * instead.
     */
    private void MPLoginCheck() {
	if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
	    // exit: too many logins
	    mpStrings[Index_errReason] = "Cannot connect To MP.";
	    ResetAllFlags();
	}
	else if (CheckState("MP login") && VMSClientState == MP_BEGIN ) {
	    // try
	    TryMPLogin();
	}
	else if (CheckState("MP login") && VMSClientState == STATE_MP ) {
	    // failed
	    mpStrings[Index_errReason] = "Invalid MP uname/pword";
	    ResetAllFlags();
	    // ResetAllFlags has already set FORCE_EXIT; closing the socket also stops the read loop in
	    // PerformMPTask.
	    closeConnection();
	}
	else if (CheckState("MP MAIN MENU:")) {
	    mpFlags[TASK_COMPLETE] = true;
	    MPLogOut();
	}
    }
    
    /**
     * Brings the system to a freshly reset state from MP command mode, one step per call. sysrev
     * is issued and its EFI FW line parsed, then power-on the first time or reset after that; the
     * next MP:CM prompt after the reset returns to the menu and sets RESET_COMPLETE.
     */
    private void TryMPReset() {
	if (CheckState("MP MAIN MENU:")) {
	    SendStream(CommandModeSTR); 
	}
	else if (
		 CheckState("MP:CM")
		 && !mpFlags[RESET_ISSUED]
		 ) {
	    // issue system reset also makes sure MP is at loc CM
	    if (!mpFlags[SYSREV_ISSUED]) {
		SendStream(sysrevSTR);
		mpFlags[SYSREV_ISSUED] = true;	    
	    }
	    else if (mpFlags[SYSREV_ISSUED] && !mpFlags[SYSREVPARSE_COMPLETE]) {
		// Step 1: get fwversion
		String line;
		String key;
		String EFIFWversion;
		String sysrev = TouchClientBuffer(false,"");
		// Searches the lines for EFI FW and takes the integer before the first dot of each dotted
		// token; a token n.m gives n. A value at or above SUPPORTED_EFIFW_VERSION ends both loops;
		// a token that does not parse leaves EFIver unchanged.
		StringTokenizer paragraph = new StringTokenizer(sysrev,"\n");
		while (  paragraph.hasMoreTokens() && !mpFlags[SYSREVPARSE_COMPLETE] ) {
		    line=(String) paragraph.nextElement();
		    if (line.indexOf("EFI FW") != -1) {
			StringTokenizer st = new StringTokenizer(line);
			while( st.hasMoreElements() && !mpFlags[SYSREVPARSE_COMPLETE]) {
			    key = (String) st.nextElement();
			    if (key.indexOf(".") != -1) {
				EFIFWversion = key.substring(0,key.indexOf("."));
				try {
				    EFIver = Integer.parseInt(EFIFWversion);				    
				}
				catch (NumberFormatException e) {}				
				if (EFIver >= SUPPORTED_EFIFW_VERSION)  {
				    mpFlags[EFIFWCHECK_COMPLETE] = true;
				    mpFlags[SYSREVPARSE_COMPLETE] = true; // to break out of the loops
				}
			    }
			}
		    }
		}
		// Below the minimum the task ends with flags that let MPInitialize and
		// MPInstallUpgradeOpenVMS skip the reset and console steps; Ctrl-B then returns to the
		// menu for logout.
		if (EFIver < SUPPORTED_EFIFW_VERSION ) { // won't proceed
		    mpStrings[Index_errReason] = "Unsupported Hardware.";
		    mpFlags[CONSOLE_CLEARED] = true;
		    mpFlags[TASK_COMPLETE] = true;
		    mpFlags[RESET_COMPLETE] = true;
		    PreviousMenu();
		}
	    }
	    // Runs in the same call as a successful parse. SYSTEM_POWERED_ON starts false, so the
	    // first pass sends power-on and the next MP:CM prompt sends the reset and sets
	    // RESET_ISSUED.
	    if (mpFlags[EFIFWCHECK_COMPLETE]) {
		if (mpFlags[SYSTEM_POWERED_ON]) {
		    SendStream(resetSTR);
		    mpFlags[RESET_ISSUED]= true;
		}		
		else{ 
		    SendStream(PowerOnSystemSTR);
		    mpFlags[SYSTEM_POWERED_ON] =true;
		}		
	    }
	}
	else if(
		CheckState("MP:CM") 
		&& mpFlags[RESET_ISSUED]
 	    ) {
	    // MP:CM coming back after the reset command means it was taken; Ctrl-B returns to the main
	    // menu.
	    PreviousMenu();
	    mpFlags[RESET_COMPLETE]= true;		
	}	
    }

    /**
     * Task MP_INITIALIZE: after login and reset it clears the console log, enters the EFI shell,
     * writes the boot profile with CreateDBProfile, returns to the menu and logs out. Branch order
     * decides which step runs when several prompts share the buffer.
     */
    private void MPInitialize() {
	if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
	    // exit: too many logins
	    mpStrings[Index_errReason] = "Cannot connect To MP.";
	    ResetAllFlags();
	}
	else if (CheckState("MP login") && VMSClientState == MP_BEGIN ) {
	    // try
	    TryMPLogin();
	}
	else if (CheckState("MP login") && VMSClientState == STATE_MP ) {
	    // failed
	    mpStrings[Index_errReason] = "Invalid MP uname/pword";
	    ResetAllFlags();
	    closeConnection();
	}
	else if (
 		 !mpFlags[RESET_COMPLETE]
  		 ) {
	   TryMPReset();
	}
	else if (
		 CheckState("The Console Log is empty.")
		 && !mpFlags[CONSOLE_CLEARED]
		 ) {  	    
	    // An empty console log needs no clearing, so the flag is set and the console is entered at
	    // once.
	    mpFlags[CONSOLE_CLEARED]= true;	    
	    TryMPConsole();
	}
	else if (
		 CheckState("MP MAIN MENU:")
		 && !mpFlags[CONSOLE_CLEARED]
		 ) {  	    
	    TryConsoleLog();
	}
	else if (
		 CheckState("MP:CL")
		 && !mpFlags[CONSOLE_CLEARED]
		 ) {
	    SendStreamWOCRLF(ConsoleClearSTR); /* ("C") Enter special char mode to flush the console log */
	    mpFlags[CONSOLE_CLEARED] = true;
	}
	else if (CheckState("Are you sure you want to clear the console log?")) {
 	    SendStreamWOCRLF(ySTR);
	}
	else if (CheckState("MP MAIN MENU:") && mpFlags[CONSOLE_CLEARED] && !mpFlags[TASK_COMPLETE]
		 || VMSClientState == STATE_CO && !mpFlags[CONSOLE_READY]
		 ) {
	    // The condition reads as (menu and cleared and not complete) or (in console and not
	    // ready), so TryMPConsole keeps being called while the shell is being prepared.
	    TryMPConsole();
	}
	else if (
		 CheckState("Shell>")
		 && mpFlags[CONSOLE_READY]
		 && !mpFlags[TASK_COMPLETE]
		 ) {
	    // Runs once at a ready shell; TASK_COMPLETE stops repeats, and after Ctrl-B the logout
	    // branch below matches.
	    CreateDBProfile();
	    mpFlags[TASK_COMPLETE] = true;
	    PreviousMenu();
	}
	else if (
		 CheckState("MP MAIN MENU:")
		 && mpFlags[CONSOLE_CLEARED]
		 && mpFlags[TASK_COMPLETE]		
		 ) {
	    MPLogOut();
	}
    }

    /**
     * Task INSTALL_LICENSE: at the MP menu it hands over to TryVMSConsole; once the console is
     * ready it types the license text into a file, runs it, reads the result, deletes the file and
     * logs out of OpenVMS, then Ctrl-B and MP logout follow. Login failures are handled as in the
     * other tasks.
     */
    private void MPInstallLicense() {
	if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
	    // exit: too many logins
	    mpStrings[Index_errReason] = "Cannot connect To MP.";
	    mpFlags[TASK_COMPLETE] = true;
	    ResetAllFlags();
	}
	else if (CheckState("MP login") && VMSClientState == MP_BEGIN) {
	    // try
	    TryMPLogin();
	}
	else if (CheckState("MP login") && VMSClientState == STATE_MP) {
	    // failed
	    mpStrings[Index_errReason] = "Invalid MP uname/pword";
	    mpFlags[TASK_COMPLETE] = true;		
	    ResetAllFlags();
	    closeConnection();
	}
	else if (
		 CheckState("MP MAIN MENU:")
		 && !mpFlags[TASK_COMPLETE]
		 ) {
	    TryVMSConsole();
	}
	else
	    if (CheckState("MP MAIN MENU:")
		&& mpFlags[TASK_COMPLETE]
		) { 
		MPLogOut();
	    }
	    else 
		if (!mpFlags[LICENSECHECK_COMPLETE]) {
		    // Four sends in one call, before any of their output is seen: the create command, the
		    // license text, Ctrl-Z to close the file, then @ to run it.
		    SendStream("create "+LicenseFile);		    
		    SendStream(mpStrings[Index_LMFCommand]);
		    SendEOF();
		    SendStream(ApplyLicense);
		    mpFlags[LICENSECHECK_COMPLETE]= true;		
		}
		else 
		    if(
		       mpFlags[LICENSECHECK_COMPLETE] 
		       && !mpFlags[TASK_COMPLETE]
		       ) {
			// parse for %LICENSE-F and other error messages
			if (CheckState("%LICENSE-")) {
			    StringBuffer PAKResult = new StringBuffer();
			    String line;
			    PAKResult.append(TouchClientBuffer(false,""));
			    StringTokenizer paragraph = new StringTokenizer(PAKResult.toString(),"\r\n");
			    while(paragraph.hasMoreTokens()) {
				line = (String) paragraph.nextElement();
				if( line.indexOf("%LICENSE-F") != -1 ) {
				    mpStrings[Index_errReason] = line.substring(line.indexOf(",")+2);
				    break;
				}
				else if( line.indexOf("-RMS-E-") != -1 ) {
				    mpStrings[Index_errReason] = line.substring(line.indexOf(",")+2);
				    break;
				}
				else if( line.indexOf("%DCL-W-IVVERB") != -1 ) {
				    mpStrings[Index_errReason] = "Unrecognized DCL command verb in license command procedure.";
				    break;
				}
			    }
			}
			else
			    mpStrings[Index_errReason] = "Invalid PAK License Command Procedure.";
			// The file is deleted and OpenVMS logged out whatever the result; with TASK_COMPLETE
			// set, later calls send Ctrl-B until MP MAIN MENU appears and MPLogOut ends the
			// session.
			SendStream(DeletePAK);
			mpFlags[TASK_COMPLETE] = true;
			SendStream(VMSLogoutSTR);
		    }
		    else
			if (mpFlags[TASK_COMPLETE])
			    PreviousMenu();
    }

    /**
     * Dispatches one reply for the current task; PerformWork calls it only once the buffer has
     * been quiet. An unknown task index only clears STATUS_MP.
     */
    private void InteractWithMP() {
	switch (taskMP ) {
	case (MP_LOGIN_VALIDATE) :
	{
	    MPLoginCheck();
	    break;	    
	}
	case (MP_INITIALIZE) :
	{
	    MPInitialize();
	    break;
	}	
	case (MP_INSTALL_UPGRADE_OPENVMS) :
	{
	    MPInstallUpgradeOpenVMS();
	    break;
	}	
	case (MP_INSTALL_LICENSE) :
	{
	    MPInstallLicense();
	    break;
	}	
	default: /*shouldn't be here*/
	{
	    mpFlags[STATUS_MP]=false;	    	    
	}
	}// end switch
    }// end InteractWithMP

    /**
     * Single synchronized access to the shared buffer: reset empties it, a non-empty substr from
     * the reader is appended, and the contents are returned in every case; CheckState passes false
     * and an empty string just to read.
     */
    private synchronized String TouchClientBuffer(boolean reset,String substr) {
	if (reset)
	    mpStrings[Index_clientBuffer] = EmptySTR;
	else 
	    if (!substr.equals(EmptySTR))
		mpStrings[Index_clientBuffer] += substr;
	return mpStrings[Index_clientBuffer];
    }

    /**
     * With update true it stamps now as the last activity and returns false; otherwise it reports
     * whether more than INACTIVITY_MAX_TIMEOUT milliseconds have passed since that stamp, so with
     * the default a full minute without a byte trips it.
     */
    private synchronized boolean isTimeout(boolean update) {
   	long curr;
	boolean status = false;
		
	curr = new Date().getTime();
	if (update)
	    inactivityTime = curr;
	else
	    status = (curr - inactivityTime) > INACTIVITY_MAX_TIMEOUT;
	return status;
    }

    /**
     * One worker step of about a second. While a console is being entered it replies on every
     * call; otherwise it replies only when the buffer is non-empty and unchanged since the last
     * non-tick call, so no answer goes out mid-screen. Example: output A arrives, call 1 stores A,
     * call 2 is a tick and skips, call 3 still sees A and replies.
     */
    private void PerformWork() {
	String myBuff;
	try {
	    myBuff = TouchClientBuffer(false,"");	
	    // The license task uses the OpenVMS console handler; the others use the EFI shell handler.
	    if (!mpFlags[CONSOLE_READY] && VMSClientState == STATE_CO ) {
		if (taskMP==MP_INSTALL_LICENSE) {
		    TryVMSConsole();
		}
		else {
		    TryMPConsole();
		}
		// A failed log write stops the worker through FORCE_EXIT.
		if (!LogText(myBuff)) {
		    mpStrings[Index_errReason] = "Log file I/O failed.";
		    mpFlags[STATUS_MP] = false;
		    TouchForceExit(true);
		}
		// Clearing both buffers makes the next decision see only new output.
		myBuff = TouchClientBuffer(true,"");
		mpStrings[Index_previousBuffer] = EmptySTR;		    
	    }

	    else {
		// act only when the buffer has stayed unchanged for a full tick
		if (!mpFlags[TICK] ) {
		    if (
			mpStrings[Index_previousBuffer].equals(myBuff) 
			&& !myBuff.equals(EmptySTR)
			) { 
			InteractWithMP();
			if (!LogText(myBuff)) {
			    mpStrings[Index_errReason] = "Log file I/O failed.";
			    mpFlags[STATUS_MP] = false;
			    TouchForceExit(true);
			}
			myBuff = TouchClientBuffer(true,"");
			mpStrings[Index_previousBuffer] = EmptySTR;
		    }
		    else {
			mpStrings[Index_previousBuffer]= myBuff;			    
		    }		    
		}
		// TICK flips on every call, so comparisons happen on every other call, about two seconds
		// apart.
		mpFlags[TICK] = !mpFlags[TICK];
	    }

	    Thread.sleep(1000); // keeps CPU from maxing

	} // end try
        catch (InterruptedException e) {
            mpStrings[Index_errReason] = "Operation interrupted.";
	    mpFlags[STATUS_MP] = false;
	    TouchForceExit(true);
        }
	// increment progress bar
	percentFloat = (percentFloat < percentFloatMax) ?  
	    percentFloat+incrementFactor : percentFloat;
	// percentFloat grows by incrementFactor per step up to the loaded maximum, and the published
	// percentage only rises, so a lower value reloaded from the counter never moves the bar back.
	// For the license task, 2.5 per step reaches 100 after 40 steps.
	if (getPercentage() < (int) percentFloat) {
	    setPercentage((int)percentFloat);
	}    
    }

    /**
     * Worker body started by PerformMPTask. It loops until FORCE_EXIT, checking inactivity first;
     * on cancellation or timeout it ends the task and tries each second to back out of the menus,
     * and the logout at MP MAIN MENU sets FORCE_EXIT. It then closes the log and sets
     * WORKER_THREAD_DONE, which the reader waits for.
     */
    public void run() {
	// Gives the license task its first increment at once, using the values PerformMPTask set just
	// before starting this thread.
	if (taskMP==MP_INSTALL_LICENSE) {
	    percentFloat = (percentFloat < percentFloatMax) ?  
		percentFloat+incrementFactor : percentFloat;
	}
	try {
	    while (TouchForceExit(false)!=true) {
		// Invoked so long as there has been no inactivity time-out.
		if (!mpFlags[TIMEOUT] ) {
		    // Checked only until set, so bytes that arrive later do not undo a timeout.
		    mpFlags[TIMEOUT] = isTimeout(false);
		}
		if (isCancelled()==true || mpFlags[TIMEOUT] ) {
		    // attempt to logout of menu tasks
		    mpFlags[TASK_COMPLETE] = true;
		    if (mpFlags[TIMEOUT]) {
			mpStrings[Index_errReason] = "System Not Responding.";
		    }
		    // Reset to menu options.
		    if (CheckState("MP MAIN MENU:")) {
			MPLogOut();
		    }
		    else if (CheckState("^B")) {
			SendStream(EmptySTR);
		    }
		    else
			PreviousMenu();		    
		    // The buffer is not cleared on this path, so MP MAIN MENU is found once it appears
		    // anywhere in what has arrived.
		    Thread.sleep(1000);
		    continue;
		}
		PerformWork();
	    } // while (TouchForceExit(false)!=true)
        } // end try
        catch (Exception e) {
            mpStrings[Index_errReason] = "Operation interrupted.";
	    mpFlags[STATUS_MP] = false;
	    TouchForceExit(true);
        }
	// Clearing LOGFILE_IS_OPEN after the close makes later LogText calls and the close in
	// PerformMPTask skip the file.
	if (mpFlags[LOGFILE_IS_OPEN]) {
	    try {
		logFile.flush();
		logFile.close();
		mpFlags[LOGFILE_IS_OPEN] = false;
	    }
	    catch (Exception e) {
		mpStrings[Index_errReason] = "Log file I/O failed.";
		mpFlags[STATUS_MP] = false;		
	    }	    
	}
	// PerformMPTask polls this flag before closing the socket and returning.
	mpFlags[WORKER_THREAD_DONE] = true;
    }

    /**
     * Writes one line prefixed with @@@@@@ and the current date and time, ends it with CR LF and
     * flushes. Returns false only when a write fails; a log that is not open, or empty text,
     * counts as success.
     */
    private boolean LogText(String str) {
	if (mpFlags[LOGFILE_IS_OPEN] && !str.equals(EmptySTR) ) {
	    try {
		char tStr[]={CR,LF};
		String newLine = new String(tStr);
		String logStr = "@@@@@@   ";
		logStr+= (new Date()).toString();
		logStr+= ("  "+str);
		logFile.write(logStr.getBytes());
		logFile.write(newLine.getBytes());
		logFile.flush();
	    }
	    catch (Exception e) {
		return false;
	    }
        }
	return true;
    }
    
    /**
     * Entry point that runs the named task on the calling thread and returns true on success. It
     * starts this object as the worker, reads the socket byte by byte until the stream ends or
     * fails, waits for the worker, then closes the socket and log and records the result through
     * setFailed.
     */
    public boolean PerformMPTask(String task) {
	String tmpStr;

	// Without this stamp the first inactivity check would measure from 0 and time out at once.
	isTimeout(true); // reset inactivity time to "now"
	
	/* LOG Start of session and the task type */
       	if (!LogText("###################    "+task+" "+ "InstallUpgradeFlag = "+InstallUpgradeFlag)) {
	    mpStrings[Index_errReason] = "Log file I/O failed.";
	    // An unwritable log ends the task before the worker or the read loop start.
	    setFailed(!mpFlags[STATUS_MP]/*failed*/);
	    if (mpFlags[LOGFILE_IS_OPEN]) {
		try {
		    logFile.flush();
		    logFile.close();
		    mpFlags[LOGFILE_IS_OPEN] = false;
		}
		catch (Exception e) {}
            }
	    return mpFlags[STATUS_MP];
	}		
	    
	// An unknown name gives -1, which the default branch of InteractWithMP turns into a failure.
	taskMP = MPtaskList.indexOf(task);
	
	// The license task passes no progress markers, so its bar moves at a fixed 2.5 per step up to
	// 100.
	if (taskMP == MP_INSTALL_LICENSE) {
	    incrementFactor = 2.5;
	    percentFloatMax=100;
	}
	
	/*-- Worker Thread that performs MPtask */	
	Thread t = new Thread(this);
	// From here both threads touch mpFlags and the buffer.
	t.start();
	
	// Runs once in practice: after the read loop and the wait below, FORCE_EXIT is set
	// unconditionally.
	while (!TouchForceExit(false)) {
	    try {
		while ((byteRead = sIn.read()) != -1) {
		    tmpStr = EmptySTR;
		    // only 7-bit characters go into the client buffer
		    if (byteRead<128)
			tmpStr += (char)byteRead;		
		    // Build
		    TouchClientBuffer(false,tmpStr);
		    // Every received byte restarts the inactivity clock, even one above 127 that is kept
		    // out of the buffer.
		    isTimeout(true); // got a byteRead so reset inactivity time to "now"
		}
	    }
	    catch (IOException e) {
		if (mpFlags[STATUS_MP]) {
		    mpStrings[Index_errReason] = "Network Interrupt Occured.";
		    mpFlags[STATUS_MP]=false;
		    mpFlags[OPERATION_INTERRUPTED]=true;
		}
	    } 
	    catch (NullPointerException e) {
		// sIn is null when the constructor could not connect, so the first read raises
		// NullPointerException and is treated as a network interruption; only the first error is
		// recorded, since STATUS_MP is already false after one.
		if (mpFlags[STATUS_MP]) {
		    mpStrings[Index_errReason] = "Network Interrupt Occured.";
		    mpFlags[STATUS_MP]=false;
		    mpFlags[OPERATION_INTERRUPTED]=true;
		}
	    }	
	    // Blocks here after the while loop completes, in the event that the
	    // worker task isn't yet done.
	    try {
		// Gives the worker five seconds after the stream ends, then sets FORCE_EXIT so its loop
		// stops; the check repeats every five seconds until it reports done.
		while (!mpFlags[WORKER_THREAD_DONE]) {
		    Thread.sleep(5000); // 5 seconds
		    TouchForceExit(true);
		}
	    } catch (Exception e) {
		System.out.println("sleep exception"+e);
	    }
	    if (!s.isClosed()) {
		// A session that ends without the task marking itself complete counts as a network
		// interruption even with no earlier error.
		if (!mpFlags[TASK_COMPLETE]) {
		    mpStrings[Index_errReason] = "Network Interrupt Occured.";
		    mpFlags[STATUS_MP]=false;
		}
		closeConnection();		
	    }
	    TouchForceExit(true);
	}
	// OPERATION_FAILED mirrors the final status for isFailed callers.
	setFailed(!mpFlags[STATUS_MP]/*failed*/);
	if (mpFlags[LOGFILE_IS_OPEN]) {
	    try {
		logFile.flush();
		logFile.close();
		mpFlags[LOGFILE_IS_OPEN] = false;
	    }
	    catch (Exception e) {
		mpStrings[Index_errReason] = "Log file I/O failed.";
		mpFlags[STATUS_MP] = false;		
	    }	    
	}
	// Operation codes below INSTALL_UPGRADE_OPERATION get the end-of-task marker so their bar
	// reaches its final value on success.
	if (mpFlags[STATUS_MP] && myOperation < INSTALL_UPGRADE_OPERATION) { 
	    updateProgress(AT_TASK_END); // final progress marker
	}	
	return mpFlags[STATUS_MP];
    }

    /**
     * Synchronized so other threads reading the percentage see what the worker wrote.
     */
    public synchronized int getPercentage() {
        return percentage;
    }

    public synchronized void setPercentage(int percentage) {
	this.percentage = percentage;
    }

    public synchronized boolean isFailed() {
        return mpFlags[OPERATION_FAILED];
    }

    public synchronized void setFailed(boolean failed) {
	mpFlags[OPERATION_FAILED] = failed;
    }

    public synchronized void setPaused(boolean paused) {
	mpFlags[OPERATION_PAUSED] = paused;
    }

    public synchronized boolean isPaused() {
	return mpFlags[OPERATION_PAUSED];
    }
    
    public synchronized boolean isCancelled() {
        return mpFlags[OPERATION_CANCELLED];
    }

    /**
     * Cancelling also sets a reason, so the back-out in run ends through MPLogOut with STATUS_MP
     * false.
     */
    public synchronized void setCancelled(boolean cancelled) {
	mpFlags[OPERATION_CANCELLED] = cancelled;
	if (cancelled)
	    mpStrings[Index_errReason] = "Operation cancelled...";
    }

    public synchronized boolean GetVMSMPClientStatus() {
	return mpFlags[STATUS_MP];
    }

    /**
     * Empty until an error is recorded; afterwards the last reason set.
     */
    public synchronized String GetFailureReason() {
	return mpStrings[Index_errReason];
    }

    /**
     * Answers the OpenVMS installer dialogue one prompt per call, with answers drawn from
     * InstallUpgradeFlag and mpStrings, and maps installer percentages to progress markers. Error
     * messages end the task; after 100% the menu is left with 9, and the cold reboot prompt hands
     * control back to console preparation so the boot order can be updated.
     */
    private void HandleInstallUpgradeOpenVMS() {

	//-------------- PARSE BUFFER START -----------------

	// take care of VMS questions and commands
	if (!mpFlags[VMS_INSTALL_BEGIN])
	    mpFlags[VMS_INSTALL_BEGIN] = true;

	// Before the install reaches 100%, choice 1 is picked at the installer menu; after it, a later
	// branch picks 9.
	if (
	    CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)")
	    && !mpFlags[PORTIONDONE_100]
	    ) {
	    SendStream(OneSTR);
	}

	else if (CheckState("Do you want to INITIALIZE or to PRESERVE?")) {
	    // Either disk-structure bit means initialize: a flag holding only 8 initializes, one
	    // holding neither preserves the disk.
	    if (
		(InstallUpgradeFlag & BIT3_DISK_STRUCTURE)!=0
		||
		(InstallUpgradeFlag & BIT4_DISK_STRUCTURE)!=0
		)
		SendStream(VMSInitializeSTR);
	    else
		SendStream(VMSPreserveSTR);		
	}

	else if (CheckState("Enter device name for target disk:")) {
	    SendStream(mpStrings[Index_diskName]);
	}

	else if (CheckState("Enter volume label for target system disk:")) {
	    SendStream(mpStrings[Index_volName]);
	}

	else if (CheckState("Do you want to keep this label?")) {
	    // Yes when the tdf slot is empty or the buffer already shows the volume label in upper
	    // case; otherwise No.
	    if (mpStrings[Index_tdf].equals(""))
		SendStream(yesSTR);
	    else if (CheckState(mpStrings[Index_volName].toUpperCase()))
		SendStream(yesSTR);
	    else
		SendStream(noSTR);
	}

	else if(CheckState("Do you want to initialize with ODS-2 or ODS-5?")) {
	    // ODS-5 only when both bits are set: 4|8 = 12 gives 5, either bit alone gives 2. The hard
	    // links answer below follows the same rule.
	    if(
	       (
		(InstallUpgradeFlag & BIT3_DISK_STRUCTURE)!=0
		&&
		(InstallUpgradeFlag & BIT4_DISK_STRUCTURE)!=0
		)
	       )
		SendStream(FiveSTR);
	    else
		SendStream(TwoSTR);		
	}

	else if(
		CheckState("Do you want to convert the target system disk to ODS-5")
		) {
	    SendStream(noSTR);
	}

	else if(
		CheckState("Do you want to enable hard links? (Yes/No/?)")
		) {
	    if(
	       (
		(InstallUpgradeFlag & BIT3_DISK_STRUCTURE)!=0
		&&
		(InstallUpgradeFlag & BIT4_DISK_STRUCTURE)!=0
		)
	       )
		SendStream(yesSTR);
	    else
		SendStream(noSTR);
	}

	else if (
	    CheckState("Is this OK?")
	    || CheckState("Is this correct?")
	    || CheckState("Do you want to continue?")
	    ) {
	    SendStream(yesSTR);
	}

	else if (CheckState("Do you want to create or validate boot options?")) {
	    if ((InstallUpgradeFlag & CREATE_VALIDATE_BOOT_OPTIONS)!=0)
		SendStream(yesSTR); 
	    else
		SendStream(noSTR);
	}

	else if (
		CheckState("OpenVMS I64 was NOT found")
		||
		CheckState("OpenVMS I64 was not found")
	    ) {
	    // The four failures below end the task the same way: Ctrl-B, a reason, and flags that skip
	    // reset and boot order work so the MP MAIN MENU branch of MPInstallUpgradeOpenVMS logs
	    // out.
	    PreviousMenu();
	    mpStrings[Index_errReason] = "OpenVMS installation not found.";
	    mpFlags[TASK_COMPLETE] = true;    
	    mpFlags[RESET_COMPLETE] = true;
	    mpFlags[VMS_INSTALL_BEGIN] = false;
	    mpFlags[UPDATEBOOTORDER_DONE]=true;
	}
	else if (
		CheckState("OpenVMS operating system is already installed")
	    ) {
	    PreviousMenu();
	    mpStrings[Index_errReason] = "Nothing to upgrade.";
	    mpFlags[TASK_COMPLETE] = true;    
	    mpFlags[RESET_COMPLETE] = true;
	    mpFlags[VMS_INSTALL_BEGIN] = false;
	    mpFlags[UPDATEBOOTORDER_DONE]=true;
	}
	else if (
		CheckState("Mount verification in progress")
	    ) {
	    PreviousMenu();
	    mpStrings[Index_errReason] = "Mount verification in progress. Please start over.";
	    mpFlags[TASK_COMPLETE] = true;    
	    mpFlags[RESET_COMPLETE] = true;
	    mpFlags[VMS_INSTALL_BEGIN] = false;
	    mpFlags[UPDATEBOOTORDER_DONE]=true;
	}
	else if (
		CheckState("Installation has been aborted")
	    ) {
	    PreviousMenu();
	    mpStrings[Index_errReason] = "Disk was not dismounted properly.";
	    mpFlags[TASK_COMPLETE] = true;    
	    mpFlags[RESET_COMPLETE] = true;
	    mpFlags[VMS_INSTALL_BEGIN] = false;
	    mpFlags[UPDATEBOOTORDER_DONE] = true;
	}	
	else if (CheckState("Enter the value for VMS_FLAGS")) {
	    SendStream(VMSFlagsSTR);
	}

	else if (CheckState("Password for SYSTEM account:")) {
	    // SendSecretStream keeps the SYSTEM password out of the log.
	    SendSecretStream(mpStrings[Index_sysPwd]);
	}
	else if (CheckState("Re-enter SYSTEM password for verification:")) {
	    SendSecretStream(mpStrings[Index_sysPwd]);
	}
	else if (CheckState("Will this system be a member of an OpenVMS Cluster?")) {
	    if (!mpStrings[Index_tdf].equals(""))
		SendStream(noSTR);
	    else
		SendStream(yesSTR);
	}
	else if (CheckState("Enter SCSNODE:")) {
	    SendStream(mpStrings[Index_scsName]);
	}
	else if (CheckState("Do you plan to use DECnet?")) {
	    if (
		(InstallUpgradeFlag & DECNET_IV)==0
		&& 
		(InstallUpgradeFlag & DECNET_V)==0
		)
		SendStream(noSTR);
	    else
		SendStream(yesSTR);
	}
	else if (CheckState("Enter SCSSYSTEMID:")) {
	    SendStream(mpStrings[Index_scsSysId]);
	}
	else if (CheckState("Enter DECnet") && CheckState("Address:")) {
	    SendStream(mpStrings[Index_decnetAddr]);
	}
	else if (CheckState("desired time zone:") && !mpFlags[SUB_TIMEZONE]) {
	    // Index_timezone holds comma-separated answers to successive time zone prompts and must
	    // contain a comma. Example A,B,C: the first prompt sends A and keeps B,C; the second sends
	    // B and, with no comma left in C, sets SUB_TIMEZONE; the third sends the part after the
	    // first comma, C.
	    String tz = mpStrings[Index_timezone].substring(0,mpStrings[Index_timezone].indexOf(","));
	    SendStream(tz);

	    String myTz = mpStrings[Index_timezone].substring(mpStrings[Index_timezone].indexOf(",")+1);
	    if (myTz.indexOf(",") == -1)
		mpFlags[SUB_TIMEZONE] = true;
	    else
		mpStrings[Index_timezone] = myTz;
	}

	else if (CheckState("desired time zone:") && mpFlags[SUB_TIMEZONE]) {
	    String tz = mpStrings[Index_timezone].substring(mpStrings[Index_timezone].indexOf(",")+1);
	    SendStream(tz);
	}
	else if (CheckState("Is this time zone currently on daylight saving time?")) {
	    if ((InstallUpgradeFlag & DST_IN_EFFECT)!=0)	    
		SendStream(yesSTR); 
	    else
		SendStream(noSTR);
	}
	else if (CheckState("Enter the Time Differential Factor")) {
	    SendStream(mpStrings[Index_tdf]);
	}
	else if (CheckState("Do you want to register any Product Authorization Keys?")) {
	    SendStream(noSTR);
	}
	else if (CheckState("install DECwindows Motif")) {
	    if ((InstallUpgradeFlag & INSTALL_MOTIF)!=0)
		SendStream(yesSTR); 
	    else
		SendStream(noSTR);
	}
	else if (CheckState("install DECnet-Plus")) {
	    // With a tdf value the DECNET_V bit decides; without one, the DECNETPLUS flag noted
	    // earlier from the installer's listing decides.
	    if (!mpStrings[Index_tdf].equals("")) {
		if ((InstallUpgradeFlag & DECNET_V)!=0)
		    SendStream(yesSTR); 
		else
		    SendStream(noSTR);
	    }
	    else {
		if (mpFlags[DECNETPLUS])
		    SendStream(yesSTR); 
		else
		    SendStream(noSTR);
	    }
	}
	else if (CheckState("install DECnet Phase IV")) {
	    if ((InstallUpgradeFlag & DECNET_IV)!=0)
		SendStream(yesSTR); 
	    else
		SendStream(noSTR);
	}
	else if (CheckState("install HP TCP/IP Services")) {
	    if ((InstallUpgradeFlag & INSTALL_TCPIP)!=0)
		SendStream(yesSTR); 
	    else
		SendStream(noSTR);
	}
	else if (CheckState("install WBEM Services")) {
	    if ((InstallUpgradeFlag & INSTALL_WBEM)!=0)
		SendStream(yesSTR); 
	    else
		SendStream(noSTR);
	}
	else if (CheckState("Do you always want detailed descriptions?")) {
	    // Marks kit validation and notes whether the installer's listing reports that product as
	    // installed, for the later question about it.
	    updateProgress(AT_VALIDATEKIT);
	    if (CheckState("DECnet-Plus for OpenVMS I64 is installed on your system")) {
		mpFlags [DECNETPLUS] = true;
	    }
	    SendStream(noSTR);
	}
	else if (CheckState("Do you want the defaults for all options?")
		 && !CheckState("If you want to change your selections")
		 ) {
	    SendStream(yesSTR);
	}
	else if (
		 CheckState("Do you want to review the options?")
		 ) {
 	    SendStream(noSTR);
	}
	else if (CheckState("Portion done: 0%")) {
	    // Each installer percentage line moves progress to its marker; because the buffer is
	    // cleared after each reply, usually only the newest percentage is present, and if several
	    // were, this order would pick the lowest.
	    updateProgress(AT_PERCENT_0);
	}
	else if (CheckState("...10%")) {
	    updateProgress(AT_PERCENT_10);
	}
	else if (CheckState("...20%")) {
	    updateProgress(AT_PERCENT_20);
	}
	else if (CheckState("...30%")) {
	    updateProgress(AT_PERCENT_30);	
	}
	else if (CheckState("...40%")) {
	    updateProgress(AT_PERCENT_40);
	}
	else if (CheckState("...50%")) {
	    updateProgress(AT_PERCENT_50);	    
	}
	else if (CheckState("...60%")) {
	    updateProgress(AT_PERCENT_60);
	}
	else if (CheckState("...70%")) {
	    updateProgress(AT_PERCENT_70);
	}
	else if (CheckState("...80%")) {
	    updateProgress(AT_PERCENT_80);
	}
	else if (CheckState("...90%")) {
	    updateProgress(AT_PERCENT_90);
	} 
	else if (
		 CheckState("Portion done: 100%")
		 ||
		 CheckState("...100%")
		 ) {
	    updateProgress(AT_PERCENT_100);
	    // PORTIONDONE_100 switches later menu and Return prompts to their after-install branches.
	    mpFlags[PORTIONDONE_100] = true;
	    if (CheckState("Press Return to continue...")) {
		// The boot entry number is read from this screen before the buffer is cleared after this
		// reply.
		PrepareBootUpdate();
	    }
	    SendStream(EmptySTR);
	}
	else
	    if (
		(
		CheckState("Press RETURN to continue:")
		||
		CheckState("Press Return to continue...")
		)
		&&
		mpFlags[PORTIONDONE_100] 
		) {
		if (CheckState("Press Return to continue...")) {		
		    PrepareBootUpdate();
		}
		SendStream(EmptySTR);
	    }
	else
	    if (
		(
		CheckState("Press RETURN to continue:")
		||
		CheckState("Press Return to continue...")
		)
		) {
		SendStream(EmptySTR);
	    }
	else
	    // leave the installation menu once the install is done
	if (
	    CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)")
	    && mpFlags[PORTIONDONE_100]
	    ) {
	    // 9 leaves the installer menu once the install is finished.
	    SendStream(NineSTR);
	}
	else
	    if(
	       CheckState("****   Hit any key to cold reboot   ****")
	       && mpFlags[PORTIONDONE_100]	    
	       ) {
		SendStream(EmptySTR);
		// Sends control back to console preparation in PerformWork: with STATE_CO and
		// CONSOLE_READY false, TryMPConsole runs on each call until the shell is ready again, and
		// UpdateBootOrder then runs at Shell>.
		VMSClientState = STATE_CO;		
		mpFlags[CONSOLE_READY] = false;
		mpFlags[VMS_INSTALL_BEGIN] = false;
		shellPrepareCnt = 0;		
	    }

	//-------------- PARSE BUFFER END -----------------
 
    }

    /* __________ Record the boot entry created for OpenVMS _____________*/
    private void PrepareBootUpdate() {
	
	// Records the boot entry the installer added, in hex for bcfg: the first word of the first
	// line holding OpenVMS on is read as decimal, so 12 becomes c and a non-numeric word becomes
	// 0. When the installer says the option is called OpenVMS, the location is left empty and
	// nothing is moved.
	if (!CheckState("The Boot Option is called OpenVMS")) {
	    
	    // determine the OpenVMS EFI entry number to update the bootlist with
	    String line;
	    String textBlock = TouchClientBuffer(false,"");
	    StringTokenizer paragraph = new StringTokenizer(textBlock,"\n");
	    while (  paragraph.hasMoreTokens() && !mpFlags[BOOTENTRYPARSE_COMPLETE] ) {
		line=(String) paragraph.nextElement();
	    	if (line.indexOf("OpenVMS on") != -1) {
		    StringTokenizer st = new StringTokenizer(line);
		    mpStrings[Index_addedBootEntryLocation] = (String) st.nextElement();
		    LogText("Current boot entry location ( in decimal digit ) is <"+mpStrings[Index_addedBootEntryLocation]+">");
		    int index=0;
		    try {
			index = Integer.parseInt(mpStrings[Index_addedBootEntryLocation]);
		    }
		    catch (NumberFormatException e) {}
		    mpStrings[Index_addedBootEntryLocation] = Integer.toHexString(index);		    
		    mpFlags[BOOTENTRYPARSE_COMPLETE] = true;
		}
	    }
	}
	else  {
	    mpStrings[Index_addedBootEntryLocation] = "";
	}
    }

    /**
     * At the EFI shell after installation, one step per call: dump the boot order to the log, move
     * the recorded entry to position 1, dump again, then Ctrl-B. Clearing the reset flags sends
     * MPInstallUpgradeOpenVMS through TryMPReset once more, which issues another reset before the
     * final logout branch can match.
     */
    private void UpdateBootOrder() {
	// Step 0: Only touch the boot order if boot options were to be created or validated.

	if ((InstallUpgradeFlag & CREATE_VALIDATE_BOOT_OPTIONS)!=0) {

	    // Step 1: Get logging in the log file. aka before update	
	    if (!mpFlags[BCFGBOOTDUMP]) {
		SendStream(BootOrderShowSTR);
		mpFlags[BCFGBOOTDUMP]= true;
	    }
	    // Step 2: Move the OpenVMS boot entry to the top of the bootlist
	    else if (
		     mpFlags[BCFGBOOTDUMP]
		     && !mpFlags[BOOTLISTPARSE_COMPLETE]
		     ) { 
		// An empty location or one already at 1 needs no move; location c, for example, gives bcfg
		// boot mv c 1.
		if (!mpStrings[Index_addedBootEntryLocation].equals("") && !mpStrings[Index_addedBootEntryLocation].equals("1")) {
		    // Step 2a: update bootlist
		    LogText("Try: bcfg boot mv "+mpStrings[Index_addedBootEntryLocation]+" 1");
		    String bcfgCmd = "bcfg boot mv "+mpStrings[Index_addedBootEntryLocation]+" 1";
		    SendStream(bcfgCmd);
		}
		else {
		    // no entry found or already first; the bootorder needs no update. 
		    SendStream(EmptySTR);
 		}
		mpFlags[BOOTLISTPARSE_COMPLETE]= true; /* sequencing */
	    }
	    // Step 3: Get logging in the log file. aka after update
	    else if (
		     mpFlags[BOOTLISTPARSE_COMPLETE]
		     && !mpFlags[BCFGBOOTDUMP2]
		     ) {
		SendStream(BootOrderShowSTR);
		mpFlags[BCFGBOOTDUMP2]= true; /* sequencing */
	    }
	    // Step 4: Return to parent menu
	    else if (
		     mpFlags[BCFGBOOTDUMP2]
		     ) {
		PreviousMenu();
		mpFlags[UPDATEBOOTORDER_DONE] = true;
		mpFlags[RESET_COMPLETE] = false;
		mpFlags[RESET_ISSUED] = false; 
		mpFlags[TASK_COMPLETE] = true;
	    }
	}
	else {
	    PreviousMenu();
	    mpFlags[UPDATEBOOTORDER_DONE] = true;
	    mpFlags[RESET_COMPLETE] = false;
	    mpFlags[RESET_ISSUED] = false; 
	    mpFlags[TASK_COMPLETE] = true;
	}
	
    }

    /**
     * Works through the menus to the $$$ prompt and mounts the target disk. A disk without a home
     * block is initialized with the volume label, and MOUNT_DISK_ISSUED is cleared so the mount is
     * sent again at the next $$$ prompt; each listed failure ends the task with Ctrl-B and a
     * reason.
     */
    private void MountDisk() {
	if (CheckState("Enter a function ID value:")) { 
	    SendStream(ThreeSTR);
	}
	else
	    if (CheckState("Enter an Option ID value:")) {
		SendStream(TwoSTR); /* Specify the Information Service */
	    }
	    else if (
		     CheckState("Enter a Known Service Name:")
		     && enter_servicename_attempt_cnt < MAX_ATTEMPT) {
		// Service name answers are capped at MAX_ATTEMPT (8); the ninth prompt gives up with Info
		// service not found.
		try {
		    Thread.sleep(1000); // give the prompt a second before answering
		} catch (InterruptedException e) {}
		SendStream(mpStrings[Index_serviceName]);
	    	enter_servicename_attempt_cnt++;	
	    }
	    else if (
		     CheckState("Enter a Known Service Name:")
		     && enter_servicename_attempt_cnt >= MAX_ATTEMPT) {
		PreviousMenu();
		mpFlags[MOUNT_DISK_COMPLETE] = true;
		mpFlags[TASK_COMPLETE] = true;	    
		mpStrings[Index_errReason] = "Info service not found.";
		mpFlags[STATUS_MP] = false;
	    }	    	    
	    else if (
		    CheckState("Exception Frame Display:")
		) {
		PreviousMenu();
		mpFlags[MOUNT_DISK_COMPLETE] = true;
		mpFlags[TASK_COMPLETE] = true;	    
		mpStrings[Index_errReason] = "Invalid Service.";
		mpFlags[STATUS_MP] = false;
	    }
	    else if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)")) { 
		SendStream(EightSTR);
	    }	    
	    else if (CheckState("$$$") && !mpFlags[MOUNT_DISK_ISSUED]) {
		SendStream(MountDiskSTR+mpStrings[Index_diskName]);
		mpFlags[MOUNT_DISK_ISSUED] = true;
	    }
	    else if (CheckState("%MOUNT-F-NOSUCHDEV")) {
		PreviousMenu();
		mpFlags[MOUNT_DISK_COMPLETE] = true;
		mpFlags[TASK_COMPLETE] = true;
		mpStrings[Index_errReason] = mpStrings[Index_diskName]+ "- No such device available.";
		mpFlags[STATUS_MP] = false;
	    }	
	    else if (
		     CheckState("%MOUNT-F-NOHOMEBLK, Files-11 home block not found")
		     ) { 
	    	// unmounted and uninitialized. Initialize it:
		SendStream(InitDiskSTR+mpStrings[Index_diskName]+" "+mpStrings[Index_volName]);
		mpFlags[MOUNT_DISK_ISSUED] = false;
	    }
	    else if (
		     CheckState("%MOUNT-I-MOUNTED")
		     ) { 
		SendStream(VMSLogoutSTR);
		mpFlags[MOUNT_DISK_COMPLETE] = true;
	    }
    }

    /**
     * Boots from virtual media: the first Shell> prompt runs map -Fs, and the next parses its
     * listing. Exactly one line mentioning CDROM is accepted; in its tokens containing fs, the
     * pieces between f and s characters that parse as hex build the command, so a token fs2 gives
     * fs2:\EFI\BOOT\BOOTIA64. No CDROM line, or more than one, fails the task.
     */
    private void vMediaBoot() {
	if (!mpFlags[DEV_MAP_STARTED] && CheckState("Shell>")) {	    
	    SendStream(EFIMapSTR);
	    mpFlags[DEV_MAP_STARTED]= true;	    
	}
	else if (
		 mpFlags[DEV_MAP_STARTED] 
		 && CheckState("Shell>")
		 ) {
	    boolean search_complete = false;
	    int ISOcnt = 0;
	    String line;
	    String myToken;
	    String cdDevId;
	    String devList = TouchClientBuffer(false,"");
	    StringTokenizer st = new StringTokenizer(devList,"\n");
	    while (st.hasMoreTokens() && !search_complete) {
		// unique line
		line=(String) st.nextElement(); 
	    	if (line.indexOf("CDROM") != -1) {
		    if( ++ISOcnt > 1 ) {
			// misconfigured system
			search_complete = true;	
		    }
		    StringTokenizer st1 = new StringTokenizer(line);
			while (st1.hasMoreElements() && !search_complete) {
			    myToken=(String) st1.nextElement();
			    if (myToken.indexOf("fs") != -1) {
				StringTokenizer st2 = new StringTokenizer(myToken,"fs");
				while (st2.hasMoreElements() && !search_complete) {
				    cdDevId = (String) st2.nextElement();
				    try {
					Integer.parseInt(cdDevId,16); // hex value should parse
					mpStrings[Index_vMediaBootCmd] = 
					    "fs"+cdDevId+":\\EFI\\BOOT\\BOOTIA64";
				    }
				    catch (NumberFormatException e) {}
				} //end while
			    }
			}
		}
	    }
	    // The failure flags mark boot and mount as done so that, after Ctrl-B,
	    // MPInstallUpgradeOpenVMS reaches its logout branch.
	    if( ISOcnt > 1 ) {
		mpStrings[Index_errReason] = "Multiple ISO images found.";
		mpFlags[VMEDIABOOT_STARTED] = true;				
		mpFlags[MEDIA_BOOT_COMPLETE] = true;
		mpFlags[MOUNT_DISK_COMPLETE] = true;
		mpFlags[TASK_COMPLETE] = true;
		PreviousMenu();
	    }
	    else if (mpStrings[Index_vMediaBootCmd].equals("")) {
		mpStrings[Index_errReason] = "vMedia NOT found.";
		mpFlags[VMEDIABOOT_STARTED] = true;				
		mpFlags[MEDIA_BOOT_COMPLETE] = true;	
		mpFlags[MOUNT_DISK_COMPLETE] = true;	    
		mpFlags[TASK_COMPLETE] = true;
		PreviousMenu();
	    }
	    else {		
		SendStream(mpStrings[Index_vMediaBootCmd]);
		mpFlags[VMEDIABOOT_STARTED] = true;		
	    }

	}
    }

    /**
     * Sends dbprofile naming the boot server, server IP and loader path; with LANBOOT_USE_DHCP set
     * it asks for DHCP, otherwise it passes gateway, mask and client IP. The loader slot is joined
     * directly to VMS_LOADER.EFI, so it must end with its own separator.
     */
    private void CreateDBProfile() {
	String myProfileStr;
	if ((InstallUpgradeFlag & LANBOOT_USE_DHCP)!=0)	    
	    myProfileStr = "dbprofile -dn " 
		+ mpStrings[Index_BootPServer] 
		+ " -sip " + mpStrings[Index_sip] 
		+ " -dhcp"
		+ " -b " + mpStrings[Index_loaderLoc] 
		+ "VMS_LOADER.EFI"
		+ " -od \"-fl 0,0\"";
	else
	    myProfileStr = "dbprofile -dn " 
		+ mpStrings[Index_BootPServer] 
		+ " -sip " + mpStrings[Index_sip] 
		+ " -gip " + mpStrings[Index_gip] 
		+ " -m "+mpStrings[Index_mask] 
		+ " -cip " + mpStrings[Index_cip] 
		+ " -b " + mpStrings[Index_loaderLoc] 
		+ "VMS_LOADER.EFI"
		+ " -od \"-fl 0,0\"";	
	SendStream(myProfileStr);
	mpFlags[DBPROFILE_COMPLETE] = true;
    }

    /**
     * Each call counts one attempt toward MAX_LANBOOT_ATTEMPT.
     */
    private synchronized void LanBoot() {
	SendStream("lanboot -dn "+mpStrings[Index_BootPServer]);
	mpFlags[LANBOOT_STARTED] = true;
	lanboot_attempt_cnt++;
    }

    /**
     * Chooses the boot path: virtual media through vMediaBoot, or for LAN boot a dbprofile first
     * and lanboot on the next call. Boot errors retry lanboot until five attempts and then fail;
     * reaching the function ID or installer choice menu means the boot worked, and MountDisk takes
     * over.
     */
    private void MediaBoot() {
	//-------------- PARSE BUFFER START -----------------
	if (mpFlags[VMEDIA_OPERATION] && !mpFlags[VMEDIABOOT_STARTED]) {
	    vMediaBoot();
	}
	else if (
		 !mpFlags[VMEDIA_OPERATION] 
		 && !mpFlags[LANBOOT_STARTED] 
		 && !mpFlags[DBPROFILE_COMPLETE]
		 ) {
	    CreateDBProfile();
	}
	else if (
		!mpFlags[VMEDIA_OPERATION] 
		&& !mpFlags[LANBOOT_STARTED] 
		&& mpFlags[DBPROFILE_COMPLETE]
		 ) {
	    LanBoot();
	}
	else if (
 		 (
		  CheckState("PXE-E")
		  || CheckState("Exit status code:")
		  || CheckState("Unable to load primary bootstrap image IPB.EXE")
		  )
		 && lanboot_attempt_cnt < MAX_LANBOOT_ATTEMPT 
		 && !mpFlags[VMEDIA_OPERATION]
		 ) { 
	    // The bootstrap load message triggers a retry below the limit, but the give-up branch
	    // below does not test for it.
	    LanBoot();
	}
	else if (
		 (
		  CheckState("PXE-E") 
		  || CheckState("Exit status code:")
		  )  
		 && lanboot_attempt_cnt >= MAX_LANBOOT_ATTEMPT 
		 && !mpFlags[VMEDIA_OPERATION]
		 ) { 
	    PreviousMenu();
	    mpStrings[Index_errReason] = "Lanboot error.";
	    mpFlags[CONSOLE_CLEARED] = true;
	    mpFlags[MEDIA_BOOT_COMPLETE] = true;
	    mpFlags[MOUNT_DISK_COMPLETE] = true;
	    mpFlags[TASK_COMPLETE] = true;
	}
	else if (CheckState("Enter a function ID value:")) {
	    // MEDIA_BOOT_COMPLETE is set as the answer goes out, so the next call goes to MountDisk,
	    // which answers these same menus.
	    mpFlags[MEDIA_BOOT_COMPLETE] = true;
	    SendStream(ThreeSTR);
	}
	else if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)")) {
	    mpFlags[MEDIA_BOOT_COMPLETE] = true;
	    SendStream(EightSTR);
	}
    }

    /**
     * Task INSTALL_UPGRADE_OPENVMS, one reply per call. Stages follow as flags allow: login, reset
     * through TryMPReset, clearing the console log, entering the EFI shell, media boot, disk
     * mount, installer dialogue, boot order update and logout. In this one else-if chain, an
     * earlier stage whose condition still holds wins over later ones.
     */
    private void MPInstallUpgradeOpenVMS() {
	if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
	    // exit: too many logins
	    mpStrings[Index_errReason] = "Cannot connect To MP.";
	    mpFlags[TASK_COMPLETE] = true;    
	    ResetAllFlags();
	}
	else if (CheckState("MP login") && VMSClientState == MP_BEGIN) {
	    // Progress starts at the login marker.
	    updateProgress(AT_MPLOGIN);
	    TryMPLogin();
	}
	else if (CheckState("MP login") && VMSClientState == STATE_MP) {
	    // failed
	    mpStrings[Index_errReason] = "Invalid MP uname/pword";
	    mpFlags[TASK_COMPLETE] = true;	
	    ResetAllFlags();
	    closeConnection();
	}  
	else if (
		 !mpFlags[RESET_COMPLETE]
		 ) { 
	    TryMPReset();		
	}
	else if (
		 CheckState("The Console Log is empty.")
		 && !mpFlags[CONSOLE_CLEARED]
		 ) {  	    
	    mpFlags[CONSOLE_CLEARED]= true;	    
	    TryMPConsole();
	}
	else if (
		 CheckState("MP MAIN MENU:")
		 && !mpFlags[CONSOLE_CLEARED]
		 ) {  	    
	    TryConsoleLog();
	}
	else if (
		 CheckState("MP:CL")
		 && !mpFlags[CONSOLE_CLEARED]
		 ) {
	    SendStreamWOCRLF(ConsoleClearSTR); // Enter special char mode to flush the console log		    
	    mpFlags[CONSOLE_CLEARED] = true;
	}
	else if (CheckState("Are you sure you want to clear the console log?")) {
 	    SendStreamWOCRLF(ySTR); 
	}
	else if (CheckState("MP MAIN MENU:") && mpFlags[CONSOLE_CLEARED] && !mpFlags[TASK_COMPLETE] || VMSClientState == STATE_CO && !mpFlags[CONSOLE_READY]) {
	    TryMPConsole();
	}
	else if (
		 CheckState("[Read only - use Ctrl-Ecf for console write access.]") 
		 ) {
	    SendCtrlECF();
	}
	else if (
		 CheckState("bumped user")
		 ) {
	    SendStream(EmptySTR);
	}
	else if (
		 mpFlags[CONSOLE_READY] && !mpFlags[MEDIA_BOOT_COMPLETE]
		 ) {	
	    // The marker is passed on every call in this stage; repeating it with an unchanged maximum
	    // leaves progress alone.
	    updateProgress(AT_MEDIABOOT);
	    MediaBoot();
	}

	else if (
		 mpFlags[MEDIA_BOOT_COMPLETE] && !mpFlags[MOUNT_DISK_COMPLETE]
		 ) {
	    updateProgress(AT_MOUNTDISK); 
	    MountDisk();
	}

	else if (
		 CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)") 
		 || mpFlags[VMS_INSTALL_BEGIN] 
		 ) {
	    // VMS_INSTALL_BEGIN keeps calls going to the installer handler even when the menu text is
	    // missing from the buffer, until a failure or the cold reboot prompt clears it.
	    HandleInstallUpgradeOpenVMS();
	}
	else if (
		CheckState("Shell>") 
		 && !mpFlags[UPDATEBOOTORDER_DONE]
		) {
	    // Reached after the cold reboot, once the console is ready at the shell again.
	    UpdateBootOrder();
	}
	else if (
		 CheckState("MP MAIN MENU:")
		 && mpFlags[RESET_COMPLETE]
		 && mpFlags[TASK_COMPLETE]
		 ) {
	    MPLogOut();
	}

	//-------------- PARSE BUFFER END -----------------	
    }

} // end OpenVMSMPClient
