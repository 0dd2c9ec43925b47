/*
 * Holds a merge flag for each field name, read from a configuration file. getHardFields and
 * getSoftFields split the field names by MergeFlag.isTemporary.
 */
package mellevex.dcprocessing;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

/**
 * A merge configuration: lines "FIELD FLAG" (see MergeFlag); blank lines and lines starting with '#' are skipped.
 */
public class MergeConfiguration
{
	private final Hashtable<String, MergeFlag> m_config = new Hashtable<String, MergeFlag>();

	public void load(File file) throws IOException
	{
		// Each call adds to the entries already held, and a later line for the same field
		// overwrites the earlier one.
		for (String line : Files.readAllLines(file.toPath())) {
			// Trimming first keeps leading blanks from making an empty first token. A blank line
			// splits to one token and is skipped.
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2 && !parts[0].startsWith("#"))
				m_config.put(parts[0], new MergeFlag(parts[1]));
		}
	}

	/**
	 * @return the flags by field
	 */
	public Hashtable getConfig()
	{
		// This returns the live table, not a copy.
		return m_config;
	}

	public String[] getHardFields()
	{
		return getFields(false);
	}

	public String[] getSoftFields()
	{
		return getFields(true);
	}

	/**
	 * When temporary is true this gives the soft (S) fields, otherwise the hard ones. The TreeSet
	 * sorts them, so A:S, C:H, B:S gives soft fields ["A","B"].
	 */
	private String[] getFields(boolean temporary)
	{
		TreeSet<String> fields = new TreeSet<String>();
		for (Map.Entry<String, MergeFlag> entry : m_config.entrySet())
			if (entry.getValue().isTemporary() == temporary)
				fields.add(entry.getKey());
		return fields.toArray(new String[0]);
	}
}
