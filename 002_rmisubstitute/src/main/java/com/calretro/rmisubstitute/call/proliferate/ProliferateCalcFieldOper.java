package com.calretro.rmisubstitute.call.proliferate;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RmiPeerType;
import com.calretro.rmisubstitute.RmiSubstituteStub;

import java.util.Set;

/**
 * 
 * will proliferate new/reregister/delete operation for a calculated field
 * contains the expression of the calculated field ({@link #m_expr})
 * 
 */
public class ProliferateCalcFieldOper extends
		com.calretro.rmisubstitute.call.proliferate.ProliferateItem {

	public final static String CALLNAME = "Proliferate.CalcFieldOper";

	private final static long serialVersionUID = 1L;

	private static final String LOG_IDENTIFICATION = "ProliferateCalcFieldOper";

	public static final String CREATE = "create";

	public static final String REREGISTER = "reregister";

	public static final String DELETE = "delete";

	private static final String OP = "OP";
	private static final String COLID = "COLID";
	private static final String LAYOUTTYPE = "LAYOUTTYPE";

	private String m_expr;

	/**
	 * Leaves m_params empty and m_expr null; every property lookup on such an instance returns
	 * null until parameters are set.
	 */
	ProliferateCalcFieldOper() {
	}

	/**
	 * Constructing new instance of {@link ProliferateCalcFieldOper}.
	 * <p>
	 * {@link #m_expr} will filled based on LayoutTYpe and colId.
	 * 
	 * @param op
	 *            operation ({@link #CREATE}, {@link #REREGISTER},
	 *            {@link #DELETE})
	 * @param layoutType
	 * @param colId
	 */
	public ProliferateCalcFieldOper(String op, String layoutType, String colId) {
		// Any op other than the three constants is rejected before anything is stored. A null op
		// also fails here, because equals is called on the constants.
		if (!CREATE.equals(op) && !REREGISTER.equals(op)
				&& !DELETE.equals(op))
			throw new RuntimeException(
					"ProliferateCalcFieldOper called with invalid operation: "
							+ op);
		// Properties rejects null values, so a null op, colId or layoutType throws a
		// NullPointerException here.
		m_params.setProperty(OP, op);
		m_params.setProperty(COLID, colId);
		m_params.setProperty(LAYOUTTYPE, layoutType);
		m_expr = RmiSubstituteStub.getPhonebook().readCalcFieldExpr(layoutType, colId);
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
	 * set {@link #m_expr} based on for parameters
	 * 
	 * @return 0
	 */
	@Override
	public int prepareForSending(RMIContext rmiContext) {
		// m_expr is held outside m_params, so it is re-read here to send the expression stored at
		// send time rather than at construction time.
		m_expr = RmiSubstituteStub.getPhonebook().readCalcFieldExpr(
				m_params.getProperty(LAYOUTTYPE), m_params.getProperty(COLID));
		return 0;
	}

	/**
	 * will insert/update/delete the calculated field in the local CalcField
	 * 
	 * @return result of operation
	 */
	@Override
	public int runLocal(RMIContext rmiContext) {
		return RmiSubstituteStub.getPhonebook().doCalcFieldOper(rmiContext,
				m_params.getProperty(OP), m_params.getProperty(LAYOUTTYPE),
				m_params.getProperty(COLID), m_expr, LOG_IDENTIFICATION);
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
	 * @return layoutType_colId
	 * @see com.calretro.rmisubstitute.call.proliferate.ProliferateItem#getDuplicateID()
	 */
	@Override
	public String getDuplicateID() {
		// For example, layoutType "A" and colId "7" give "A_7". The op is not part of the ID, so a
		// create and a delete of the same field share one ID.
		return m_params.getProperty(LAYOUTTYPE) + "_" + m_params.getProperty(COLID);
	}

	/**
	 * 
	 * @return {@code true}
	 * 
	 * @see com.calretro.rmisubstitute.call.proliferate.ProliferateItem#isPostCollapsed()
	 */
	@Override
	public boolean isPostCollapsed() {
		// Overrides the base default of false.
		return true;
	}

}
