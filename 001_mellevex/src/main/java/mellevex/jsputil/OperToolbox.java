package mellevex.jsputil;

import com.calretro.rmisubstitute.param.CheckedStudies;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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

	/**
	 * @return the studies split into those this device can forward (it has them and they are no orders: good) and the
	 *         others (bad)
	 */
	public static CheckedStudies getForwardableStudies(String[] ids) throws IMException
	{
		CheckedStudies checked = new CheckedStudies();
		for (String study : ids) {
			if (StudyToolbox.studyExists(study) && !StudyToolbox.isOrder(study))
				checked.addGoodStudy(study);
			else
				checked.addBadStudy(study);
		}
		return checked;
	}

	/**
	 * @return the size of the file in bytes (its length as stored), 0 if it does not exist
	 */
	public static long getUncompressedSize(String fileName)
	{
		return new File(fileName).length();
	}

	/**
	 * Checks that studies can be forwarded to the device: it must be a device of the Target table that takes studies
	 * (service StrP) and no proxy, as forwardDevCollector lists them.
	 *
	 * @throws IMException if it is not
	 */
	public static void checkforwardHost(String deviceId) throws IMException, SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select TYPE from " + IMEnvBase.getEnv("TARGETTBL") + ","
				+ IMEnvBase.getEnv("DEVSERVTBL") + " where ID=DEVICE and SERVICE='StrP' and ID=?");
		ps.setString(1, deviceId);
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				if (!"P".equals(rs.getString(1)))
					return;
		}
		throw new IMException("Device " + deviceId + " is no forward target of this device");
	}
}
