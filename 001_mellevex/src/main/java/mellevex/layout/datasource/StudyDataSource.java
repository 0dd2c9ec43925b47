package mellevex.layout.datasource;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;
import mellevex.jsputil.StudyToolbox;

/**
 * The data of a study for the layouts.
 */
public class StudyDataSource
{
	/**
	 * @return the session's worklist of the one study
	 */
	public static WorklistResult staticGetWLR(IMSession session, String study)
	{
		return StudyToolbox.getSingleStudyResult(session, study);
	}
}
