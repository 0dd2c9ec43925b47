package mellevex.imtables.reportdelete;

/**
 * A report of a study is one of its interpretations or an external report.
 */
public enum ReportType
{
	REPORT, EXTERNAL
}
