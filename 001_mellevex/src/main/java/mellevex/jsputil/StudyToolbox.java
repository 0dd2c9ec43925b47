package mellevex.jsputil;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiFileTransfer;
import com.calretro.rmisubstitute.param.FileResource;
import com.calretro.rmisubstitute.param.RmiObjectFingerprint;

import mellevex.dcprocessing.StudyRemover;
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
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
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

	/**
	 * Removes the studies from this device at a neighbour's request (StudyDeletorExecutable): all of each with
	 * removeLocally (nuke), else its files and objects, keeping it known as Deleted (obsolete).
	 *
	 * @param partnerToSync the device the request comes for, told to StudyRemover
	 * @param allowedPartners the devices that may request it; any if empty
	 * @param checkAtSync only studies that checkRemovable finds removable are removed, the others are left
	 * @throws IMException if the device may not request it, or studies could not be removed (locked or failed)
	 */
	public static void deleteStudies(String[] studies, String partnerToSync, boolean removeLocally, List<String> allowedPartners,
			boolean checkAtSync) throws IMException
	{
		if (partnerToSync != null && allowedPartners != null && !allowedPartners.isEmpty() && !allowedPartners.contains(partnerToSync))
			throw new IMException("Device " + partnerToSync + " may not delete studies here");
		Collection<String> removable = checkAtSync ? StudyRemover.checkRemovable(studies) : null;
		List<String> failed = new ArrayList<String>();
		for (String study : studies) {
			if (removable != null && !removable.contains(study))
				continue;
			boolean done = removeLocally ? StudyRemover.nukeStudy(null, study, partnerToSync, null, false)
					: StudyRemover.obsoleteStudy(null, study, partnerToSync, null);
			if (!done)
				failed.add(study);
		}
		if (!failed.isEmpty())
			throw new IMException("Studies could not be deleted: " + String.join(", ", failed));
	}

	/**
	 * Fetches the DICOM file from the device that holds it (the resource's device, else the caller) into the study's
	 * folder (under a new name if the name is taken), indexes the study ($CASES_HOME/reindexStudy.sh -b).
	 *
	 * @return the fingerprint of the file's object as indexed
	 * @throws IMException if the file did not arrive or was not indexed
	 */
	public static RmiObjectFingerprint putDicomFile(RMIContext context, FileResource fileResource, String study) throws Exception
	{
		String location = RepositoryHandler.createLocation(RepositoryHandler.DATA, study, false);
		if (location == null)
			throw new IMException("Folder of study " + study + " could not be created");
		File dir = new File(location);
		File tmp = Files.createTempDirectory(dir.toPath(), ".put_").toFile();
		String name;
		try {
			if (fileResource.getDeviceToward() != null)
				RmiFileTransfer.fetchResource(fileResource, true, tmp);
			else
				RmiFileTransfer.fetchResource(fileResource, context.getPeer(), true, tmp);
			File fetched = new File(tmp, fileResource.getFileName());
			if (!fetched.isFile())
				throw new IMException("File " + fileResource + " did not arrive for study " + study);
			File dest = new File(dir, fetched.getName());
			for (int i = 1; dest.exists(); i++)
				dest = new File(dir, fetched.getName() + "_" + i);
			if (!fetched.renameTo(dest))
				throw new IMException("Could not move " + fetched + " to " + dest);
			name = dest.getName();
		} finally {
			Helper.removeDirectoryRecursively(tmp.getPath());
		}
		RunCommandResult indexed = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", study }, null);
		if (indexed.getExitCode() != 0)
			throw new IMException("Indexing study " + study + " failed: " + indexed.getError());
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select SOPIUID, SOPCLUID, (IROWS<>0 AND ICOLUMNS<>0) as ISIMAGE, PBACQDATE, PBACQTIME from "
				+ IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and FNAME=?");
		ps.setString(1, study);
		ps.setString(2, name);
		try (ResultSet rs = ps.executeQuery()) {
			if (!rs.next())
				throw new IMException("File " + name + " of study " + study + " was not indexed");
			return new RmiObjectFingerprint(rs.getString("SOPIUID"), rs.getString("SOPCLUID"), rs.getInt("ISIMAGE") != 0,
					rs.getString("PBACQDATE"), rs.getString("PBACQTIME"));
		}
	}
}
