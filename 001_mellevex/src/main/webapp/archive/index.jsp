<%@ page import="mellevex.imsession.IMSession, mellevex.imtables.ArchivesFieldManager, mellevex.imtables.ArchivesResult, mellevex.imtables.IMBaseFieldManager, mellevex.tables.TableDescriptor, mellevex.tables.TableParams, mellevex.util.Helper" %><%
	IMSession imSession = new IMSession(request, response, out);
	if (!imSession.regOK())
		return;
	TableParams params = new TableParams(imSession.imRequest);
	params.setDefaults("/archive/index.jsp", imSession);
	TableDescriptor table = new TableDescriptor("/archive/index.jsp");
	table.setFieldManager(new ArchivesFieldManager(ArchivesFieldManager.MODE.QR_ARCHIVES, ArchivesFieldManager.ISSUER.LOCAL));
	table.setTableParams(params);
	ArchivesResult result = new ArchivesResult(table, null);
	String[] fields = params.getFields();
	int first = (params.getPage() - 1) * params.getPageSize(), row = 0;
%><html><head><script>
function redirPage_eSP(p) { location.href = '/archive/index.jsp?' + ('<%= params.getPassFilters() + params.getPassFields() %>' + decodeURIComponent(p)).substring(1); }
function redirPage_eP(url) { location.href = url + '<%= params.getPassSort() + params.getPassFilters() + params.getPassFields() %>'; }
</script></head><body>
<table border=1><tr><% for (String field : fields) { %><th><a href="<%= params.getSortLinkFirst(field, table) %>"><%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(field)) %></a></th><% } %></tr>
<% while (result.next()) { if (row++ < first || row > first + params.getPageSize()) continue; %><tr><% for (String field : fields) { String value = result.getValue(field); %><td><%= value == null ? "" : Helper.htmlEncode(value) %></td><% } %></tr>
<% } result.close(); %></table>
<%= result.countAll() %> studies<%= result.isComplete() ? "" : " (incomplete: an archive has more)" %>. ISCOMPLETE=<%= result.isComplete() %>
<% if (params.getPage() > 1) { %><a href="<%= params.getPageLink(table, params.getPage() - 1) %>">Previous</a><% } %>
<% if (row > first + params.getPageSize()) { %><a href="<%= params.getPageLink(table, params.getPage() + 1) %>">Next</a><% } %>
<form action="/archive/index.jsp"><% params.printSortAsForm(out); params.printFieldsAsForm(out); %>
<% for (String field : fields) { %><%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(field)) %> <input name="qf_<%= field %>" value="<%= Helper.htmlEncode(params.getFilters().getProperty(field, "")) %>"> <% } %>
<input type=submit value=Filter></form>
</body></html>
