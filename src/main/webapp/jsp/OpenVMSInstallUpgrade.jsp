<%@ page import="galtevo.OpenVMSProvisioningBean" %><%!
	// one labelled input of blade i's form
	String field(String label, String name, int i, String value) {
		String type = name.startsWith("mpPwd") || name.startsWith("syspwd") ? "password" : "text";
		return "<tr><td>" + label + "</td><td><input type=\"" + type + "\" name=\"" + name + i + "\" value=\"" + value + "\"></td></tr>\n";
	}
%><%
	session.setAttribute("com.hp.GalteVo.CurrentPage", "OpenVMSInstallUpgrade");
	OpenVMSProvisioningBean bean = (OpenVMSProvisioningBean) session.getAttribute("com.hp.GalteVo.OpenVMSBackingBean");
	boolean vMedia = bean.isVMediaOperation();
	boolean install = bean.getOpenVMSOperation().equals("INSTALL_OPENVMS");
	// the bits of the install/upgrade flag, as OpenVMSMPClient names them
	String bits[][] = {{"1", "LAN boot uses DHCP"}, {"2", "Create or validate boot options"},
		{"4", "Initialize the target disk (disk structure bit 3)"}, {"8", "Disk structure bit 4 (with bit 3: ODS-5 and hard links)"},
		{"16", "DECnet Phase IV"}, {"32", "DECnet-Plus"}, {"64", "DECwindows Motif"}, {"128", "TCP/IP Services"},
		{"256", "WBEM Services"}, {"512", "Daylight saving time is in effect"}};
%><html>
<head><title>OpenVMS <%= install ? "installation" : "upgrade" %></title></head>
<body>
<h1>OpenVMS <%= install ? "installation" : "upgrade" %> from <%= vMedia ? "vMedia" : "an InfoServer" %></h1>
<form method="post" action="../PageHandlerServlet">
<% for (int i = 0; i < bean.getMPCount(); i++) { %>
<h2><%= bean.getMPName(i) %> (MP <%= bean.getMPIP(i) %>)</h2>
<table>
<%= field("MP login", "mpLogin_", i, bean.getMPUser(i)) %>
<%= field("MP password", "mpPwdId_", i, bean.getMPPass(i)) %>
<%= field("Timeout (minutes without output)", "timeout_", i, bean.getOperationTimeout(i)) %>
<%= field("Target disk", "dskName_", i, bean.getDiskName(i)) %>
<% if (!vMedia) { %>
<%= field("InfoServer address", "infoserverIP_", i, bean.getInfoserverIP(i)) %>
<%= field("InfoServer name (boot profile)", "infoServerName_", i, bean.getInfoServerName(i)) %>
<%= field("InfoServer service name", "serviceNameId_", i, bean.getInfoserverServiceName(i)) %>
<%= field("Loader location", "loaderLocationId_", i, bean.getInfoserverLoaderLocation(i)) %>
<%= field("Gateway address", "gatewayIP_", i, bean.getGatewayIP(i)) %>
<%= field("Subnet mask", "subnetMask_", i, bean.getSubnetMask(i)) %>
<%= field("Blade address", "clientIP_", i, bean.getClientIP(i)) %>
<% } %>
<% if (install) { %>
<%= field("Volume label", "volumeLabel_", i, bean.getVolumeLabel(i)) %>
<%= field("SCS node name", "scsNodeName_", i, bean.getSCSName(i)) %>
<%= field("SCS system id", "scsSystemId_", i, bean.getSCSSystemId(i)) %>
<%= field("DECnet address", "decnetAddr_", i, bean.getDecnetAddr(i)) %>
<%= field("SYSTEM password", "syspwdName_", i, bean.getSystemPassword(i)) %>
<%= field("Time zone (menu answers, comma-separated)", "timezone_", i, bean.getTimezone(i)) %>
<%= field("Time differential factor", "tdf_", i, bean.getTDF(i)) %>
<% } %>
<% for (int b = 0; b < bits.length; b++) { %>
<tr><td colspan="2"><input type="checkbox" name="installUpgradeFlag_<%= i %>" value="<%= bits[b][0] %>"<%= (bean.getOpenVMSInstallUpgradeFlag(i) & Integer.parseInt(bits[b][0])) != 0 ? " checked" : "" %>> <%= bits[b][1] %></td></tr>
<% } %>
</table>
<% } %>
<p><input type="submit" value="Start"></p>
</form>
</body>
</html>
