package mellevex.imtables.reportdelete;

/**
 * The columns of the list of a study's reports to delete: a field ID each, and the key of the parsed report that
 * holds its value (none for the values the list makes itself).
 */
public enum Field
{
	ID("RDID", null), TYPE("RDTY", null), STATUS("RDST", "statid"), IMPRESSION("RDIM", "impression");

	public final String colid;
	final String key;

	Field(String colid, String key)
	{
		this.colid = colid;
		this.key = key;
	}
}
