package mellevex.imsession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The environment of a device: each variable comes from the process environment, else from the defaults file
 * device.env beside this class. A "${NAME}" in a default stands for the variable NAME; DEVICE_HOME, the device's
 * folder, defaults to the working directory; MELLEVEX_HOME, the project's folder, to the one above the module
 * whose classes run the device.
 */
public class IMEnvBase
{
	private static final Properties DEFAULTS = new Properties();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

	static {
		try (InputStream is = IMEnvBase.class.getResourceAsStream("device.env")) {
			DEFAULTS.load(is);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getEnv(String name)
	{
		String value = System.getenv(name);
		if (value != null)
			return value;
		if ("DEVICE_HOME".equals(name))
			return new File(System.getProperty("user.dir")).getAbsolutePath();
		if ("MELLEVEX_HOME".equals(name))
			return projectHome();
		value = DEFAULTS.getProperty(name);
		if (value == null)
			return null;
		Matcher m = VARIABLE.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(getEnv(m.group(1)))));
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * @return every variable of the environment: the process environment and the defaults, for the programs that
	 *         the device runs
	 */
	public static Map<String, String> getEnvironment()
	{
		Map<String, String> env = new HashMap<String, String>(System.getenv());
		for (String name : DEFAULTS.stringPropertyNames())
			env.put(name, getEnv(name));
		env.put("DEVICE_HOME", getEnv("DEVICE_HOME"));
		env.put("MELLEVEX_HOME", getEnv("MELLEVEX_HOME"));
		return env;
	}

	private static String projectHome()
	{
		try {
			File classes = new File(IMEnvBase.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return classes.getParentFile().getParentFile().getParent();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}
}
