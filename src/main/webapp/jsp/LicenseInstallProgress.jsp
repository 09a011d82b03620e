<%@ page import="galtevo.OpenVMSProvisioningBean, galtevo.OpenVMSLicenseTask" %><%
	OpenVMSProvisioningBean bean = (OpenVMSProvisioningBean) session.getAttribute("com.hp.GalteVo.OpenVMSBackingBean");
	// just posted: one task per blade, started once
	if (bean.getCurrentPage().equals("OpenVMSLicenseLogin")) {
		for (int i = 0; i < bean.getMPCount(); i++) {
			OpenVMSLicenseTask task = new OpenVMSLicenseTask(bean.getMPIP(i), bean.getMPUser(i), bean.getMPPass(i),
				bean.getUnameConsole(i), bean.getPwordConsole(i), bean.getPakBuf(i).toString());
			bean.getTaskMap().put(bean.getMPName(i), task);
			task.start();
		}
		bean.setCurrentPage("LicenseInstallProgress");
	}
%><html>
<head>
<meta http-equiv="refresh" content="1;url=LicenseInstallProgress.jsp">
<title>Licence installation progress</title>
</head>
<body>
<h1>Licence installation progress</h1>
<table border="1">
<tr><th>Blade</th><th>Done</th><th>Result</th></tr>
<% for (int i = 0; i < bean.getMPCount(); i++) {
	OpenVMSLicenseTask task = (OpenVMSLicenseTask) bean.getTaskMap().get(bean.getMPName(i)); %>
<tr><td><%= bean.getMPName(i) %></td><td><%= task.getPercentage() %>%</td>
<td><%= task.isFailed() ? "Failed: " + task.getFailureReason() : task.getPercentage() >= 100 ? "Done" : "Running" %></td></tr>
<% } %>
</table>
</body>
</html>
