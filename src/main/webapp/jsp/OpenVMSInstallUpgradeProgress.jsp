<%@ page import="galtevo.OpenVMSProvisioningBean, galtevo.OpenVMSInstallationTask" %><%
	OpenVMSProvisioningBean bean = (OpenVMSProvisioningBean) session.getAttribute("com.hp.GalteVo.OpenVMSBackingBean");
	// just posted: one task per blade, started once
	if (bean.getCurrentPage().equals("OpenVMSInstallUpgrade")) {
		boolean install = bean.getOpenVMSOperation().equals("INSTALL_OPENVMS");
		for (int i = 0; i < bean.getMPCount(); i++) {
			// in the slots of OpenVMSMPClient's Index_ constants; a TDF makes the task an install
			String params[] = {bean.getMPIP(i), bean.getMPUser(i), bean.getMPPass(i), bean.getOperationTimeout(i),
				bean.getInfoserverLoaderLocation(i), bean.getInfoserverServiceName(i), bean.getInfoserverIP(i),
				bean.getGatewayIP(i), bean.getSubnetMask(i), bean.getClientIP(i), bean.getDiskName(i), bean.getVolumeLabel(i),
				bean.getSCSName(i), bean.getSCSSystemId(i), bean.getSystemPassword(i), bean.getTimezone(i),
				install ? bean.getTDF(i) : "", bean.getMPTask(), bean.getMPName(i), bean.getInfoServerName(i), bean.getDecnetAddr(i)};
			OpenVMSInstallationTask task = new OpenVMSInstallationTask(params, bean.getOpenVMSInstallUpgradeFlag(i),
				bean.isVMediaOperation() ? 1 : 0);
			bean.getTaskMap().put(task.getTaskId(), task);
			task.start();
		}
		bean.setCurrentPage("OpenVMSInstallUpgradeProgress");
	}
	if (request.getParameter("cancel") != null) {
		((OpenVMSInstallationTask) bean.getTaskMap().get(request.getParameter("cancel"))).cancel();
	}
	OpenVMSInstallationTask first = (OpenVMSInstallationTask) bean.getTaskMap().get(bean.getMPName(0));
%><html>
<head>
<meta http-equiv="refresh" content="<%= first.getInterval() / 1000 %>;url=OpenVMSInstallUpgradeProgress.jsp">
<title>OpenVMS installation and upgrade progress</title>
</head>
<body>
<h1>OpenVMS installation and upgrade progress</h1>
<table border="1">
<tr><th>Blade</th><th>Done</th><th>Status</th><th>Failure reason</th><th></th></tr>
<% for (int i = 0; i < bean.getMPCount(); i++) {
	OpenVMSInstallationTask task = (OpenVMSInstallationTask) bean.getTaskMap().get(bean.getMPName(i));
	String reason = task.getFailureReason(); %>
<tr><td><%= task.getTaskId() %></td><td><%= task.getPercentage() %>%</td><td><%= task.getStatus() %></td>
<td><%= null == reason ? "" : reason %></td>
<td><% if (task.getStatus() == 1 && task.getPercentage() < 100) { %><a href="OpenVMSInstallUpgradeProgress.jsp?cancel=<%= task.getTaskId() %>">Cancel</a><% } %></td></tr>
<% } %>
</table>
</body>
</html>
