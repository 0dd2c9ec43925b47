<%@ page import="mellevex.dcprocessing.Merge, mellevex.dcprocessing.Order, mellevex.imsession.IMEnvBase, mellevex.imsession.IMSession, mellevex.imtables.IMFieldManager, mellevex.util.Syslog, java.util.ArrayList, java.util.List" %><%
	IMSession is = new IMSession(request, response, out);
	if (!is.regOK())
		return;
	response.setContentType("text/plain");
	String entry = request.getParameter("cEntry");
	String[] uids = request.getParameterValues("cOrders");
	List<Order> orders = new ArrayList<Order>();
	for (int i = 0; uids != null && i < uids.length; i++)
		orders.add(new Order(uids[i]));
	boolean merged = entry != null && new Merge().mergeStudies(entry, orders, new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")),
			new Syslog("merge.jsp", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY")), null, is);
	out.println(merged ? "OK" : "The orders could not be merged.");
%>
