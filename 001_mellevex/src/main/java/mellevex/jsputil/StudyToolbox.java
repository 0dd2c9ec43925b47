package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.imtables.IMFieldManager;
import mellevex.imtables.WorklistResult;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The studies of this device.
 */
public class StudyToolbox
{
	/**
	 * @return true if the study is an order: its study row has a main status below 0
	 */
	public static boolean isOrder(String study)
	{
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select MAINST from " + IMEnvBase.getEnv("STUDYTBL")
					+ " where STYIUID=?");
			ps.setString(1, study);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getInt(1) < 0;
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("StudyToolbox.isOrder", study + ": " + Helper.throwable2String(e));
			return false;
		}
	}

	/**
	 * @return true if this device knows the study: it has its state or its folder
	 */
	public static boolean studyExists(String study) throws IMException
	{
		return new StoreState(study).load() || RepositoryHandler.getLocation(RepositoryHandler.DATA, study) != null;
	}

	/**
	 * @return the list of the one study as the session's worklist holds it, with all the fields of the study table
	 */
	public static WorklistResult getSingleStudyResult(IMSession session, String study)
	{
		IMProperties params = new IMProperties();
		params.setProperty("qf_SYUI", "~" + study);
		try {
			params.setProperty("cFields", String.join("\n", IMBaseFieldManager.getColidSet(IMEnvBase.getEnv("STUDYTBL"))));
		} catch (SQLException e) {
			Helper.ERRORLOG("StudyToolbox.getSingleStudyResult", study + ": " + Helper.throwable2String(e));
		}
		TableDescriptor descriptor = new TableDescriptor();
		descriptor.setFieldManager(new IMFieldManager(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL")));
		descriptor.setTableParams(new TableParams(params));
		return new WorklistResult(session, descriptor, false, true);
	}

	/**
	 * @return the study whose objects the study's row holds (SRCSTUDY; another for a shortcut), the study itself if
	 *         its row names none
	 */
	public static String getSourceStudyDB(String study) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select SRCSTUDY from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
		ps.setString(1, study);
		try (ResultSet rs = ps.executeQuery()) {
			String source = rs.next() ? rs.getString(1) : null;
			return source == null || source.length() == 0 ? study : source;
		}
	}

	/**
	 * @param session unused: the rows are the device's, whoever asks
	 * @return the fields' values of the study: of its row, or for a field of the objects their distinct values joined
	 *         by '\\'; null if there is no such study
	 */
	public static Properties getStudyProperties(String study, String[] fields, IMSession session)
	{
		String studyTable = IMEnvBase.getEnv("STUDYTBL");
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from " + studyTable + " where STYIUID=?");
			ps.setString(1, study);
			Properties props = new Properties();
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				for (String field : fields) {
					String column = IMBaseFieldManager.staticGetDbName(field);
					String value = column == null ? null
							: IMBaseFieldManager.staticGetTableNames(field).contains(studyTable) ? rs.getString(column) : getObjectValues(study, column);
					if (value != null)
						props.setProperty(field, value);
				}
			}
			return props;
		} catch (SQLException e) {
			Helper.ERRORLOG("StudyToolbox.getStudyProperties", study + ": " + Helper.throwable2String(e));
			return null;
		}
	}

	private static String getObjectValues(String study, String column) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select distinct " + column + " from " + IMEnvBase.getEnv("OBJECTTBL")
				+ " where STYIUID=? and " + column + " is not null");
		ps.setString(1, study);
		List<String> values = new ArrayList<String>();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next())
				values.add(rs.getString(1));
		}
		return String.join("\\", values);
	}
}
