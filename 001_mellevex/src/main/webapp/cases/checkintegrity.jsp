<%@ page import="mellevex.checkintegrity.ErrorList, mellevex.checkintegrity.StudyIntegrity, mellevex.imsession.IMSession, mellevex.util.Helper" %><%
	IMSession is = new IMSession(request, response, out);
	if (!is.regOK())
		return;
	response.setContentType("text/plain");
	String study = request.getParameter("cStudy");
	if (study == null || study.length() == 0) {
		out.println("No study was given.");
		return;
	}
	String mode = "full".equals(request.getParameter("cMode")) ? "full" : "partial";
	ErrorList errors = new ErrorList(out);
	StudyIntegrity si = new StudyIntegrity(study, errors, out, null, StudyIntegrity.OWNER_STATUS_UNKNOWN, mode);
	try {
		si.check();
	} catch (Exception e) {
		out.println("The check of " + study + " failed: " + Helper.throwable2String(e));
		return;
	}
	errors.handleErrors(out);
	errors.printAll(out);
	out.println(errors.size() == 0 ? "No error." : errors.size() + " error(s) left.");
%>
