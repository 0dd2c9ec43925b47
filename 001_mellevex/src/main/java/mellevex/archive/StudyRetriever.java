package mellevex.archive;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dcprocessing.StudyRemover;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * One study that ArchiveRetrieve gets from its source: this device's own archive (its data folder), a DICOM Q/R
 * provider of this device ("&lt;provider&gt;@&lt;this device&gt;", its AE, HOST and PORT in the Target table, fetched
 * with dcmtk's getscu) or another device (asked by ArchiveRetrieve). The study is then indexed here and forwarded to
 * the device that asked for it and to the move target. It notes what the study had here before, so that a failed
 * retrieval takes back only what it made.
 */
public class StudyRetriever
{
	private final String m_study;
	private final String m_device;
	private final String m_target;
	private final String m_user;
	private String m_peer;
	private boolean m_completed;
	/** The study's storestate before the retrieval, null if it had none. */
	private byte[] m_stateBefore;
	private boolean m_hadFolder;
	/** The study had neither storestate, folder nor row here. */
	private boolean m_isNew;
	/** The files this retrieval put into the study's folder. */
	private final List<String> m_added = new ArrayList<String>();
	private File m_tmp;

	/**
	 * @param deviceId the study's source, e.g. "qrprov@dev2"
	 * @param target the called AE of a C-STORE SCP the study is sent to, or null
	 */
	public StudyRetriever(String study, String deviceId, String target, String user)
	{
		m_study = study;
		m_device = deviceId;
		m_target = target;
		m_user = user;
	}

	/**
	 * Notes what the study has here already: its storestate, its folder and its row.
	 */
	public void initRetrieve() throws IMException
	{
		m_completed = false;
		m_added.clear();
		try {
			m_stateBefore = stateFile().exists() ? Files.readAllBytes(stateFile().toPath()) : null;
			m_hadFolder = RepositoryHandler.getLocation(RepositoryHandler.DATA, m_study) != null;
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select STYIUID from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
			ps.setString(1, m_study);
			try (ResultSet rs = ps.executeQuery()) {
				m_isNew = m_stateBefore == null && !m_hadFolder && !rs.next();
			}
		} catch (IOException | SQLException e) {
			throw new IMException("The state of study " + m_study + " could not be read: " + e);
		}
	}

	/**
	 * @param peerProps the device that asked for the study ("ID"), which gets it forwarded; null for none
	 */
	public void peerDependentSettings(Properties peerProps)
	{
		String peer = peerProps == null ? null : peerProps.getProperty("ID");
		m_peer = peer == null || peer.equals(DotcomConfig.selfId()) ? null : peer;
	}

	/**
	 * A study new here gets a storestate: owned here (from this device's archives) or by the neighbour it comes
	 * from, retrieved, in the default process mode; forced gives a known study the default process mode again.
	 *
	 * @param neighbour the neighbour the study comes from, null for this device's archives
	 */
	public void createOrUpdateStoreState(String neighbour, boolean forced) throws IMException
	{
		Vector<String> changes = new Vector<String>();
		if (m_stateBefore == null)
			changes.addAll(neighbour == null ? List.of("--owner", "yes", "--retrieved", "yes")
					: List.of("--setowner", neighbour, "--retrieved", "yes"));
		if (m_stateBefore == null || forced)
			changes.addAll(List.of("--processmode", IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", "Process")));
		if (changes.isEmpty())
			return;
		StoreState ss = new StoreState(m_study);
		ss.setMode(1);
		ss.modify(changes);
	}

	/**
	 * A study whose files are here already is indexed and forwarded, and needs no more.
	 *
	 * @param peerProps as given to peerDependentSettings
	 */
	public void reindexAndForwardExistingObjects(IMScriptContext context, Properties peerProps) throws IMException
	{
		File[] files = new File(RepositoryHandler.DATA, m_study).listFiles(f -> f.isFile() && !f.getName().startsWith("."));
		if (files == null || files.length == 0)
			return;
		reindex();
		forward(context);
		m_completed = true;
	}

	/**
	 * A study known here but owned by another device (its storestate) is had from that device
	 * (ArchiveRetrieve.rmiGetFromOwner); if that fails, the archive is asked.
	 *
	 * @param neighbour unused: the owner is the storestate's
	 */
	public void checkGetFromOwnerDevice(IMSession session, IMScriptContext context, String neighbour) throws IMException
	{
		if (m_completed || m_stateBefore == null)
			return;
		StoreState ss = new StoreState(m_study);
		ss.load();
		if ("yes".equals(ss.getAttribute("StudyOwner")) || ss.getOwnerDevice() == null)
			return;
		Boolean got;
		try {
			got = ArchiveRetrieve.rmiGetFromOwner(RMISubstitute.getContext(session), m_study);
		} catch (Exception e) {
			Helper.ERRORLOG("StudyRetriever", "Study " + m_study + " could not be had from " + ss.getOwnerDevice() + ": " + Helper.throwable2String(e));
			return;
		}
		if (Boolean.TRUE.equals(got)) {
			forward(context);
			m_completed = true;
		}
	}

	public boolean isCompleted()
	{
		return m_completed;
	}

	public void setCompleted(boolean completed)
	{
		m_completed = completed;
	}

	/**
	 * Fetches the study from the Q/R provider of its source into its folder (C-GET, dcmtk's getscu), indexes and
	 * forwards it. This device's own archive holds no more than its data folder.
	 *
	 * @throws IMException ARCHIVE_GET_UNREACHABLE when the provider is unknown or cannot be asked,
	 *         ARCHIVE_GET_NOT_FOUND when it sends no file of the study
	 */
	public void getFromLocalArchive(IMScriptContext context) throws IMException
	{
		int at = m_device.indexOf('@');
		if (at <= 0)
			throw new IMException("ARCHIVE_GET_NOT_FOUND", new String[] { m_study, m_device });
		String provider = m_device.substring(0, at);
		String[] peer = target("ID", provider);
		m_tmp = new File(IMEnvBase.getEnv("TMP"), "retrieve." + m_study + "." + Helper.getCounter());
		m_tmp.mkdirs();
		Helper.INFOLOG("StudyRetriever: getting " + m_study + " from " + provider + " for " + m_user);
		RunCommandResult got = Helper.runCommandEx(new String[] { "getscu", "-S", "-aet", selfAE(), "-aec", peer[0], "-od", m_tmp.getPath(),
				"-k", "0008,0052=STUDY", "-k", "0020,000d=" + m_study, peer[1], peer[2] }, null);
		if (got.getExitCode() != 0) {
			Helper.ERRORLOG("StudyRetriever", "getscu from " + provider + " failed: " + got.getError());
			throw new IMException("ARCHIVE_GET_UNREACHABLE", new String[] { provider });
		}
		File[] files = m_tmp.listFiles();
		if (files == null || files.length == 0)
			throw new IMException("ARCHIVE_GET_NOT_FOUND", new String[] { m_study, provider });
		String dir = RepositoryHandler.createLocation(RepositoryHandler.DATA, m_study, false);
		try {
			if (dir == null)
				throw new IOException("no folder");
			for (File file : files) {
				Files.move(file.toPath(), new File(dir, file.getName()).toPath());
				m_added.add(file.getName());
			}
		} catch (IOException e) {
			throw new IMException("The files of study " + m_study + " could not be stored: " + e);
		}
		reindex();
		forward(context);
		m_completed = true;
	}

	public String getStudy()
	{
		return m_study;
	}

	public String getDevice()
	{
		return m_device;
	}

	/**
	 * Removes the temporary files; after a failure also what the retrieval made of a study it did not complete: all
	 * of a study new here, else the files it added and the changes of the storestate.
	 */
	public void cleanup(boolean failed)
	{
		if (m_tmp != null)
			Helper.removeDirectoryRecursively(m_tmp.getPath());
		m_tmp = null;
		if (!failed || m_completed)
			return;
		if (m_isNew) {
			if (!StudyRemover.nukeStudy(null, m_study, DotcomConfig.selfId(), null, true))
				Helper.ERRORLOG("StudyRetriever", "Study " + m_study + " could not be removed after its failed retrieval");
			return;
		}
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("delete from " + IMEnvBase.getEnv("OBJECTTBL") + " where STYIUID=? and FNAME=?");
			for (String name : m_added) {
				new File(RepositoryHandler.DATA, m_study + "/" + name).delete();
				ps.setString(1, m_study);
				ps.setString(2, name);
				ps.executeUpdate();
			}
			if (!m_hadFolder)
				RepositoryHandler.removeResource(RepositoryHandler.DATA, m_study);
			if (m_stateBefore != null)
				Files.write(stateFile().toPath(), m_stateBefore);
			else
				stateFile().delete();
		} catch (IOException | SQLException e) {
			Helper.ERRORLOG("StudyRetriever", "Study " + m_study + " could not be put back after its failed retrieval: " + e);
		}
	}

	private File stateFile()
	{
		return new File(IMEnvBase.getEnv("DICOM_VAR") + "/state/" + m_study + ".rec");
	}

	private static String selfAE()
	{
		return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "AETitle", "MELLEVEX");
	}

	/**
	 * @return AE, HOST and PORT of the Target row whose column has the value
	 * @throws IMException ARCHIVE_GET_UNREACHABLE if there is none
	 */
	private static String[] target(String column, String value) throws IMException
	{
		try {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select AE, HOST, PORT from " + IMEnvBase.getEnv("TARGETTBL") + " where " + column + "=?");
			ps.setString(1, value);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					return new String[] { rs.getString(1), rs.getString(2), rs.getString(3) };
			}
		} catch (SQLException e) {
			Helper.ERRORLOG("StudyRetriever", "The Target row of " + value + " could not be read: " + e);
		}
		throw new IMException("ARCHIVE_GET_UNREACHABLE", new String[] { value });
	}

	private void reindex() throws IMException
	{
		RunCommandResult indexed = Helper.runCommandEx(new String[] { IMEnvBase.getEnv("CASES_HOME") + "/reindexStudy.sh", "-b", m_study }, null);
		if (indexed.getExitCode() != 0) {
			Helper.ERRORLOG("StudyRetriever", "Indexing study " + m_study + " failed: " + indexed.getError());
			throw new IMException("ARCHIVE_GET_ERROR_RETRIEVE", new String[0]);
		}
	}

	/**
	 * Forwards the study to the device that asked for it, and sends it to the move target (dcmtk's storescu).
	 */
	private void forward(IMScriptContext context) throws IMException
	{
		if (m_peer != null)
			StudyForwarder.forwardStudy(context, m_study, m_peer, null, false, null);
		if (m_target == null)
			return;
		String[] scp = target("AE", m_target);
		RunCommandResult sent = Helper.runCommandEx(new String[] { "storescu", "-aet", selfAE(), "-aec", m_target, "+sd",
				scp[1], scp[2], new File(RepositoryHandler.DATA, m_study).getPath() }, null);
		if (sent.getExitCode() != 0) {
			Helper.ERRORLOG("StudyRetriever", "Sending " + m_study + " to " + m_target + " failed: " + sent.getError());
			throw new IMException("ARCHIVE_GET_UNREACHABLE", new String[] { m_target });
		}
	}
}
