/*
 * Runs a multi-page provisioning wizard. Each GET or POST reads the title of the submitting page
 * from the session and copies that page's data into a provisioning bean kept in the session. For
 * the first pages the data comes from session attributes, and for later pages it comes from
 * indexed form parameters. It then looks up the next JSP in a two-column navigation table and
 * redirects the browser there. The shared MyBackingBean field carries the bean from
 * storeDataInProvisioningBean to getNextPageTitle, so the two must run in that order under the
 * servlet's lock. On any failure the request returns without a redirect or a response body.
 */
package galtevo;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One servlet instance serves every request, so its instance fields are shared by all concurrent
 * users.
 */
public class PageHandlerServlet extends HttpServlet implements Servlet 
{
	static final long serialVersionUID = 1L;
	/**
	 * The first-page scan below checks only rows 0 to 11 of the table, so this must stay equal to
	 * the number of entry-page rows at its start. Rows 12 and 13 are reached only through the
	 * later branches.
	 */
	private final int firstPageLastIndex = 12;  // number of entries at the start of the page navigation array for the pages that are displayed first

	//[][] index 0: current JSP title index 1: next JSP title to jump to 
	private final String[][] pageNavTable = {     
			{"MyStartInstall", "OpenVMSInstallUpgrade"},
			{"MyStartUpgrade", "OpenVMSInstallUpgrade"}, 
			{"GalteVoInstall", "OpenVMSInstallUpgrade"},
			{"GalteVoUpgrade", "OpenVMSInstallUpgrade"}, 
			{"MyStartInstallvMedia", "OpenVMSInstallUpgrade"},
			{"MyStartUpgradevMedia", "OpenVMSInstallUpgrade"}, 
			{"OpenVMSvMediaBladeInstall", "OpenVMSInstallUpgrade"},
			{"OpenVMSvMediaBladeUpgrade", "OpenVMSInstallUpgrade"}, 
			{"OpenVMSInstallLicense", "OpenVMSLicenseLogin"},
			{"MyStartInstallLicense", "OpenVMSLicenseLogin"}, 
			{"OpenVMSConfigureTcpip", "OpenVMSTcpipLogin"},
			{"MyStartConfigureTcpip", "OpenVMSTcpipLogin"}, 
	
			{"OpenVMSInstallUpgrade", "OpenVMSInstallUpgradeProgress"},  
			{"OpenVMSLicenseLogin", "LicenseInstallProgress"},
	} ;                                                                   
	
	/**
	 * Holds a value only while handlePage is inside its synchronized block. It is set from the
	 * session here, read by getNextPageTitle and cleared in handlePage's finally.
	 */
	private OpenVMSProvisioningBean MyBackingBean  = null;
	
	/**
	 * @param request
	 * @return false on any failure true on success
	 */
	private boolean storeDataInProvisioningBean(HttpServletRequest request) {
		// Chooses one of three branches by the submitting page's title: an entry page, the
		// install/upgrade page, or a login page. Any other title, or any missing attribute or
		// parameter, returns false. Fields already copied before a failure stay in the bean, but
		// the current page is then not updated.
		boolean firstPage = false ;
		String mpName = null ;
		String tmpStr1 = null  ;
		String callerJSPTitle = null ;
		String myMPTask = null ;
		StringBuffer unameBuf = null ;
		StringBuffer pwordBuf = null ;
		StringBuffer timeoutBuf = null ;
		StringBuffer diskBuf = null ;
		StringBuffer serviceNameBuf = null ;
		StringBuffer loaderLocationBuf = null ;
		StringBuffer volNameBuf = null ;
		StringBuffer scsNodeNameBuf = null ;
		StringBuffer sysPwdBuf = null ;
		StringBuffer mpNameBuf = null ;
		StringBuffer mpIPBuf = null ;
		StringBuffer unameConsoleBuf = null ;
		StringBuffer pwordConsoleBuf = null ;
		StringBuffer infoserverIPBuf = null ;
		StringBuffer infoServerNameBuf = null ;
		StringBuffer gatewayIPBuf = null ;
		StringBuffer subnetMaskBuf = null ;
		StringBuffer clientIPBuf = null ;
		StringBuffer scsSystemIdBuf = null ;
		StringBuffer decnetAddrBuf = null ;
		StringBuffer timezoneBuf = null ;
		StringBuffer tdfBuf = null ;
		StringBuffer flagBuf = null ;
		StringBuffer pakBuf = null ;
		
		// getSession() with no argument creates a session when none exists. A fresh session has no
		// CurrentPage attribute, so it fails the check below.
		HttpSession hs = request.getSession() ;

		if (null == hs) {
			return false ;
		}
		
		// May be null; only the entry-page branch creates a bean, and later pages use the one
		// stored then under this key.
		MyBackingBean = (OpenVMSProvisioningBean)hs.getAttribute("com.hp.GalteVo.OpenVMSBackingBean") ;
		
		// The submitting page's title is read from the session, not from the request parameters.
		callerJSPTitle = (String)hs.getAttribute("com.hp.GalteVo.CurrentPage") ;
		
		if (null == callerJSPTitle) {
			return false ;
		}
		
		// Example: "MyStartConfigureTcpip" matches at row 11 and sets firstPage, while
		// "OpenVMSInstallUpgrade" sits at row 12 and is not scanned.
		for (int i = 0; i < firstPageLastIndex; i++) {
			if (callerJSPTitle.equals(pageNavTable[i][0])) {
				firstPage = true ;
				break ;
			}
		}

		if (firstPage) {
			// this is one of the first pages (which include the install and upgrade operations); the data
			// it needs was stashed in the session before this servlet was called

			if (null == MyBackingBean) {
				MyBackingBean = new OpenVMSProvisioningBean() ;
				// A new bean starts at blurb index 0. An existing bean is reused as is, with only
				// the fields below overwritten.
				MyBackingBean.setMyBlurbIndex(0) ;

				// Stored so that the next request, from a later page, finds the same bean.
				hs.setAttribute("com.hp.GalteVo.OpenVMSBackingBean", MyBackingBean) ;
			}
			
			tmpStr1 = (String)hs.getAttribute("com.hp.GalteVo.MPCount") ;
			
			if (null == tmpStr1) {
				return false ;
			}
			
			// A non-numeric count throws NumberFormatException, which is not caught here;
			// handlePage's finally still clears the field. A count of zero makes every per-MP loop
			// skip.
			int myCount = Integer.parseInt(tmpStr1) ;
			
			// Every later page loops over this stored count, so it fixes how many indexed fields
			// those pages must post.
			MyBackingBean.setMPCount(myCount) ;
			
			tmpStr1 = (String)hs.getAttribute("com.hp.GalteVo.Media") ;
			
			if (null == tmpStr1) {
				return false ;
			}
			
			// The match is exact and case-sensitive, and any other value means not vMedia. That
			// flag later decides whether the infoserver and network fields are read.
			if (tmpStr1.equals("vMedia")) {
				MyBackingBean.setVMediaOperation(true) ;
			} else {
				MyBackingBean.setVMediaOperation(false) ;
			}

			myMPTask = (String)hs.getAttribute("com.hp.GalteVo.MPTask") ; 

			if (null == myMPTask) {
				return false ;
			}
			
			// A task matching none of the three strings leaves the bean's task unchanged, but the
			// MP names and IPs below are still copied.
			if (myMPTask.equals("INSTALL_UPGRADE_OPENVMS")) {

				MyBackingBean.setMPTask("INSTALL_UPGRADE_OPENVMS") ;
				
				// store whether this is an install or an upgrade operation
				tmpStr1 = (String)hs.getAttribute("com.hp.GalteVo.Operation") ;
				
				if (null == tmpStr1) {
					return false ;
				}
				
				// Later compared with "INSTALL_OPENVMS" to decide whether the install-only fields
				// are read.
				MyBackingBean.setOpenVMSOperation(tmpStr1) ;
			} else if (myMPTask.equals("INSTALL_LICENSE")) {
				// store the MP task to install license with backing bean
				
				MyBackingBean.setMPTask(myMPTask) ;
				// clear out any buffers allocated for strings that correspond to license packs
				
				for (int i = 0; i < myCount; i++) {
					// Empties the PAK buffers for indexes 0 to myCount-1, so the licence page
					// fills them from a clean start.
					MyBackingBean.clearPakBuf(i) ;
				}
			} else if (myMPTask.equals("CONFIGURE_TCPIP")) {
				OpenVMSTcpipConfig tcpipConfig = new OpenVMSTcpipConfig () ;
				// Prints the TCP/IP restore command to standard output; only the task string is
				// kept in the bean.
				System.out.println(tcpipConfig.getRestoreTcpConfCommand().toString());
				
				MyBackingBean.setMPTask(myMPTask) ;			
			}

			// Session keys are this prefix plus the MP index, e.g. "com.hp.GalteVo.MPName0" and
			// "com.hp.GalteVo.MPIP0" for the first MP.
			mpNameBuf = new StringBuffer("com.hp.GalteVo.MPName") ;
			
			mpIPBuf = new StringBuffer("com.hp.GalteVo.MPIP") ;			

			for (int i = 0; i < myCount; i++) {
				tmpStr1 = Integer.toString(i) ;
	
				mpNameBuf.append(tmpStr1) ;
				mpIPBuf.append(tmpStr1) ;

				mpName = (String)hs.getAttribute(mpNameBuf.toString()) ;

				// A missing name or IP for any index aborts, but names and IPs for lower indexes
				// are already in the bean.
				if (null == mpName) {
					return false ;
				}
				
				String mpip = (String)hs.getAttribute(mpIPBuf.toString()) ;
				if (null == mpip) {
					return false ;
				}

				MyBackingBean.setMPName(mpName, i) ;
				MyBackingBean.setMPIP(mpip, i) ;
				// Dropping the index's digits restores the prefix. For example, "MPName12" becomes
				// "MPName" again. The same append-then-trim pattern is used for every form field
				// below.
				mpNameBuf.setLength(mpNameBuf.length() - tmpStr1.length()) ;
				mpIPBuf.setLength(mpIPBuf.length() - tmpStr1.length()) ;
			}
		} else if (callerJSPTitle.equals("OpenVMSInstallUpgrade")) {
			// collect the data the user entered on the install/upgrade page 
			
			boolean vMedia = MyBackingBean.isVMediaOperation() ;
			// Any operation other than "INSTALL_OPENVMS", such as an upgrade, skips the
			// install-only fields.
			boolean isInstall = MyBackingBean.getOpenVMSOperation().equals("INSTALL_OPENVMS") ;
			
			// Form field names are prefix plus MP index, e.g. "mpLogin_0" and "mpLogin_1" for two
			// MPs.
			unameBuf = new StringBuffer("mpLogin_") ;

			pwordBuf = new StringBuffer("mpPwdId_") ;

			timeoutBuf = new StringBuffer("timeout_") ;

			diskBuf = new StringBuffer("dskName_") ;

			// These buffers exist only when needed. Each use below is guarded by the same flag, so
			// none is appended to while null.
			if (!vMedia) {
				serviceNameBuf = new StringBuffer("serviceNameId_") ;

				loaderLocationBuf = new StringBuffer("loaderLocationId_") ;

				infoserverIPBuf = new StringBuffer("infoserverIP_") ;

				infoServerNameBuf = new StringBuffer("infoServerName_") ;

				gatewayIPBuf = new StringBuffer("gatewayIP_") ;

				subnetMaskBuf = new StringBuffer("subnetMask_") ;

				clientIPBuf = new StringBuffer("clientIP_") ;
			}

			if (isInstall) {
				volNameBuf = new StringBuffer("volumeLabel_") ;

				scsNodeNameBuf = new StringBuffer("scsNodeName_") ;

				sysPwdBuf = new StringBuffer("syspwdName_") ;

				scsSystemIdBuf = new StringBuffer("scsSystemId_") ;

				decnetAddrBuf = new StringBuffer("decnetAddr_") ;

				timezoneBuf = new StringBuffer("timezone_") ;

				tdfBuf = new StringBuffer("tdf_") ;
			}

			flagBuf = new StringBuffer("installUpgradeFlag_") ;

			// Set by the entry page, so the form must post one set of fields for each MP counted
			// there.
			int myMPCount = MyBackingBean.getMPCount() ;

			String uname = null ;
			String pword = null ;
			String timeout = null ;
			String disk = null ;
			String serviceName = null ;
			String loaderDir = null ;
			String volName = null ;
			String scsnode = null ;
			String sysPwd = null ;
			String infoserverIP = null ;
			String infoServerName = null ;
			String gatewayIP = null ;
			String subnetMask = null ;
			String clientIP = null ;
			String scsSystemId = null ;
			String decnetAddr = null ;
			String timezone = null ;
			String tdf = null ;
			String flags[] = null ;

			// Per MP, the common fields are read first, then the infoserver fields unless vMedia,
			// then the install fields if installing, then the flags. The first missing field
			// returns false.
			for (int i = 0; i < myMPCount; i++) {
				tmpStr1 = Integer.toString(i) ;
	
				unameBuf.append(tmpStr1) ;
				
				uname = request.getParameter(unameBuf.toString()) ;

				if (null == uname) {
					return false ;
				}

				MyBackingBean.setMPUser(uname, i) ;

				unameBuf.setLength(unameBuf.length() - tmpStr1.length()) ;

				pwordBuf.append(tmpStr1) ;

				pword = request.getParameter(pwordBuf.toString()) ;

				if (null == pword) {
					return false ;
				}

				MyBackingBean.setMPPass(pword, i) ;

				pwordBuf.setLength(pwordBuf.length() - tmpStr1.length()) ;

				timeoutBuf.append(tmpStr1) ;

				timeout = request.getParameter(timeoutBuf.toString()) ;

				if (null == timeout) {
					return false ;
				}

				// The timeout is kept as the posted string; it is not parsed here.
				MyBackingBean.setOperationTimeout(timeout, i) ;                                  
				timeoutBuf.setLength(timeoutBuf.length() - tmpStr1.length()) ;

				diskBuf.append(tmpStr1) ;

				disk = request.getParameter(diskBuf.toString()) ;

				if (null == disk) {
					return false ;
				}
				
				MyBackingBean.setDiskName(disk, i) ;

				diskBuf.setLength(diskBuf.length() - tmpStr1.length()) ;
								                                
				// With vMedia, none of the infoserver, gateway, subnet or client fields are
				// required or read.
				if (!vMedia) {
					serviceNameBuf.append(tmpStr1) ;                                                                           
					serviceName = request.getParameter(serviceNameBuf.toString()) ;                   

					if (null == serviceName) { 
						return false ;
					}
					
					MyBackingBean.setInfoserverServiceName(serviceName, i) ;
					
					serviceNameBuf.setLength(serviceNameBuf.length() - tmpStr1.length()) ;                                            

					loaderLocationBuf.append(tmpStr1) ;                                                                
					loaderDir = request.getParameter(loaderLocationBuf.toString()) ;                                 
                                                                        
					if (null == loaderDir) {
						return false ;
					}

					MyBackingBean.setInfoserverLoaderLocation(loaderDir, i) ;

					loaderLocationBuf.setLength(loaderLocationBuf.length() - tmpStr1.length()) ;                          

					infoserverIPBuf.append(tmpStr1) ;
					infoserverIP = request.getParameter(infoserverIPBuf.toString()) ;

					if (null == infoserverIP) {
						return false ;
					}

					MyBackingBean.setInfoserverIP(infoserverIP, i) ;

					infoserverIPBuf.setLength(infoserverIPBuf.length() - tmpStr1.length()) ;

					infoServerNameBuf.append(tmpStr1) ;
					infoServerName = request.getParameter(infoServerNameBuf.toString()) ;

					if (null == infoServerName) {
						return false ;
					}

					MyBackingBean.setInfoServerName(infoServerName, i) ;

					infoServerNameBuf.setLength(infoServerNameBuf.length() - tmpStr1.length()) ;

					gatewayIPBuf.append(tmpStr1) ;
					gatewayIP = request.getParameter(gatewayIPBuf.toString()) ;

					if (null == gatewayIP) {
						return false ;
					}

					MyBackingBean.setGatewayIP(gatewayIP, i) ;

					gatewayIPBuf.setLength(gatewayIPBuf.length() - tmpStr1.length()) ;

					subnetMaskBuf.append(tmpStr1) ;
					subnetMask = request.getParameter(subnetMaskBuf.toString()) ;

					if (null == subnetMask) {
						return false ;
					}

					MyBackingBean.setSubnetMask(subnetMask, i) ;

					subnetMaskBuf.setLength(subnetMaskBuf.length() - tmpStr1.length()) ;

					clientIPBuf.append(tmpStr1) ;
					clientIP = request.getParameter(clientIPBuf.toString()) ;

					if (null == clientIP) {
						return false ;
					}

					MyBackingBean.setClientIP(clientIP, i) ;

					clientIPBuf.setLength(clientIPBuf.length() - tmpStr1.length()) ;
				} 
				
				// Volume label, SCS node, system password, SCS id, DECnet address, timezone and
				// TDF are required only for an install.
				if (isInstall) {
					volNameBuf.append(tmpStr1) ;                                                                        
					volName = request.getParameter(volNameBuf.toString()) ;

					if (null == volName) {
						return false ;
					}

					MyBackingBean.setVolumeLabel(volName, i) ;   

					volNameBuf.setLength(volNameBuf.length() - tmpStr1.length()) ;
                                                                        
					scsNodeNameBuf.append(tmpStr1);                                                       
					scsnode = request.getParameter(scsNodeNameBuf.toString()) ;   

					if (null == scsnode) {
						return false ;
					}

					MyBackingBean.setSCSName(scsnode, i) ;
					scsNodeNameBuf.setLength(scsNodeNameBuf.length() - tmpStr1.length()) ;

					sysPwdBuf.append(tmpStr1) ;
					sysPwd = request.getParameter(sysPwdBuf.toString()) ;  

					if (null == sysPwd) {
						return false ;
					}

					MyBackingBean.setSystemPassword(sysPwd, i) ;
					sysPwdBuf.setLength(sysPwdBuf.length() - tmpStr1.length()) ;

					scsSystemIdBuf.append(tmpStr1) ;
					scsSystemId = request.getParameter(scsSystemIdBuf.toString()) ;

					if (null == scsSystemId) {
						return false ;
					}

					MyBackingBean.setSCSSystemId(scsSystemId, i) ;
					scsSystemIdBuf.setLength(scsSystemIdBuf.length() - tmpStr1.length()) ;

					decnetAddrBuf.append(tmpStr1) ;
					decnetAddr = request.getParameter(decnetAddrBuf.toString()) ;

					if (null == decnetAddr) {
						return false ;
					}

					MyBackingBean.setDecnetAddr(decnetAddr, i) ;
					decnetAddrBuf.setLength(decnetAddrBuf.length() - tmpStr1.length()) ;

					timezoneBuf.append(tmpStr1) ;
					timezone = request.getParameter(timezoneBuf.toString()) ;

					if (null == timezone) {
						return false ;
					}

					MyBackingBean.setTimezone(timezone, i) ;
					timezoneBuf.setLength(timezoneBuf.length() - tmpStr1.length()) ;

					tdfBuf.append(tmpStr1) ;
					tdf = request.getParameter(tdfBuf.toString()) ;

					if (null == tdf) {
						return false ;
					}

					MyBackingBean.setTDF(tdf, i) ;
					tdfBuf.setLength(tdfBuf.length() - tmpStr1.length()) ;
				}

				// Each checked box posts its bit of the flag; with none checked the flag is 0.
				flagBuf.append(tmpStr1) ;
				// Returns null when no box with this name was posted, which the loop's null check
				// handles.
				flags = request.getParameterValues(flagBuf.toString()) ;

				int flag = 0 ;

				for (int j = 0; null != flags && j < flags.length; j++) {
					// The posted values are summed, e.g. boxes posting "1" and "4" give a flag of
					// 5. A non-numeric value throws NumberFormatException.
					flag += Integer.parseInt(flags[j]) ;
				}

				MyBackingBean.setOpenVMSInstallUpgradeFlag(flag, i) ;
				flagBuf.setLength(flagBuf.length() - tmpStr1.length()) ;
			}                                                                         
		} else if (callerJSPTitle.equals("OpenVMSLicenseLogin") || callerJSPTitle.equals("OpenVMSTcpipLogin")) {
			// collect the MP and console logins the user entered on the login page 
			String uname = null ;
			String pword = null ;
			String unameConsole = null ;
			String pwordConsole = null ;
			String pak = null ;
		 
			// Both login pages post MP and console credentials under the same field names.
			unameBuf = new StringBuffer("unameMPLogin_") ;

			pwordBuf = new StringBuffer("pwordMPLogin_") ;

			unameConsoleBuf = new StringBuffer("unameConsoleLogin_") ;

			pwordConsoleBuf = new StringBuffer("pwordConsoleLogin_") ;

			// only the licence page has a PAK command procedure per blade
			if (callerJSPTitle.equals("OpenVMSLicenseLogin")) {
				// On the TCP/IP login page pakBuf stays null, and the null check in the loop skips
				// the PAK field.
				pakBuf = new StringBuffer("pakCommand_") ;
			}

			int myMPCount = MyBackingBean.getMPCount() ;

			// Each MP index needs four credential fields, plus a PAK command on the licence page.
			for (int i = 0; i < myMPCount; i++) {
				tmpStr1 = Integer.toString(i) ;
	
				unameBuf.append(tmpStr1) ;
				
				uname = request.getParameter(unameBuf.toString()) ;

				if (null == uname) {
					return false ;
				}

				MyBackingBean.setMPUser(uname, i) ;

				unameBuf.setLength(unameBuf.length() - tmpStr1.length()) ;

				pwordBuf.append(tmpStr1) ;

				pword = request.getParameter(pwordBuf.toString()) ;

				if (null == pword) {
					return false ;
				}

				MyBackingBean.setMPPass(pword, i) ;

				pwordBuf.setLength(pwordBuf.length() - tmpStr1.length()) ;

				unameConsoleBuf.append(tmpStr1) ; 
				
				unameConsole = request.getParameter(unameConsoleBuf.toString()) ;   
				
				if (null == unameConsole) {
					return false ;
				}

				MyBackingBean.setUnameConsole(unameConsole, i) ;
				
				unameConsoleBuf.setLength(unameConsoleBuf.length() - tmpStr1.length()) ;

				pwordConsoleBuf.append(tmpStr1) ; 
				
				pwordConsole = request.getParameter(pwordConsoleBuf.toString()) ;
				
				if (null == pwordConsole) {
					return false ;
				}

				MyBackingBean.setPwordConsole(pwordConsole, i) ;

				pwordConsoleBuf.setLength(pwordConsoleBuf.length() - tmpStr1.length()) ;

				if (null != pakBuf) {
					pakBuf.append(tmpStr1) ;

					pak = request.getParameter(pakBuf.toString()) ;

					if (null == pak) {
						return false ;
					}

					// Fills the buffer that the entry page cleared for this index.
					MyBackingBean.fillPakBuf(pak, i) ;

					pakBuf.setLength(pakBuf.length() - tmpStr1.length()) ;
				}
			}
		} else {
			return false ;
		}
		
		// set the previous Jsp title in the backing bean 
		MyBackingBean.setCurrentPage(callerJSPTitle) ;

		// The current page is recorded only on success, so getNextPageTitle looks up the page just
		// handled.
		return true ;
	}	

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{    
		// GET and POST go through the same handler.
		handlePage(request, response) ;                
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
	{ 
		handlePage(request, response) ;
	}
	/**
	 * @return String, for the next JSP page to go to, null on any failure
	 */
	private String getNextPageTitle() {
		// Reads the title that storeDataInProvisioningBean just set, so it must run after that
		// method returns true while the bean field is still set.
		String curPage = MyBackingBean.getCurrentPage() ;

		// Scans every row and returns the first match, e.g. "OpenVMSLicenseLogin" gives
		// "LicenseInstallProgress". A title not in column 0 gives null.
		for (int i = 0; i < pageNavTable.length; i++) {
			if (curPage.equals(pageNavTable[i][0])) {
				return pageNavTable[i][1] ;
			}
		}

		return null ;
	}

	protected void handlePage(HttpServletRequest request, HttpServletResponse response) throws ServletException,
	IOException  
	{  
		String nextJSPPage = null ;
		response.setContentType("text/html") ;
		// The writer is obtained up front but is used only if the redirect fails.
		PrintWriter out = response.getWriter() ;

		// Serializes requests on the servlet instance, because MyBackingBean is a single field
		// that every request writes and reads.
		synchronized (this) {
			try {
				// On false the method returns with only the content type set and no body written.
				if (!storeDataInProvisioningBean (request)) {
					// TODO - present error page
					return ;
				}

				// using the provisioning bean we now know what page to jump to, get the java server page to jump to
				nextJSPPage = getNextPageTitle() ;
			} finally {
				// Runs even on a false return or an exception, so the next request never sees a
				// previous request's bean. The bean itself stays in its session.
				MyBackingBean = null ;
			}
		}

		// Null when the recorded page has no row in the navigation table.
		if (null == nextJSPPage) {
			// TODO - present error page
			return ;
		}

		// build the redirect string and point the browser to the next page to load
		StringBuffer nextPage = new StringBuffer() ; 
		// Builds a relative path, e.g. "OpenVMSInstallUpgradeProgress" becomes
		// "jsp/OpenVMSInstallUpgradeProgress.jsp".
		nextPage.append("jsp/") ; 
		nextPage.append(nextJSPPage) ; 
		nextPage.append(".jsp") ;

		// Adds the session ID to the URL when the container needs it, so the next page can reach
		// the same session and bean.
		String urlWithSessionID = response.encodeRedirectURL(nextPage.toString()) ;

		try { 
			// If the redirect throws, for example because the response is already committed, an
			// HTML error line naming the target path is written instead.
			response.sendRedirect(urlWithSessionID) ;
		} catch (Exception e) {
			out.println("<p>Error redirecting to " + nextPage + "</p>") ;
		} 
	} 
}
