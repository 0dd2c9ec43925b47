<%--
	Stand-in for the sign-in service: the target of the login form. It signs on any user of the Access table;
	checking the password belongs to the sign-in service, which is not part of this program, so none is checked.
--%><%@ page import="mellevex.imsession.IMEnv, mellevex.imsession.IMEnvBase, mellevex.imsession.IMSession, mellevex.jsputil.LogForm, java.sql.PreparedStatement" %><%
	IMSession imSession = new IMSession(request, response, out);
	String user = request.getParameter("reg_user");
	String dest = request.getParameter("dest");
	PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID from " + IMEnvBase.getEnv("ACCESSTBL") + " where ID=?");
	ps.setString(1, user);
	if (ps.executeQuery().next()) {
		imSession.loginUser(user, null);
		response.sendRedirect(dest == null || dest.length() == 0 ? "/cases/index.jsp" : dest);
	} else {
		LogForm.writeLogForm(imSession, "Unknown user", dest);
	}
%>
