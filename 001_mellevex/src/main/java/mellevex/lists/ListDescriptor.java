package mellevex.lists;

/**
 * The saved list that a list page shows, if any: its type, owner and name, and its state. A request names a saved
 * list by the parameter cList_&lt;type&gt;=&lt;owner&gt;/&lt;name&gt; (lists of type FOLDER are folders); the
 * parameter cListState tells a new compound list ("new") or a saved list shown with changes ("custom").
 */
public class ListDescriptor
{
	/** The list type of folders. */
	public static final int FOLDER = 1;

	private final int m_listType;
	private final String m_listOwner;
	private final String m_listName;
	private final String m_state;

	/**
	 * No list.
	 */
	public ListDescriptor()
	{
		this(0, null, null, null);
	}

	public ListDescriptor(int listType, String listOwner, String listName, String state)
	{
		m_listType = listType;
		m_listOwner = listOwner;
		m_listName = listName;
		m_state = state;
	}

	public boolean isStateSaved()
	{
		return m_listName != null && m_listType != FOLDER;
	}

	public boolean isStateFolder()
	{
		return m_listName != null && m_listType == FOLDER;
	}

	public boolean isStateNewCompound()
	{
		return "new".equals(m_state);
	}

	public boolean isStateCustom()
	{
		return "custom".equals(m_state);
	}

	public int getListType()
	{
		return m_listType;
	}

	public String getListOwner()
	{
		return m_listOwner;
	}

	public String getListName()
	{
		return m_listName;
	}
}
