/*
 * Sends a user-list rename to peers by storing the list type, owner, old name and new name as
 * string properties; runLocal rebuilds a UserList from them and renames it through the current
 * IMSession, returning 0 on success and 1 after recording the exception.
 */
package mellevex.dotcom.proliferate;

import com.calretro.rmisubstitute.RmiPeerType;

import mellevex.actions.UserList;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.util.Set;

public class ProliferateUserListRename extends ProliferateItemObsolete
{
	private static final long serialVersionUID = 1;

	private static final String LISTTYPE = "listType";
	private static final String LISTOWNER = "listOwner";
	private static final String OLDNAME = "oldName"; //old list name.
	private static final String NEWNAME = "newName"; //new Name.

	public Exception m_error;

	ProliferateUserListRename() {
	}

	public ProliferateUserListRename(final UserList list, final String newName) {
		// The type is stored as its decimal string and parsed back with Integer.parseInt in
		// runLocal.
		m_params.setProperty(LISTTYPE, list.getListType()+"");
		m_params.setProperty(LISTOWNER, list.getUser());
		m_params.setProperty(OLDNAME, list.getListName());
		m_params.setProperty(NEWNAME, newName);
	}
	
	@Override
	public Set<RmiPeerType> getDevTypesToCall () {
		return RmiPeerType.PCB;
	}

	@Override
	public int prepareForSending()
	{
		return 0;
	}

	@Override
	public int runLocal()
	{
		final int listType = Integer.parseInt(m_params.getProperty(LISTTYPE));
		final String listOwner = m_params.getProperty(LISTOWNER);
		final String oldName = m_params.getProperty(OLDNAME);
		final String newName = m_params.getProperty(NEWNAME);
		final UserList list = new UserList();
		list.setListType(listType);
		list.setUser(listOwner);
		list.setList(oldName);
		try {
			list.rename(newName, IMSession.getSession());
		} catch (Exception e) {
			m_error = e;
			Helper.defaultCatch(e);
			return 1;
		}
		return 0;
	}

	@Override
	public String getDuplicateID()
	{
		// The new name is left out, so renames of one list share an ID: type 2, owner "ann", old
		// name "friends" gives "2_ann_friends" whatever the target name.
		return m_params.getProperty(LISTTYPE)+"_"+m_params.getProperty(LISTOWNER)+"_"+m_params.getProperty(OLDNAME);
	}
}
