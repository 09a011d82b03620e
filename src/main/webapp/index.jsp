<%--
	The host's part: the data of a first page is stashed in the session, where PageHandlerServlet
	reads it, and the request goes on to the servlet.
--%><%
	String names[] = {"CurrentPage", "MPCount", "Media", "MPTask", "Operation"};
	for (int i = 0; i < names.length; i++) {
		session.setAttribute("com.hp.GalteVo." + names[i], request.getParameter(names[i]));
	}
	int count = 0;
	try {
		count = Integer.parseInt(request.getParameter("MPCount"));
	} catch (NumberFormatException e) {
	}
	for (int i = 0; i < count; i++) {
		session.setAttribute("com.hp.GalteVo.MPName" + i, request.getParameter("MPName" + i));
		session.setAttribute("com.hp.GalteVo.MPIP" + i, request.getParameter("MPIP" + i));
	}
%><jsp:forward page="/PageHandlerServlet"/>
