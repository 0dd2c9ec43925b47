<%@ page import="mellevex.imsession.IMSession, mellevex.jsputil.ReportToolbox, mellevex.layout.LayoutPart, mellevex.layout.LayoutRoot, mellevex.layout.datasource.ReportDataSource, mellevex.util.MultipartRequest, mellevex.util.Report, java.util.Properties, java.util.Vector" %><%
	IMSession is = new IMSession(request, response, out);
	if (!is.regOK())
		return;
	MultipartRequest m = is.getMpRequest();
	if (m.getParameter("reportformcontent") != null) { // the desktop viewer's report
		if (!ReportToolbox.checkUserAgent(is))
			return;
		response.setContentType("text/plain");
		out.println(Report.putrep(is, ReportToolbox.createPrpFromParams(is, m, request), true) ? "OK" : "ERROR");
		return;
	}
	if (!ReportToolbox.initSession(is)) {
		out.println("<html><body>No study was given.</body></html>");
		return;
	}
	Properties prp = new Properties();
	ReportToolbox.checkAndDoApprove(is, prp, 2000);
	String error = ReportToolbox.checkAndDoSave(is);
%><html><head><script>
function doSubmit(form, op) { form.cOp.value = op; form.submit(); }
function writeHidden(name, value) { document.write('<input type=hidden name="' + name + '" value="' + value + '">'); }
</script></head><body><center><%
	if (ReportToolbox.checkAndPrintMessageWindow(is, prp))
		return;
	String study = is.sessionVariables.getProperty("study");
	Properties results = new Properties();
	Vector<Properties> ints = new Vector<Properties>(), exts = new Vector<Properties>();
	ReportToolbox.parseReport(is, results, ints, exts);
	boolean edit = "true".equals(is.sessionVariables.getProperty("bEdit"));
	if (ints.isEmpty() || edit) { // a new interpretation to write
		Properties added = new Properties();
		added.setProperty("InterpretationNum", String.valueOf(ints.size()));
		added.setProperty("statid", "CREATED");
		added.setProperty("typeid", ints.isEmpty() ? "REPORT" : "ADDENDUM");
		added.setProperty("isNew", "true");
		ints.add(added);
	}
	Properties main = new Properties();
	main.putAll(results);
	main.putAll(ints.get(0));
	ints.set(0, main);
	ReportDataSource ds = new ReportDataSource(is, ints, exts, study);
%><% if (error != null) { %><p class=error><%= error %></p><% } %>
<form name=reportForm action="reportview.jsp" method=post>
<table width="100%"><% ReportToolbox.printPageHeader(is, ""); %></table>
<%= LayoutRoot.createLayoutRoot("report").getHtml("", edit ? LayoutPart.EDITING : LayoutPart.VIEWING, ds, null) %>
<input type=hidden name=cChangeID value="<%= System.currentTimeMillis() %>.<%= mellevex.util.Helper.getCounter() %>">
<% ReportToolbox.printCommonHidden(is); %>
</form></center></body></html>
