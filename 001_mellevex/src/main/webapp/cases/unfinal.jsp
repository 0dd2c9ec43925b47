<%@ page import="mellevex.http.RMISubstitute, mellevex.imsession.IMEnvBase, mellevex.imsession.IMSession, mellevex.jsputil.ReportToolbox, mellevex.util.Helper" %><%
	IMSession is = new IMSession(request, response, out);
	if (!is.regOK())
		return;
	String study = request.getParameter("cStudy");
	if (study == null) {
		out.println("<html><body>No study was given.</body></html>");
		return;
	}
	String backupDir = IMEnvBase.getEnv("TMP") + "/unfinal/" + study + "." + System.currentTimeMillis();
	boolean done = ReportToolbox.rmiUnfinalReport(RMISubstitute.getContext(is), study, backupDir,
			String.valueOf(request.getParameter("comment")), is.getRegID());
%><html><body><%= done ? "The report of " + Helper.htmlEncode(study) + " is preliminary again." : "The report of " + Helper.htmlEncode(study) + " could not be reopened." %></body></html>
