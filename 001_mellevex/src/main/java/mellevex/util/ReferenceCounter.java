package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The references to a resource (a study, or "study/object" for an object): who holds it and how often. They are
 * kept in the file ${REFCOUNT_VAR}/&lt;type&gt;/&lt;hashed study&gt;[/&lt;object&gt;] (DirHash), a line
 * "#comment" first, then a line REFERRER="&lt;referrer&gt;" &lt;count&gt; per referrer. A resource without references
 * has no file.
 */
public class ReferenceCounter
{
	private static final Pattern LINE = Pattern.compile("REFERRER=\"(.*)\" (\\d+)");

	private final File m_file;
	private final Hashtable<String, Integer> m_referrers = new Hashtable<String, Integer>();
	private String m_comment;

	public ReferenceCounter(String type, String resource)
	{
		int slash = resource.indexOf('/');
		String study = slash < 0 ? resource : resource.substring(0, slash);
		String hashed = DirHash.getHashed(study);
		m_file = new File(IMEnvBase.getEnv("REFCOUNT_VAR") + "/" + type + "/"
				+ (slash < 0 ? hashed.substring(0, hashed.length() - 1) : hashed + resource.substring(slash + 1)));
	}

	/**
	 * Reads the references anew; a missing file means none.
	 */
	public void load() throws IOException
	{
		m_referrers.clear();
		m_comment = null;
		if (!m_file.exists())
			return;
		for (String line : Files.readAllLines(m_file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#")) {
				m_comment = line.substring(1);
			} else {
				Matcher m = LINE.matcher(line);
				if (m.matches())
					m_referrers.put(m.group(1), Integer.valueOf(m.group(2)));
			}
		}
	}

	private void store() throws IOException
	{
		if (m_referrers.isEmpty()) {
			Files.deleteIfExists(m_file.toPath());
			return;
		}
		StringBuilder sb = new StringBuilder("#").append(m_comment == null ? "" : m_comment).append('\n');
		for (String referrer : m_referrers.keySet())
			sb.append("REFERRER=\"").append(referrer).append("\" ").append(m_referrers.get(referrer)).append('\n');
		m_file.getParentFile().mkdirs();
		File tmp = new File(m_file.getPath() + ".tmp");
		Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), m_file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	public String getComment()
	{
		return m_comment;
	}

	public Enumeration<String> referrers()
	{
		return m_referrers.keys();
	}

	public Hashtable<String, Integer> copyReferrers()
	{
		return new Hashtable<String, Integer>(m_referrers);
	}

	public boolean containsReferrer(String referrer)
	{
		return m_referrers.containsKey(referrer);
	}

	/**
	 * Removes the referrer with all its counts and writes the references.
	 */
	public void removeReferrer(String referrer) throws IOException
	{
		synchronized (ReferenceCounter.class) {
			load();
			m_referrers.remove(referrer);
			store();
		}
	}

	/**
	 * Adds one count for each referrer to insert and removes each referrer to delete, in one write of the file.
	 *
	 * @param comment0 unused, kept for the callers' form
	 * @param comment the comment the file gets; null keeps the one it has
	 * @return false if the references could not be written
	 */
	public boolean batch(String comment0, Vector<String> insertReferrers, Collection<String> deleteReferrers, String comment)
	{
		synchronized (ReferenceCounter.class) {
			try {
				load();
				if (insertReferrers != null)
					for (String referrer : insertReferrers)
						m_referrers.merge(referrer, 1, Integer::sum);
				if (deleteReferrers != null)
					m_referrers.keySet().removeAll(deleteReferrers);
				if (comment != null)
					m_comment = comment;
				store();
				return true;
			} catch (IOException e) {
				Helper.ERRORLOG("ReferenceCounter", m_file + ": " + Helper.throwable2String(e));
				return false;
			}
		}
	}

	/**
	 * Adds a count of the referrer to the resource.
	 */
	public static void createReference(String type, String resource, String referrer)
	{
		Vector<String> insert = new Vector<String>();
		insert.add(referrer);
		new ReferenceCounter(type, resource).batch(null, insert, null, null);
	}

	/**
	 * Takes one count of the referrer from the resource; the referrer goes when it has no count left.
	 *
	 * @return false if the references could not be read or written
	 */
	public static boolean removeReference(String type, String resource, String referrer)
	{
		ReferenceCounter rc = new ReferenceCounter(type, resource);
		synchronized (ReferenceCounter.class) {
			try {
				rc.load();
				Integer count = rc.m_referrers.get(referrer);
				if (count != null && count > 1)
					rc.m_referrers.put(referrer, count - 1);
				else
					rc.m_referrers.remove(referrer);
				rc.store();
				return true;
			} catch (IOException e) {
				Helper.ERRORLOG("ReferenceCounter", rc.m_file + ": " + Helper.throwable2String(e));
				return false;
			}
		}
	}
}
