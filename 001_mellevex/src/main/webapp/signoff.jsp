<%@ page import="mellevex.imsession.IMSession" %><%
	IMSession imSession = new IMSession(request, response, out);
	if (!imSession.regOK())
		return;
	IMSession.passiveSession(imSession._sid, "Signoff", null, null, null);
	response.sendRedirect("/cases/index.jsp");
%>
