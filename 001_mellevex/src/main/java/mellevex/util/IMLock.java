package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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

	private IMLock(String name, IMSession session, String lockId)
	{
		m_file = new File(IMEnvBase.getEnv("LOCK_VAR"), name);
		m_lockId = lockId;
		m_user = session == null ? IMSession.SYSTEMUSERID : session.getRegID();
	}

	/**
	 * @return the study's lock with a new id
	 */
	public static IMLock createLocalStudyLock(String study, IMSession session)
	{
		return createLocalStudyLock(study, session, System.currentTimeMillis() + "_" + Helper.getCounter());
	}

	/**
	 * @param remoteOwner the id of the lock
	 */
	public static IMLock createLocalStudyLock(String study, IMSession session, String remoteOwner)
	{
		return new IMLock("r_" + study, session, remoteOwner);
	}

	/**
	 * @return the id of the lock holding the file, or null if there is none
	 */
	private String holder()
	{
		try {
			return Files.readAllLines(m_file.toPath(), StandardCharsets.UTF_8).get(0);
		} catch (IOException | IndexOutOfBoundsException e) {
			return null;
		}
	}

	private void write() throws IOException
	{
		Files.write(m_file.toPath(), (m_lockId + "\n" + m_user + "\n").getBytes(StandardCharsets.UTF_8));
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
}
