package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/**
 * The data sources of the database's rows for the layouts.
 */
public class DBLayoutFactory
{
	/** The study table, as a layout's source. */
	public static String studyTable = IMEnvBase.getEnv("STUDYTBL");

	/**
	 * @param name the layout's name for the source; every name reads the study table
	 */
	public static DBLayoutDataSource getDefaultDBLDS(IMSession session, String name)
	{
		// The session and the name are passed through unused: the table is the same for every
		// name.
		return new DBLayoutDataSource(session, studyTable);
	}
}
