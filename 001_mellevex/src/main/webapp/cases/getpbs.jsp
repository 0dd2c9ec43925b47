<%@ page import="mellevex.imsession.IMSession, mellevex.jsputil.GetpbsToolbox" %><%
	IMSession is = new IMSession(request, response, out);
	if (!is.regOK())
		return;
	GetpbsToolbox toolbox = new GetpbsToolbox(is);
	toolbox.collectAndCheckStudiesToOpen();
	toolbox.sendResponse();
%>
