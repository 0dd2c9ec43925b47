package mellevex.actions;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A list of studies that a user keeps, by type: the rows of the Userlist table with its type, user and name, one
 * for each item.
 */
public class UserList
{
	private int m_listType;
	private String m_user;
	private String m_listName;

	public int getListType()
	{
		return m_listType;
	}

	public void setListType(int listType)
	{
		m_listType = listType;
	}

	public String getUser()
	{
		return m_user;
	}

	public void setUser(String user)
	{
		m_user = user;
	}

	public String getListName()
	{
		return m_listName;
	}

	public void setList(String name)
	{
		m_listName = name;
	}

	/**
	 * Gives the list the new name; a list this device does not hold stays absent.
	 */
	public void rename(String newName, IMSession session) throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("update Userlist set LISTNAME=? where LISTTYPE=? and USERID=? and LISTNAME=?");
		ps.setString(1, newName);
		ps.setInt(2, m_listType);
		ps.setString(3, m_user);
		ps.setString(4, m_listName);
		ps.executeUpdate();
		m_listName = newName;
	}
}
