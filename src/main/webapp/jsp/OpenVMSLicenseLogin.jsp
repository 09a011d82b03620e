<% String title = "OpenVMSLicenseLogin"; %><%@ include file="/WEB-INF/Logins.jspf" %>
