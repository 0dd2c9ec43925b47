package mellevex.types.flag;

import mellevex.imsession.IMEnv;
import mellevex.types.IMType;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The type of the user rights field: a string of one-letter rights.
 */
public class IMTypeur extends IMType
{
	/**
	 * The rights known: '@' and 'X' administration, 'A' and '1' study administration, 'O' the basic right,
	 * 'R' report, 'G' approve, 'T' forward.
	 */
	private static final String ALLRIGHTS = "@XA1ORGT";

	/**
	 * @return all the rights, as for the system user
	 */
	public static String fullRight()
	{
		return ALLRIGHTS;
	}

	/**
	 * @return rights (null for none) with the rights every user is given (optForcedRights of security.rec) added
	 */
	public static String applyForcedRights(String rights)
	{
		Set<String> set = rightsToSet(rights);
		set.addAll(rightsToSet(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optForcedRights", "")));
		return setTotRights(set);
	}

	/**
	 * @return the one-letter rights of a rights string (null for none), in their order, as a modifiable set
	 */
	public static Set<String> rightsToSet(String rights)
	{
		Set<String> set = new LinkedHashSet<String>();
		if (rights != null) {
			for (int i = 0; i < rights.length(); i++)
				set.add(String.valueOf(rights.charAt(i)));
		}
		return set;
	}

	/**
	 * @return the rights string of a set of rights
	 */
	public static String setTotRights(Set<String> rights)
	{
		StringBuilder sb = new StringBuilder();
		for (String right : rights)
			sb.append(right);
		return sb.toString();
	}
}
