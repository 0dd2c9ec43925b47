package mellevex.util;

import com.calretro.rmisubstitute.param.RmiLockDescriptor;
import com.calretro.rmisubstitute.param.RmiLockResult;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

/**
 * A lock that the device's sessions and tasks share: the file ${LOCK_VAR}/&lt;name&gt; (a study's lock is
 * "r_&lt;study&gt;") holds the id of the lock holding it and its user. A lock is known by its id, so that a lock
 * made again with that id (e.g. by another call) releases it.
 */
public class IMLock
{
	private static final int RETRY_MILLIS = 10;

	private final File m_file;
	private final String m_lockId;
	private final String m_user;
	private final String m_sessionId;

	/**
	 * A new lock of the name.
	 */
	public IMLock(String name, IMSession session)
	{
		this(name, session, Lock.generateID());
	}

	IMLock(String name, IMSession session, String lockId)
	{
		m_file = new File(IMEnvBase.getEnv("LOCK_VAR"), name);
		m_lockId = lockId;
		m_user = session == null ? IMSession.SYSTEMUSERID : session.getRegID();
		m_sessionId = session == null ? null : session._sid;
	}

	/** What a study lock is asked to do. */
	public enum StudyLockOper
	{
		LOCK, UNLOCK
	}

	/**
	 * @return the study's lock with the id the session holds it with (its IMLockID, else the lock of its sid), else
	 *         a new one
	 */
	public static IMLock createLocalStudyLock(String study, IMSession session)
	{
		String held = sessionLockID(session, study);
		return createLocalStudyLock(study, session, held != null ? held : Lock.generateID());
	}

	private static String sessionLockID(IMSession session, String study)
	{
		String id = session == null || session.sessionVariables == null ? null : session.sessionVariables.getProperty("IMLockID");
		return id != null ? id : getLockIDFromIS(session, study);
	}

	/**
	 * @return the parameter ("cIMLockID=id") that passes the session's lock to another device, or null if it holds
	 *         none
	 * @param p the headers of the request, which need nothing more
	 */
	public static String getPassLockID(IMSession session, Properties p)
	{
		String id = session.sessionVariables == null ? null : session.sessionVariables.getProperty("IMLockID");
		return id == null ? null : "cIMLockID=" + Helper.URLEncode(id);
	}

	/**
	 * @param remoteOwner the id of the lock, null for a new one
	 */
	public static IMLock createLocalStudyLock(String study, IMSession session, String remoteOwner)
	{
		return new IMLock("r_" + study, session, remoteOwner != null ? remoteOwner : Lock.generateID());
	}

	/**
	 * @return the lines of the lock file (the id of the lock holding it, its user, its session), or null if there is
	 *         none
	 */
	private static List<String> read(File file)
	{
		try {
			return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @return the id of the lock holding the file, or null if there is none
	 */
	private String holder()
	{
		List<String> lines = read(m_file);
		return lines == null || lines.isEmpty() ? null : lines.get(0);
	}

	private void write() throws IOException
	{
		Files.write(m_file.toPath(), (m_lockId + "\n" + m_user + "\n" + m_sessionId + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the id of the study's lock if the session holds it (as its request's saved locks, cLocks, name it, else
	 *         as this device's lock file does), else null
	 */
	public static String getLockIDFromIS(IMSession session, String study)
	{
		String[] locks = session == null || session.imRequest == null ? null : session.imRequest.getVals("cLocks");
		for (String lock : locks == null ? new String[0] : locks)
			if (lock.startsWith(Helper.URLEncode(study) + ","))
				return Helper.URLDecode(lock.substring(lock.indexOf(',') + 1));
		List<String> lines = read(new File(IMEnvBase.getEnv("LOCK_VAR"), "r_" + study));
		return lines != null && lines.size() > 2 && session != null && lines.get(2).equals(session._sid) ? lines.get(0) : null;
	}

	/**
	 * Locks the study for the session (with the lock it holds, else a new one), or releases the session's lock.
	 *
	 * @return OK with the lock's id, or FAILED when another lock holds the study
	 */
	public static RmiLockResult lockStudy(IMSession session, String study, IMLock.StudyLockOper oper)
	{
		return lockStudy(session, study, oper, sessionLockID(session, study));
	}

	/**
	 * Locks the study with the lock of the id (a new one for null), or releases that lock.
	 */
	public static RmiLockResult lockStudy(IMSession session, String study, IMLock.StudyLockOper oper, String lockId)
	{
		if (oper == StudyLockOper.UNLOCK) {
			if (lockId != null)
				createLocalStudyLock(study, session, lockId).unlock();
			return new RmiLockResult(RmiLockResult.ResultStatus.OK, lockId);
		}
		String id = createLocalStudyLock(study, session, lockId != null ? lockId : Lock.generateID()).lock(0);
		return new RmiLockResult(id == null ? RmiLockResult.ResultStatus.FAILED : RmiLockResult.ResultStatus.OK, id);
	}

	/**
	 * @return true if this lock holds its file
	 */
	public boolean checkLock()
	{
		return m_lockId.equals(holder());
	}

	/**
	 * Gives result the holder of the lock: its user (IMLockOwner) and the age of the lock in milliseconds
	 * (IMLockAge); nothing if none holds it.
	 */
	public void getLockInfo(Properties result)
	{
		List<String> lines = read(m_file);
		if (lines != null && lines.size() > 1) {
			result.setProperty("IMLockOwner", lines.get(1));
			result.setProperty("IMLockAge", String.valueOf(System.currentTimeMillis() - m_file.lastModified()));
		}
	}

	/**
	 * @return the holder of the lock: its age in milliseconds, user and id; locked if another lock holds it, locked
	 *         even by me if any lock does
	 */
	public RmiLockDescriptor getRmiLockDescriptor()
	{
		List<String> lines = read(m_file);
		if (lines == null || lines.isEmpty())
			return new RmiLockDescriptor(null, null, null, null, false, false);
		String user = lines.size() > 1 ? lines.get(1) : null;
		return new RmiLockDescriptor(System.currentTimeMillis() - m_file.lastModified(), user, null, lines.get(0),
				!m_lockId.equals(lines.get(0)), true);
	}

	/**
	 * Takes the lock if no other lock holds it, without waiting.
	 *
	 * @return the lock's id, or null if another lock holds it
	 */
	public String lock()
	{
		return lock(0);
	}

	/**
	 * Takes the lock, waiting while another lock holds it.
	 *
	 * @param timeout milliseconds to wait at most
	 * @return the lock's id, or null if another lock held it all the time
	 */
	public String lock(int timeout)
	{
		long end = System.currentTimeMillis() + timeout;
		m_file.getParentFile().mkdirs();
		do {
			try {
				if (m_file.createNewFile()) {
					write();
					return m_lockId;
				}
				if (m_lockId.equals(holder()))
					return m_lockId;
				Thread.sleep(RETRY_MILLIS);
			} catch (IOException | InterruptedException e) {
				Helper.ERRORLOG("IMLock", m_file + ": " + Helper.throwable2String(e));
				return null;
			}
		} while (System.currentTimeMillis() < end);
		return null;
	}

	/**
	 * Takes the lock even if another lock holds it.
	 *
	 * @return the lock's id, or null if the lock file could not be written
	 */
	public String breakLock()
	{
		try {
			m_file.getParentFile().mkdirs();
			write();
			return m_lockId;
		} catch (IOException e) {
			Helper.ERRORLOG("IMLock", m_file + ": " + Helper.throwable2String(e));
			return null;
		}
	}

	/**
	 * Releases the lock if this lock holds it.
	 */
	public void unlock()
	{
		if (m_lockId.equals(holder()))
			m_file.delete();
	}

	/**
	 * Releases the lock if this lock holds it; breaks it (whoever holds it) if remove.
	 *
	 * @return true if none holds the lock afterwards
	 */
	public boolean unlock(boolean remove)
	{
		if (remove)
			m_file.delete();
		else
			unlock();
		return !m_file.exists();
	}
}
