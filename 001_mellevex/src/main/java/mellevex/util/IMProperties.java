package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Properties of a configuration file (*.rec, *.cfg): lines key=value or key="value", '#' starts a comment; a new line
 * of a value is written as backslash and n, a backslash as two.
 */
public class IMProperties extends Properties
{
	/** a backslash and n (a new line) or a second backslash (a backslash) in a value read */
	private static final Pattern UNESCAPE = Pattern.compile("\\\\([\\\\n])");

	public IMProperties()
	{
		super();
	}

	/**
	 * Adds the entries of the file; a missing file leaves the properties unchanged.
	 */
	public void recRead(String fileName)
	{
		Path path = Paths.get(fileName);
		if (!Files.exists(path))
			return;
		try (InputStream is = Files.newInputStream(path)) {
			recLoad(is);
		} catch (IOException e) {
			Helper.ERRORLOG("IMProperties", fileName + ": " + Helper.throwable2String(e));
		}
	}

	/**
	 * Reads the key="value" lines of the stream (UTF-8).
	 */
	public void recLoad(InputStream is) throws IOException
	{
		for (String line : new String(is.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
			line = line.trim();
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0)
				continue;
			String value = line.substring(eq + 1).trim();
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			setProperty(line.substring(0, eq).trim(), UNESCAPE.matcher(value).replaceAll(m -> "n".equals(m.group(1)) ? "\n" : "\\\\"));
		}
	}

	/**
	 * @return the values of a key that holds several, one a line; null if the key is absent
	 */
	public String[] getValues(String key)
	{
		String value = getProperty(key);
		return value == null ? null : value.split("\n");
	}

	/**
	 * @return the values of the key in the file (one a line, or separated by ','), defaultValues if it holds none
	 */
	public static String[] readValuesFromFile(String fileName, String key, String[] defaultValues)
	{
		IMProperties props = new IMProperties();
		props.recRead(fileName);
		return props.getProperty(key) == null ? defaultValues : props.getProperty(key).split("[\n,]");
	}

	/**
	 * @return the values joined by the separator
	 */
	public static String assemble(String[] values, String separator)
	{
		return String.join(separator, values);
	}

	/**
	 * Sets several values of the key, one a line.
	 */
	public void setValues(String key, String[] values)
	{
		setProperty(key, String.join("\n", values));
	}

	/**
	 * Writes the entries as lines key="value", sorted by key, in place of the file (and its folder if needed).
	 *
	 * @return false if the file could not be written
	 */
	public boolean recWrite(String fileName)
	{
		StringBuilder sb = new StringBuilder();
		for (String key : new TreeSet<String>(stringPropertyNames()))
			sb.append(key).append("=\"").append(getProperty(key).replace("\\", "\\\\").replace("\n", "\\n")).append("\"\n");
		try {
			Path path = Paths.get(fileName);
			Files.createDirectories(path.toAbsolutePath().getParent());
			Path tmp = Paths.get(fileName + ".tmp");
			Files.write(tmp, sb.toString().getBytes(StandardCharsets.UTF_8));
			Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return true;
		} catch (IOException e) {
			Helper.ERRORLOG("IMProperties", fileName + ": " + Helper.throwable2String(e));
			return false;
		}
	}
}
