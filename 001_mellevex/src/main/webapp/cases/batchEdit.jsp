<%@ page import="mellevex.exception.IMMessageBoxException, mellevex.imsession.IMSession, mellevex.jsputil.EditToolbox, mellevex.util.Helper" %><%
	IMSession is = new IMSession(request, response, out);
	if (!is.regOK())
		return;
	try {
		if (is.imRequest.getVal("cSave") != null) {
			EditToolbox.saveBatchEdit(is);
			return;
		}
		if (!EditToolbox.checkBatchEditStudies(is))
			return;
	} catch (IMMessageBoxException e) {
		out.println(e.getPrintable());
		return;
	}
%><form method=post action="/cases/batchEdit.jsp" onsubmit="for (const e of this.elements) if (e.value === '') e.disabled = true;">
<input type=hidden name=cContext value="<%= Helper.htmlEncode(is.imRequest.m_context) %>"><input type=hidden name=cSave value=true><input type=hidden name=cBack value="<%= Helper.htmlEncode(is.imRequest.getVal("cBack", "/cases/index.jsp")) %>"><table><%
	for (String colid : EditToolbox.allEditColids) {
%><tr><td><%= mellevex.imtables.IMBaseFieldManager.staticGetUiName(colid) %></td><td><input name="<%= colid %>"></td></tr><%
	}
%></table><select name=cEditMode><option>Soft</option><option>Hard</option></select><input type=submit value=Save></form>
