package mellevex.tables;

import java.util.HashMap;
import java.util.Map;

/**
 * The pages that edit a list's fields, filters and sorts, and the colors of the pages.
 */
public class TableProperties
{
	private static final Map<String, String> COLORS = new HashMap<String, String>();
	static {
		COLORS.put("BodyText", "#000000");
		COLORS.put("BodyLink", "#0000c0");
		COLORS.put("BodyVlink", "#600080");
		COLORS.put("StudyRowBg", "#f4f4f4");
		COLORS.put("FieldEditRow", "#e4e4e4");
		COLORS.put("FilEditSelector", "#ffffff");
	}

	public TableProperties()
	{
	}

	/**
	 * @return the color of the named page element, black for an unknown one
	 */
	public String getColor(String name)
	{
		return COLORS.getOrDefault(name, "#000000");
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
