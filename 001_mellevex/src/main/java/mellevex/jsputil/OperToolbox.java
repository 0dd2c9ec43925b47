package mellevex.jsputil;

import mellevex.imsession.IMSession;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.util.Properties;

/**
 * The studies that an operation on several studies names.
 */
public class OperToolbox
{
	/**
	 * The patients of studies.
	 */
	public static class PatientNames
	{
		private final StringBuilder m_rows = new StringBuilder();

		/**
		 * @return an HTML table of the studies: patient and study
		 */
		public String getStudiesTable()
		{
			return "<table border=1><tr><th>Patient</th><th>Study</th></tr>" + m_rows + "</table>";
		}
	}

	/**
	 * @param b1 unused (false at the caller)
	 * @param b2 unused (false at the caller)
	 * @param s unused (null at the caller)
	 */
	public static OperToolbox.PatientNames getPatientNames(String[] studies, IMSession session, boolean b1, boolean b2, String s)
	{
		PatientNames names = new PatientNames();
		for (String study : studies) {
			Properties props = StudyToolbox.getStudyProperties(study, new String[] { "PANM" }, session);
			names.m_rows.append("<tr><td>").append(Helper.htmlEncode(IMTypePN.displayOrdinaryText(props == null ? null : props.getProperty("PANM"))))
					.append("</td><td>").append(Helper.htmlEncode(study)).append("</td></tr>");
		}
		return names;
	}
}
