/*
 * Renders the report page's buttons after the given head tag, chosen from the session variables
 * bEdit, bReportRight and bApproveRight. Each button submits reportForm through doSubmit with its
 * own action name.
 */
package mellevex.layout.macro.complex;

import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.LayoutDataSource;

/**
 * The buttons of the report page, by the session's rights and mode (ReportToolbox.initSession): Edit to edit the
 * report, Save and Approve while editing, Approve otherwise.
 */
public class ReportButtonsMacro extends LayoutPart
{
	public ReportButtonsMacro(LayoutPart parent)
	{
		super(parent);
	}

	@Override
	public String getNonXmlEditingHtml(String headTag, OperatingMode mode, LayoutDataSource ds, String iframeTag)
	{
		IMSession session = ds.getSession();
		StringBuilder sb = new StringBuilder(headTag);
		// A variable counts as set only when it is exactly "true"; a missing one counts as false.
		boolean edit = "true".equals(session.sessionVariables.getProperty("bEdit"));
		// With report rights, Save shows while editing and Edit shows otherwise; without them
		// neither shows, whatever bEdit says.
		if (edit && "true".equals(session.sessionVariables.getProperty("bReportRight")))
			sb.append("<input type=button value=Save onclick=\"doSubmit(self.document.reportForm,'Save');\">\n");
		else if ("true".equals(session.sessionVariables.getProperty("bReportRight")))
			sb.append("<input type=button value=Edit onclick=\"doSubmit(self.document.reportForm,'Edit');\">\n");
		// Approve is checked on its own, so it can follow Save, Edit or neither.
		if ("true".equals(session.sessionVariables.getProperty("bApproveRight")))
			sb.append("<input type=button value=Approve onclick=\"doSubmit(self.document.reportForm,'Approve');\">\n");
		return sb.toString();
	}
}
