<%@ page import="mellevex.imsession.IMSession" %><%
	IMSession imSession = new IMSession(request, response, out);
	if (!imSession.regOK())
		return;
%><html><body>Signed on as <%= imSession.getRegID() %>. <a href="/signoff.jsp">Sign off</a></body></html>
