<%@ page import="mellevex.imsession.IMSession, mellevex.imsession.IMEnvBase, mellevex.imtables.IMBaseFieldManager, mellevex.imtables.IMFieldManager, mellevex.imtables.WorklistResult, mellevex.tables.TableDescriptor, mellevex.tables.TableParams, mellevex.util.Helper" %><%
	IMSession imSession = new IMSession(request, response, out);
	if (!imSession.regOK())
		return;
	TableParams params = new TableParams(imSession.imRequest);
	params.setDefaults("/cases/index.jsp", imSession);
	TableDescriptor table = new TableDescriptor("/cases/index.jsp");
	table.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")));
	table.setTableParams(params);
	WorklistResult result = new WorklistResult(imSession, table, true, true);
	String[] fields = params.getFields();
	String sorted = params.getSort() == null || params.getSort().length == 0 ? "" : params.getSort()[0].substring(2);
%><html><head><script>
function redirPage_eSP(p) { location.href = '/cases/index.jsp?' + ('<%= params.getPassFilters() + params.getPassFields() %>' + decodeURIComponent(p)).substring(1); }
function redirPage_eP(url) { location.href = url + '<%= params.getPassSort() + params.getPassFilters() + params.getPassFields() %>'; }
</script></head><body>
Signed on as <%= imSession.getRegID() %>. <a href="/signoff.jsp">Sign off</a>
<table border=1><tr><% for (String field : fields) { %><th><a href="<%= field.equals(sorted) ? params.getSortLinkChange(field, table) : params.getSortLinkFirst(field, table) %>"><%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(field)) %></a></th><% } %></tr>
<% while (result.next()) { %><tr><% for (String field : fields) { String value = result.getValue(field); %><td><%= value == null ? "" : Helper.htmlEncode(value) %></td><% } %></tr>
<% } %></table>
<% int pages = (result.countAll() + params.getPageSize() - 1) / params.getPageSize(); %>
Page <%= params.getPage() %> of <%= pages %>, <%= result.countAll() %> studies.
<% if (params.getPage() > 1) { %><a href="<%= params.getPageLink(table, params.getPage() - 1) %>">Previous</a><% } %>
<% if (params.getPage() < pages) { %><a href="<%= params.getPageLink(table, params.getPage() + 1) %>">Next</a><% } %>
<form action="/cases/index.jsp"><% params.printSortAsForm(out); params.printFieldsAsForm(out); %>
<% for (String field : fields) { %><%= Helper.htmlEncode(IMBaseFieldManager.staticGetUiName(field)) %> <input name="qf_<%= field %>" value="<%= Helper.htmlEncode(params.getFilters().getProperty(field, "")) %>"> <% } %>
<input type=submit value=Filter></form>
</body></html>
