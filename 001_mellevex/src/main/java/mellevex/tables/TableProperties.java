package mellevex.tables;

/**
 * The pages that edit a list's fields, filters and sorts.
 */
public class TableProperties
{
	public TableProperties()
	{
	}

	/**
	 * @param name "Fields", "Filter" or "Sorts"
	 * @return the page that edits them
	 */
	public String getPage(String name)
	{
		return "/cases/edit" + name.toLowerCase() + ".jsp";
	}
}
