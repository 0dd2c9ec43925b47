package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Properties;
import java.util.Set;

/**
 * will get the actual fieldNames.rec file from the source device and store as
 * there, too
 * 
 * 
 */
public class ProliferateFieldNamesRec extends ProliferateItem {

	public final static String CALLNAME = "Proliferate.FieldNamesRec";

	private final static long serialVersionUID = 1L;

	private static final String LOG_IDENTIFICATION = "ProliferateFieldNamesRec";

	private Properties m_content;
	
	/**
	 * Computed once, when the class loads, from the CONF environment value.
	 */
	public final static String FNAME = HELPER.getEnv("CONF") + "/fieldNames.rec";
	

	public ProliferateFieldNamesRec() {
		// The file is read as soon as the object is built. The context is null, which this
		// prepareForSending never uses.
		prepareForSending(null);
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
	 * reads the fieldNames.rec in {@link #m_content} on the source.
	 * 
	 * @return 0
	 */
	@Override
	public int prepareForSending(RMIContext rmiContext) {
		m_content = HELPER.readIMProps(FNAME);
		return 0;
	}

	/**
	 * will store the {@link #m_content} as the (copy of the) fieldNames.rec on
	 * the target
	 * 
	 * @return result of operation
	 */
	@Override
	public int runLocal(RMIContext rmiContext) {
		return RmiSubstituteStub.getPhonebook().storeFieldNamesRec(
				rmiContext, m_content, LOG_IDENTIFICATION);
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
	 * @return ""
	 * @see com.calretro.rmisubstitute.call.proliferate.ProliferateItem#getDuplicateID()
	 */
	@Override
	public String getDuplicateID() {
		// Every instance returns the same empty ID, so all of them count as duplicates of each
		// other.
		return "";
	}

}
