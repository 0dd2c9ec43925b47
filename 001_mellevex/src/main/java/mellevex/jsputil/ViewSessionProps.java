package mellevex.jsputil;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The properties of a viewer's view session ($LOGIN_TMP/&lt;view session ID&gt;.vsp): the studies it opened, and
 * for each source study the study of the session that is its main study.
 */
public class ViewSessionProps
{
	private final String m_vid;
	public final Set<String> m_openStudies = new LinkedHashSet<String>();
	private final IMProperties m_mainStudies = new IMProperties();

	public ViewSessionProps(String vid)
	{
		m_vid = vid;
	}

	private static File file(String vid)
	{
		return new File(IMEnvBase.getEnv("LOGIN_TMP"), vid + ".vsp");
	}

	/**
	 * @return the saved properties of the view session, or null if it has none
	 */
	public static ViewSessionProps readVSP(String vid)
	{
		if (!file(vid).exists())
			return null;
		IMProperties saved = new IMProperties();
		saved.recRead(file(vid).getPath());
		ViewSessionProps vsp = new ViewSessionProps(vid);
		for (String key : saved.stringPropertyNames()) {
			if (key.equals("OpenStudies"))
				for (String study : saved.getValues(key))
					vsp.m_openStudies.add(study);
			else if (key.startsWith("Main."))
				vsp.m_mainStudies.setProperty(key.substring(5), saved.getProperty(key));
		}
		return vsp;
	}

	/**
	 * @return the main study of the source study in this view session: the first study asked for with it
	 */
	public String getMainStudy(String study)
	{
		m_mainStudies.putIfAbsent(study, study);
		return m_mainStudies.getProperty(study);
	}

	public void saveVSP()
	{
		IMProperties saved = new IMProperties();
		saved.setProperty("OpenStudies", String.join(",", m_openStudies));
		for (String source : m_mainStudies.stringPropertyNames())
			saved.setProperty("Main." + source, m_mainStudies.getProperty(source));
		saved.recWrite(file(m_vid).getPath());
	}
}
