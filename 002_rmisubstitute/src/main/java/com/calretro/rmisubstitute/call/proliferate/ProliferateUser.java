/*
 * Carries a user name and a new-user flag as string properties of a call aimed at the PCB peer
 * types. Preparing and running locally do nothing and return 0, and a null duplicate ID marks no
 * duplicates to remove.
 */
package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;

import java.util.Set;

public class ProliferateUser extends ProliferateItem {

	public final static String CALLNAME = "Proliferate.User";

	private final static long serialVersionUID = 1L;

	private static final String LOG_IDENTIFICATION = "ProliferateUser";

	public static final String ISNEW = "isnew";
	public static final String USER = "user";

	private String m_expr;

	ProliferateUser() {
	}

	public ProliferateUser(String user, boolean isNew) {
		m_params.setProperty(USER, user);
		// The flag is stored as the text "true" or "false".
		m_params.setProperty(ISNEW, isNew ? "true" : "false");
	}

	/**
	 * 
	 * @return {@link RmiPeerType#PCB}
	 */
	@Override
	public Set<RmiPeerType> getDevTypesToCall() {
		return RmiPeerType.PCB;
	}

	/**
	 * nothing to prepare
	 * 
	 * @return 0
	 */
	@Override
	public int prepareForSending(RMIContext rmiContext) {
		return 0;
	}

	@Override
	public int runLocal(RMIContext rmiContext) {
		
		// Nothing is done with the stored user properties here, and the call reports success.
		return 0;
	}

	/** 
	 * 
	 * @return {@link #CALLNAME}
	 */
	@Override
	public String getCallName() {
		return CALLNAME;
	}

	/** 
	 * 
	 * @return null (no duplicates to remove)
	 */
	@Override
	public String getDuplicateID() {
		return null;
	}


}
