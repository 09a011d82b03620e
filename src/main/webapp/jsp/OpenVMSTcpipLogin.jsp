<% String title = "OpenVMSTcpipLogin"; %><%@ include file="/WEB-INF/Logins.jspf" %>
