package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * Reads the device's merge configuration, $CONF/merge.cfg, else the default beside this class, again whenever the
 * file read changed.
 */
public class MergeConfigReader
{
	private File m_loadedFile;
	private long m_loadedTime;
	private MergeConfiguration m_configuration = new MergeConfiguration();

	public synchronized void checkAndLoad()
	{
		File file = new File(IMEnvBase.getEnv("CONF"), "merge.cfg");
		try {
			if (!file.exists())
				file = new File(MergeConfigReader.class.getResource("merge.cfg").toURI());
			if (file.equals(m_loadedFile) && file.lastModified() == m_loadedTime)
				return;
			MergeConfiguration configuration = new MergeConfiguration();
			configuration.load(file);
			m_configuration = configuration;
			m_loadedFile = file;
			m_loadedTime = file.lastModified();
		} catch (IOException | URISyntaxException e) {
			Helper.ERRORLOG("MergeConfigReader", file + ": " + Helper.throwable2String(e));
		}
	}

	/**
	 * @return the MergeConfiguration read last (empty before the first read)
	 */
	public synchronized Object getConfiguration()
	{
		return m_configuration;
	}
}
