package mellevex.imtables;

import mellevex.imsession.IMSession;

/**
 * The fields of the user lists (the Userlist table): LUSR the list's user, LLST its name, LITM an item.
 */
public class UserListFieldManager
{
	/**
	 * @return the default fields of the lists page: a user with right A sees the lists of every user, with their user
	 */
	public static String[] getFields(IMSession session)
	{
		if (session.regRights != null && session.regRights.indexOf('A') != -1)
			return new String[] { "LUSR", "LLST", "LITM" };
		return new String[] { "LLST", "LITM" };
	}
}
