package mellevex.imtables.reportdelete;

import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMBaseFieldManager;

/**
 * The fields of the list of a study's reports to delete (Field), which no table holds.
 */
public class DeleteReportsFM extends IMBaseFieldManager
{
	private final String[] m_colids;

	public DeleteReportsFM(String[] colids)
	{
		super(IMEnvBase.getEnv("FIELDSTBL"), IMEnvBase.getEnv("TYPESTBL"), new String[0]);
		m_colids = colids;
	}

	@Override
	public String[] getFields()
	{
		return m_colids;
	}
}
