package mellevex.checkintegrity;

import mellevex.jsputil.StudyToolbox;

/**
 * The archive side of a study's integrity check.
 */
public class ArchiveChecker
{
	private ArchiveChecker()
	{
	}

	/**
	 * @return true if the study is an order (its Dcstudy row has MAINST &lt; 0): an order has no objects to archive
	 */
	static boolean isOrder(String study)
	{
		return StudyToolbox.isOrder(study);
	}
}
