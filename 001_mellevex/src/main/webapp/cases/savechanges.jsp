<%@ page import="com.calretro.rmisubstitute.call.singlestudy.CommitStudyCall, mellevex.dcprocessing.EditStudy, mellevex.dicom.DicomFile, mellevex.dicom.DicomItem, mellevex.dicom.DicomParser, mellevex.dotcom.Dotcom, mellevex.exception.IMGeneralException, mellevex.imsession.IMSession, mellevex.imtables.WorklistResult, mellevex.jsputil.EditToolbox, mellevex.jsputil.StudyToolbox, mellevex.util.Helper, mellevex.util.IMLock, mellevex.util.IMProperties, mellevex.util.MultipartRequest, mellevex.util.RepositoryHandler, java.io.File, java.util.Properties" %><%
	IMSession is = new IMSession(request, response, out);
	if (!is.regOK())
		return;
	MultipartRequest m = is.getMpRequest();
	String study = m.getParameter("study");
	Properties names = study == null ? null : StudyToolbox.getStudyProperties(study, new String[] { "PANM" }, is);
	try {
		if (study != null)
			EditToolbox.isStudyEditable(is, study, names == null ? study : names.getProperty("PANM", ""), "/cases/index.jsp");
	} catch (IMGeneralException e) {
		out.println(e.getPrintable());
		return;
	}
	if ("GET".equals(request.getMethod())) { // the study's edit form
		DicomItem dataset = null;
		for (File file : new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study)).listFiles())
			if (dataset == null && file.isFile())
				dataset = DicomFile.createDicomFile(new DicomParser(file.getPath())).getDicomParser().getDataset();
		WorklistResult result = StudyToolbox.getSingleStudyResult(is, study);
		result.generateResult();
		result.next();
%><html><body><form method=post action="/cases/savechanges.jsp"><input type=hidden name=study value="<%= Helper.htmlEncode(study) %>">
<input type=hidden name=cEditFields value="<%= Helper.htmlEncode(String.join("\n", EditToolbox.allEditColids)) %>"><table><%
		for (String colid : EditToolbox.allEditColids) {
			String value = EditToolbox.getValue(colid, false, dataset, result);
%><tr><td><%= mellevex.imtables.IMBaseFieldManager.staticGetUiName(colid) %></td><td><input name="<%= colid %>" value="<%= Helper.htmlEncode(value == null ? "" : value) %>"></td></tr><%
		}
%></table><input type=submit value=Save></form></body></html><%
		return;
	}
	response.setContentType("text/plain");
	for (String[] variable : new String[][] { { "unlock", "unlock" }, { "httpIface", "httpIface" }, { "ifaceLockStudies", "IfaceLockStudies" }, { "cIMLockID", "IMLockID" } })
		if (m.getParameter(variable[0]) != null)
			is.sessionVariables.setProperty(variable[1], m.getParameter(variable[0]));
	String mode = m.getParameter("cEditMode");
	CommitStudyCall.EditMode editMode = "Soft".equals(mode) ? CommitStudyCall.EditMode.SOFT : "Hard".equals(mode) ? CommitStudyCall.EditMode.HARD : CommitStudyCall.EditMode.DEFAULT;
	String series = m.getParameter("series"), shortcut = m.getParameter("cShortcut");
	EditStudy edit = shortcut != null ? new EditStudy(study, shortcut, CommitStudyCall.ShortcutMode.toEnum(m.getParameter("cShortcutMode")), null, editMode)
			: new EditStudy(study, series, null, editMode);
	String[] tags = m.getParameter("cEditFields") == null ? new String[0] : m.getParameter("cEditFields").split("\n");
	Properties res = new Properties(), done;
	if (study != null && Dotcom.getProxyID(is, study, false) == null) // the owner locks the study for the edit
		IMLock.lockStudy(is, study, IMLock.StudyLockOper.LOCK);
	if ("merge".equals(m.getParameter("cMode"))) {
		IMProperties par = new IMProperties();
		for (String name : m.getParameterNames())
			if (name.startsWith("tag_"))
				par.setProperty(name.substring(4), m.getParameter(name));
		done = edit.edit(par, m.getParameter("cExtraMsg"), is, res, m.getParameter("cMModFile"), null);
	} else if (study == null) {
		done = edit.createOrder(tags, is, res);
		if (done != null)
			out.println("ORDER UID:" + done.getProperty("GENERATEDUID"));
	} else {
		done = edit.edit(tags, is, res);
	}
	if (done != null)
		out.println("OK");
	else if ("FAILED".equals(res.getProperty("IMLock")))
		out.println("The study is locked by " + res.getProperty("IMLockOwner") + ".");
	else
		out.println("The changes could not be saved." + (res.getProperty("Exception") == null ? "" : " " + res.getProperty("Exception")));
%>
