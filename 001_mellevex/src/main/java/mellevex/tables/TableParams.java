/*
 * Holds per-page default list settings (columns, sort order, filters) in static maps filled once
 * at class load, and per-instance list state (fields, sorts, page, page size, refresh, filters,
 * result id) read from a request or a property set. The usual flow is: construct or call
 * initParams to load explicit values, call setDefaults so registered defaults fill only what the
 * request left unset, then ask for link, query or hidden-form fragments. Those fragments come from
 * a cache built lazily by createPassParams. Once built, the cache is reused until
 * reCreatePassParams clears its flag. When the request carries a context value, links and forms
 * pass only that context instead of the individual list parameters.
 */
package mellevex.tables;

import mellevex.dotcom.DotcomConfig;
import mellevex.http.IMRequest;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.DBLDSWrapperSqlResult;
import mellevex.imtables.UserListFieldManager;
import mellevex.lists.ListDescriptor;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.LocalizedMessage;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspWriter;

/////////////////////////////////////////////////////////////////////////////////////
public class TableParams
{
	/**
	 * Column codes per page path; getDefaultFields and the registration check both key off this
	 * map.
	 */
	private static Map<String,String[]> DEFAULTFIELDSMAP = new HashMap<>();
	/**
	 * Sort entries per page, each a field code with an "a_" (ascending) or "d_" (descending)
	 * prefix, as createSortArray also builds them.
	 */
	private static Map<String,String[]> DEFAULTSORTSMAP = new HashMap<>();
	/**
	 * Default filter Properties per page, keyed by field code; pages registered without filters
	 * get an empty Properties.
	 */
	private static Map<String,Properties> DEFAULTFILTERSMAP = new HashMap<>();

	/**
	 * Sentinel compared by equality: while m_page holds it, setDefaultPage may fill it, getPage
	 * reports DEFAULT_PAGE_NUMBER, and no page parameter is passed on.
	 */
	protected static int PAGE_NUMBER_UNDEFINED = -175; // any number to fit a row
	/**
	 * Same sentinel role for m_pageSize, with DEFAULT_PAGE_SIZE as the reported fallback.
	 */
	protected static int PAGE_SIZE_UNDEFINED = -175; // any number to fit a row
	protected static int DEFAULT_PAGE_NUMBER = 1;
	protected static int DEFAULT_PAGE_SIZE = 20;

	static {
		// An empty sorts array is stored as is, so this page gets a non-null but empty default
		// sort.
		registerPage("/archive/dicomdir.jsp", // "Directory"
				new String[] { "SYDT", "PANM", "PAID", "ACCN", "MODY", "DSCR", "NSER", "NOBJ" },
				new String[] {});

		registerPage("/archive/index.jsp", // "Cases"
				new String[] { "DATE", "PANM", "STAT", "MODY", "PAID", "ACCN", "BDYP", "DSCR", "NOBJ", "RSRC" },
				new String[] { "a_PANM" });
		// Only this cases page gets a default DATE filter; the other case lists start unfiltered.
		Properties filt2 = new Properties();
		filt2.setProperty("DATE", "(-24 hours)()()");
		registerPage("/cases/index.jsp", // "Cases"
				filt2,
				new String[] { "DATE", "RCVD", "PANM", "PAID", "STAT", "MODY", "DSCR", "NIMG", "ATNM" },
				new String[] { "d_DATE" });
		registerPage("/cases/lists.jsp",
				new String[] { "LUSR", "LLST", "LITM" },
				new String[] { "a_LUSR", "a_LLST" });
		registerPage("/cases/orders.jsp", // "Order History"
				new String[] { "DATE", "PANM", "MODY", "ONUM" },
				new String[] { "a_DATE" });

		registerPage("/cases/folders.jsp",
				new String[] { "LUSR", "FLDR", "LITM" },
				new String[] { "a_LUSR", "a_FLDR" });

		registerPage("/iface/worklist.jsp", // "Tasks for physician"
				new String[] { "DATE", "PANM", "STAT", "MODY", "DSCR", "PHRF", "PHRD", "NIMG" },
				new String[] { "a_DATE" });

		// Base user columns; the branch below may widen this to six columns.
		String[] list = { "USID", "UNAM", "MAIL", "UGRP", "URGT" };
		try
		{
			// Any failure while reading the parent/child configuration is swallowed, so the page
			// keeps the five-column list.
			if ((DotcomConfig.selfChildren().length > 0)
				|| (DotcomConfig.selfParent() != null))
			{
				list = new String[] { "USID", "UNAM", "MAIL", "UGRP", "URGT", "URES" };
			}
		}
		catch (Throwable e)
		{
		}
		registerPage("/imadmin/users.jsp",
				list,
				new String[] { "a_UNAM" });

		// The GRGI column is registered only when the license check passes; otherwise groups show
		// three columns.
		if (TabBean.hasLicense(8192)) {
			registerPage("/imadmin/groups.jsp", new String[]{"GRID", "GRGT", "GRGI", "GRAT" }, new String[]{"a_GRID"});
		} else {
			registerPage("/imadmin/groups.jsp", new String[]{"GRID", "GRGT", "GRAT" }, new String[]{"a_GRID"});
		}

		registerPage("/imadmin/messages.jsp",
				new String[] { "LUSR", "MESG", "ACTV" },
				new String[] { "a_ACTV", "a_LUSR", "a_MESG" });

		registerPage("/qc/index.jsp", // this is other case search
				new String[] { "DATE", "PANM", "PAID", "ACCN", "MODY" },
				new String[] { "a_DATE" });

		registerPage("/qr/index.jsp", // "QR"
				new String[] { "SYDT", "PANM", "MODY", "PAID", "ACCN", "RSRC" },
				new String[] { "a_SYDT" });

		registerPage("/billing/index.jsp",
				new String[] { "PNAM", "PAID", "ACCN", "DATE", "MODY", "SIZE", "RADI", "INST", "DESC" },
				new String[] { "a_PNAM" });

		registerPage("/imadmin/taskd.jsp",
				new String[] { "TSKP", "TSKR", "TSKT", "TSKM", "TSKS", "TSKC" },
				new String[] { "a_TSKP" });

		registerPage("/iface/archivelist.jsp", // "Cases"
				new String[] { "DATE", "PANM", "STAT", "MODY", "PAID", "ACCN", "RSRC" },
				new String[] { "a_PANM" });

		registerPage("/iface/archivelistExternal.jsp", // "Cases"
				new String[] { "SYDT", "PANM", "MODY", "PAID", "ACCN", "RSRC" },
				new String[] { "a_SYDT" });


		registerPage("/imadmin/dicom.jsp",
				new String[] { "DCNA", "DCPA", "DCRN" },
				new String[] { "a_DCNA" });

		// These filters apply only to oldlogs.jsp; iface/logs.jsp below reuses the same field
		// array but gets an empty filter.
		Properties filt = new Properties();
		filt.setProperty("TaskDT", "(-24 hours)()()");
		filt.setProperty("TLVL", "!\"OBJECT\";\"TIME\"");
		list = new String[] { "TaskDT", "USID", "ACTN", "TLVL", "PANM", "MODA", "Message" };
		registerPage("/imadmin/oldlogs.jsp", // "Logs"
				filt,
				list,
				new String[] { "d_TaskDT" });
		registerPage("/iface/logs.jsp", // "Case Logs"
				list,
				new String[] { "d_TaskDT" });


		// This one Properties object is registered for tasksnew, subjobs and jobs, so all three
		// pages share the same default filter instance. The localized text is read once, at class
		// load.
		filt = new Properties();
		filt.setProperty("1QUE", LocalizedMessage.getSimpleMessage("IMTYPEQU_RUNNING"));
		registerPage("/imadmin/tasksnew.jsp", filt,
				new String[]
				{
					"1JID", "1JNA", "1SID", "1SNA", "1TID", "1QUE", "1PRI", "1RPR", "1BPR", "1DAT", "1TRT",
					"1TYP", "1SCN", "1RET", "1RTI", "PANM", "PAID", "ACCN", "SYDT", "DSCR"
				},
				new String[] { "a_1QUE", "a_1JID", "a_1SID" });

		registerPage("/imadmin/subjobs.jsp", filt,
				new String[]
				{
					"1JID", "1JNA", "1SID", "1SNA", "1QUE", "1TNO", "1PRI", "1RPR", "1DAT", "PANM", "PAID",
					"ACCN", "SYDT", "DSCR"
				},
				new String[] { "a_1JID", "a_1SID" }
		);

		registerPage("/imadmin/jobs.jsp", filt,
				new String[]
				{
					"1JID", "1JNA", "1QUE", "1SNO", "1TNO", "1PRI", "1RPR", "1DAT", "PANM", "PAID", "ACCN",
					"SYDT", "DSCR"
				},
				new String[] { "a_1JID" }
		);


		registerPage("/imadmin/dicom.jsp",
				new String[] { "DCNA", "DCPA", "DCRN" },
				new String[] { "a_DCNA" });

		registerPage("/imadmin/callbacks.jsp",
				new String[] { "CBID", "CBAF", "CBUR", "CBFT", "0LAC" },
				new String[] { "a_CBID" });



		registerPage("/imadmin/doctypes.jsp",
				new String[] {   "DTUI", "DTNA",
								"DTBE", "DTA1", "DTA2", "DTA3", "DTA4", "DTA5", "pg00", "pg01" },
				new String[] { "a_DTUI" });

		// The same field and sort arrays are shared by the scheduler queue page and the scheduler
		// index page.
		String[] fields = new String[]{ "0ZST", "0ZAN", "0NAM", "0HNA", "0FNA",
				"0DNA", "0ZSS", "0ZSE", "0XNA", "0ZMT" };
		String[] sorts  = new String[]{ "a_0ZST", "d_0ZMT" };
		registerPage("/scheduler/orders.jsp", fields, sorts ); // "Scheduler Queue"
		registerPage("/scheduler/index.jsp", fields, sorts );

		registerPage("/scheduler/searchpatient.jsp", new String[] { "0UPI", "0NAM",
				"0BDT", "0SSN" }, new String[] { "a_0UPI" } );

		registerPage("/scheduler/ICD9.jsp", new String[] { "09CO", "09DE", "09TY" }, new String[] { "a_09CO" } ); // "ICD9 Codes Mapping"

		registerPage("/scheduler/devices.jsp",
				new String[] { "0DNA", "0FNA", "0DLO", "0DAE", "0DTY", "0DOD", "0DOF", "0DOT" }, new String[] { "a_0FNA" } );
		registerPage("/scheduler/facilities.jsp",
				new String[] { "0FNA", "0FOD", "0FOF", "0FOT", "0FAD", "0FST", "0FPH", "0FFA" }, new String[] { "a_0FNA" } );
		registerPage("/scheduler/insurers.jsp",
				new String[] { "0INA", "0IOL", "0IOA", "0IFN", "0IPR", "0ICC", "0IPH", "0IMA" }, new String[] { "a_0INA" } ); // "Scheduler Config"
		filt = new Properties();
		// selfId is read once at class initialization, so the default 0LLS filter is fixed for the
		// life of the class.
		filt.setProperty("0LLS", DotcomConfig.selfId());
		filt.setProperty("0LTA", "!\"TIME\"");
		registerPage("/imadmin/logs.jsp",
				filt,
				new String[] { "0LED", "0LUI", "0LAC", "0LTA", "0LLP", "0LSD", "0LMO", "0LIN" }, new String[] { "d_0LED" });

		registerPage("/scheduler/patients.jsp",
			new String[] { "0UPI", "0NAM", "0BDT", "0SSN", "0SEX", "0WEI", "0PAD", "0PHO", "0MAI", "0INA"}, new String[] { "a_0UPI" } );
		registerPage("/scheduler/patients.jsp",
			new String[] { "0UPI", "0NAM", "0BDT", "0SSN", "0PAD", "0PHO", "0MAI", "0PMT"}, new String[] { "d_0PMT" } );

		registerPage("/scheduler/procedures.jsp", new String[] { "0HNA", "0HTY", "0HBP",
				"0HCP", "0HPI", "0HTI", "0HCO", "0HRV" },
				new String[] {  "a_0HNA" } ); // "Procedures"
		registerPage("/scheduler/referrers.jsp", new String[] { "0XNA", "0XPI", "0XCP", "0XOA",
				"0XOP", "0XOF", "0XOE", "0XPE", "0XPM" }, new String[] { "a_0XNA" } );

		registerPage("/imadmin/ldapConfigs.jsp", new String[] { "LDID", "LDSU", "LDSB", "LDUF" }, new String[] { "a_LDID" } );
	}

	/**
	 * Registers a page with an empty default filter.
	 */
	private static void registerPage(String pageImpl, String[] allFields, String[] allSorts){
		registerPage(pageImpl, new Properties(), allFields, allSorts);
	}
	/**
	 * A null filter is replaced with an empty Properties, so getDefaultFilters never returns null
	 * for a registered page. A later call for the same page replaces all three map entries, so the
	 * last registration wins.
	 */
	private static void registerPage(String pageImpl, Properties filter, String[] allFields, String[] allSorts){
		if(filter == null){
			filter = new Properties();
		}
		DEFAULTFILTERSMAP.put(pageImpl, filter);
		DEFAULTFIELDSMAP.put(pageImpl, allFields);
		DEFAULTSORTSMAP.put(pageImpl, allSorts);
	}
	

	/**
	 * Checks only the fields map; registerPage always fills all three maps together.
	 */
	public static boolean isPageRegistered(String pageImpl) {
		return DEFAULTFIELDSMAP.containsKey(pageImpl);
	}


	/**
	 * Returns the registered array itself, not a copy, except for lists.jsp, whose columns come
	 * from UserListFieldManager for the session. Throws a RuntimeException for dcfieldsb.jsp and
	 * for any unregistered page.
	 */
	public static String[] getDefaultFields(String pageImpl, IMSession session){
		if ("/cases/dcfieldsb.jsp".equals(pageImpl)) {
			throw new RuntimeException("Error: Corrupt Context detected.");
		}

		if (! DEFAULTFIELDSMAP.containsKey(pageImpl)) {
			throw new RuntimeException("Error: page "+pageImpl+" missing in TableParams.DEFAULTFIELDSMAP.");
		}

		String[] result = DEFAULTFIELDSMAP.get(pageImpl);
		if (pageImpl.equals("/cases/lists.jsp")) {
			result = UserListFieldManager.getFields(session);
		}
		return result;
	}

	/**
	 * Returns the registered array itself; an unregistered page throws a RuntimeException.
	 */
	public static String[] getDefaultSorts(String pageImpl){
		if(! DEFAULTSORTSMAP.containsKey(pageImpl)){
			throw new RuntimeException("Error: page "+pageImpl+" missing in TableParams.DEFAULTSORTSMAP.");
		}
		return DEFAULTSORTSMAP.get(pageImpl);
	}

	/**
	 * For most pages this returns the registered Properties object itself, so changing it alters
	 * that page's defaults. lists.jsp and folders.jsp, when the session rights contain 'A', get a
	 * fresh Properties with an LUSR filter instead.
	 */
	public static Properties getDefaultFilters(String pageImpl, IMSession session)
	{
		if(! DEFAULTFILTERSMAP.containsKey(pageImpl)){
			throw new RuntimeException("Error: page "+pageImpl+" missing in TableParams.DEFAULTFILTERSMAP.");
		}
		Properties result = DEFAULTFILTERSMAP.get(pageImpl);
		if (pageImpl.equals("/cases/lists.jsp")) {
			// Without 'A' rights the registered, normally empty, default is returned unchanged.
			if (session.regRights.indexOf('A') != -1) {
				result = new Properties();
				// IDs starting with "@" get only the system entry and skip the database lookup.
				if (session.regID.startsWith("@")) {
					result.setProperty("LUSR", "~@system");
				} else {
					String sql = "SELECT AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?";
					// Try-with-resources closes the statement, and JDBC closes its ResultSet with
					// it.
					try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql)) {
						stmt.setString(1, session.regID);
						ResultSet rs = stmt.executeQuery();
						// A matching row prepends the user's group. For example, ID "u1" in group
						// "g1" yields "~g1;~u1;~@system".
						if (rs.next()) {
							result.setProperty("LUSR", "~" + rs.getString("AGROUP") + ";~" + session.regID + ";~@system");
						} else {
							// No matching row, and also any SQLException, falls back to the user's
							// own ID plus the system entry.
							result.setProperty("LUSR", "~" + session.regID + ";~@system");
						}
					} catch (SQLException e) {
						result.setProperty("LUSR", "~" + session.regID + ";~@system");
					}
				}

			}
		}
		if (pageImpl.equals("/cases/folders.jsp")) {
			if (session.regRights.indexOf('A') != -1) {
				// An ID starting with "@" gets an empty filter here, not a system entry as on
				// lists.jsp.
				result = new Properties();
				if (!session.regID.startsWith("@")) {
					result.setProperty("LUSR", "~" + session.regID);
				}
			}
		}


		return result;
	}


	//////////////////////////////////////////////////////////////////////////////
	protected ListDescriptor m_listDesc = new ListDescriptor();
	/**
	 * Column codes to show; stays null until a request, the caller or setDefaults supplies them.
	 * Several methods below dereference it without a null check.
	 */
	protected String[] m_fields;
	/**
	 * Only ever switched on in this class; nothing here resets it.
	 */
	protected boolean m_calcOnDemand = false;
	/**
	 * Set from the list descriptor's custom state during initParams; while true, setDefaultFilters
	 * leaves the filters alone.
	 */
	protected boolean isUnSaved = false;
	public void setCalcOnDemand() {
		m_calcOnDemand = true;
	}
	public boolean isCalcOnDemand() {
		return m_calcOnDemand;
	}

	// incremental list
	protected DBLDSWrapperSqlResult.IncrementalContext m_incrementalContext = null;

	/**
	 * A null or empty name creates a context with no field name; otherwise the context is tied to
	 * the named field.
	 */
	public void setIncremental(String incrFieldName) {
		if ( incrFieldName == null || incrFieldName.length() == 0)
			m_incrementalContext = new DBLDSWrapperSqlResult.IncrementalContext();
		else
			m_incrementalContext = new DBLDSWrapperSqlResult.IncrementalContext(incrFieldName);
	}
	public DBLDSWrapperSqlResult.IncrementalContext getIncrementalContext() {
		return m_incrementalContext;
	}


	// main table name passed in filter links
	protected String m_sMainTable = null;
	public void setMainTable(String sTableName) { m_sMainTable = sTableName; }
	/**
	 * Falls back to the field manager's table name when none was set. The name is appended without
	 * URL encoding, for example "&cMainTable=orders".
	 */
	public String getMainTableParam(TableDescriptor tableDesc)
	{
		String s = m_sMainTable;
		if ( m_sMainTable == null ) {
			s = tableDesc.getFieldManager().getTableName();
		}
		return "&cMainTable=" + s;
	} // end of getMainTableParam()



	protected String[] m_sort;
	/**
	 * Package-visible flag; only disableExtraOrdering changes it.
	 */
	boolean m_bExtraOrderingEnabled = true;
	protected int m_page;
	protected int m_pageSize;
	/**
	 * -1 means no refresh was given; getRefresh reports it as 0 and no cRefr is passed on.
	 */
	protected int m_refreshTime;
	protected Properties m_filters;
	protected Properties m_extraFilters;
	protected String m_id;
	protected String[] m_extraParams;
	//
	protected Properties m_passParams = new Properties();
	/**
	 * Holds the same state as m_passParams but as raw values keyed by the request parameter names,
	 * with no URL encoding; it is filled alongside it in createPassParams.
	 */
	protected IMProperties m_passRmiParams = new IMProperties();
	/**
	 * Cache flag for m_passParams and m_passRmiParams. It is set only at the end of a successful
	 * createPassParams.
	 */
	protected boolean m_passParamsCreated;
	private String m_queryString;
	private IMRequest m_request;
	//
	protected Result.ExpandMode m_expMode = Result.ExpandMode.EXP_NONE;
	//
	protected String[] createSortArray(String sSorts, String strSortName, String strSortDir) {
		// With no cSorts value, the single-sort pair is used. Any non-empty direction gives
		// descending: cSort "DATE" with cDir "desc" gives ["d_DATE"], and with no cDir gives
		// ["a_DATE"]. If both are null the result stays null.
		String[] result = null;
		if (sSorts == null) {
			if (strSortName != null) {
				result = new String[1];
				result[0] = "a_" + strSortName;
				if (null != strSortDir && ! "".equals(strSortDir))
    				result[0] = "d_" + strSortName;
			}
		}
		else {
			String delimiter = ",";
			// A newline switches the delimiter only when it appears after the first character. For
			// example, "a_DATE,d_PANM" splits on commas into two entries.
			if (sSorts.indexOf('\n') > 0) delimiter = "\n";
			StringTokenizer st = new StringTokenizer(sSorts, delimiter);
			// An empty or all-delimiter string gives a zero-length array, not null, so
			// setDefaultSort will then not apply the page default.
			int n = st.countTokens();
			result = new String[n];
			int i = 0;
			while (st.hasMoreTokens())
				result[i++] = st.nextToken();
		}
		return result;
	}

	// used when sorts were passed in a list
	protected String[] createSortArray(String[] sorts, String strSortName, String strSortDir) {
		// A passed array is used as is, without copying or validation; only when it is null does
		// the single-sort pair apply.
		if (sorts != null) return sorts;
		return createSortArray((String)null, strSortName, strSortDir);
	}

	/**
	 * A null, non-numeric or out-of-int-range string makes parseInt throw, and the default is
	 * returned instead.
	 */
	protected int intValue(String str, int defVal) {
		int result = defVal;
		try {
			result = Integer.parseInt(str);
		}
		catch (Throwable e) {}
		return result;
	}

	protected int intValue(String str)
	{
		// -1 matches the refresh sentinel, so a missing or bad cRefr value means no refresh.
		return intValue(str, -1);
	}


	/**
	 * Splits a field list whose entries may hold several codes separated by newlines. Trims each
	 * element of the caller's array in place. For example, ["DATE\nPANM ", " ", "MODY"] gives
	 * ["DATE", "PANM", "MODY"].
	 */
	public static String[] decomposeFields(String[] fieldsNFuncs) {
		String[] result = null;
		try {
			int n = 0;
			String sString;
			for (int i = 0; i < fieldsNFuncs.length; i++) {
				// The first pass counts one slot per non-blank entry plus one per newline in it,
				// so the second pass fills the array exactly. Blank inner lines still take a slot:
				// "A\n\nB" gives ["A", "", "B"].
				sString = (fieldsNFuncs[i] = fieldsNFuncs[i].trim());
				if (!"".equals(sString)) {
					++n;
					int pos = -1;
					while ((pos = sString.indexOf('\n', pos + 1)) != -1) ++n;
				}
			}
			// If every entry is blank, the result stays null rather than an empty array.
			if (n > 0) {
				result = new String[n];
				int j, k;
				n = 0;
				for (int i = 0; i < fieldsNFuncs.length; i++)
					if (!"".equals(sString = fieldsNFuncs[i])) {
						j = 0;
						k = 0;
						while ((k = sString.indexOf('\n', j)) != -1) {
							result[n++] = sString.substring(j, k).trim();
							j = k + 1;
						}
						result[n++] = sString.substring(j).trim();
					}
			}
		}
		catch (Throwable e) {
			// A null array or null element fails during the counting pass, before result is
			// assigned, so the error is logged and null is returned.
			Helper.ERRORLOG("TableParams.decomposeFields", "EXCEPTION:" + Helper.throwable2String(e) + "\nFIELDS: " + Helper.toString(fieldsNFuncs));
		}
		return result;
	}

	/**
	 * Fills in page defaults only where the current values are unset, because each setDefault
	 * method checks for emptiness first. Values read from the request therefore win.
	 */
	public void setDefaults(String pageImpl, IMSession session) {
		if(!session.imRequest.isListExpanded()){
			// Saved, folder and new-compound lists keep their own filters, so page default filters
			// are applied only to other list states.
			if (!session.imRequest.getListDescriptor().isStateSaved()
				&&!session.imRequest.getListDescriptor().isStateFolder() 
				&&!session.imRequest.getListDescriptor().isStateNewCompound()
					) {
				setDefaultFilters(TableParams.getDefaultFilters(pageImpl, session));
			}
			setDefaultFields(TableParams.getDefaultFields(pageImpl, session));
			setDefaultSort(TableParams.getDefaultSorts(pageImpl));
		} else{
			// An expanded list skips field, sort and filter defaults; it only guarantees a
			// non-null filter set.
			if(m_filters == null){
				m_filters = new Properties();
			}
		}
		setDefaultPage(DEFAULT_PAGE_NUMBER);
		setDefaultPageSize(DEFAULT_PAGE_SIZE);
	}
	
	/**
	 * Resets state to "unset" values before reading from the request. When initFromRequest is
	 * true, pageRequest must be non-null, because it is dereferenced below without a check.
	 */
	public void initParams(IMRequest pageRequest, boolean initFromRequest) {
		if (pageRequest != null)
			m_listDesc = pageRequest.getListDescriptor();
		// tolerance issues
		m_fields = null;
		m_sort = null;
		// Sentinel values let setDefaults tell "not given" apart from real values.
		m_page = PAGE_NUMBER_UNDEFINED;
		m_pageSize = PAGE_SIZE_UNDEFINED;
		m_refreshTime = -1;
		m_filters = null;
		m_id = null;
		m_extraParams = null;
		m_passParams.clear();
		m_passParamsCreated = false;

		// store initial request
		m_request = pageRequest;

		if (pageRequest != null) {
			m_queryString = pageRequest.getQueryString();
			m_expMode = Result.ExpandMode.getExpandModeFor(pageRequest.digUpVal("cExpMode"));
		}

		// Callers that skip request parsing still keep the request, query string and expand mode
		// set above.
		if (!initFromRequest) return;

		m_id = pageRequest.getVal("cResultID");
		m_sort = createSortArray(pageRequest.digUpVal("cSorts"), pageRequest.digUpVal("cSort"), pageRequest.digUpVal("cDir"));
		m_page = intValue(pageRequest.getVal("cPage"), PAGE_NUMBER_UNDEFINED);
		m_pageSize = intValue(pageRequest.digUpVal("cPageSize"), PAGE_SIZE_UNDEFINED);
		m_refreshTime = intValue(pageRequest.digUpVal("cRefr"));

		// This reads the list descriptor taken from the request above, so it must come after that
		// assignment.
		isUnSaved = m_listDesc.isStateCustom();

		String[] list = pageRequest.digUpVals("cFields");

		Helper.DEBUG("DBLogs cFields found in request:" + Helper.toString(list));
		// When cFields is absent, m_fields stays null and is left for setDefaultFields to fill.
		if (list != null)
			m_fields = decomposeFields(list);
		
		// Filters are always non-null after this, so setDefaultFilters applies page defaults only
		// if no "qf_" parameter was present.
		m_filters = new Properties();
		for (String paramName : pageRequest.digUpParameterNames()) {
			// The "qf_" prefix is stripped to get the field code: qf_DATE=x becomes the DATE
			// filter with value x. The print and pass methods add the prefix back, so filters
			// survive a round trip.
			if (paramName.startsWith("qf_")) {
				String paramValue = pageRequest.digUpVal(paramName);
				if (paramValue != null)
					m_filters.setProperty(paramName.substring(3), paramValue);
			}
		}
	}

	/**
	 * Reads the same keys as the request-based initParams, but from a property set, and also
	 * clears the RMI cache. A null set leaves every value unset. isUnSaved uses whatever list
	 * descriptor this instance already holds.
	 */
	public void initParams(IMProperties paramValues) {
		// tolerance issues
		m_fields = null;
		m_sort = null;
		m_page = PAGE_NUMBER_UNDEFINED;
		m_pageSize = PAGE_SIZE_UNDEFINED;
		m_refreshTime = -1;
		m_filters = null;
		m_id = null;
		m_extraParams = null;
		m_passParams.clear();
		m_passRmiParams.clear();
		m_passParamsCreated = false;

		if (paramValues == null) return;

		m_id = paramValues.getProperty("cResultID");
		m_sort = createSortArray(paramValues.getValues("cSorts"), paramValues.getProperty("cSort"), paramValues.getProperty("cDir"));
		m_page = intValue(paramValues.getProperty("cPage"), PAGE_NUMBER_UNDEFINED);
		m_pageSize = intValue(paramValues.getProperty("cPageSize"), PAGE_SIZE_UNDEFINED);
		m_refreshTime = intValue(paramValues.getProperty("cRefr"));

		isUnSaved = m_listDesc.isStateCustom();

		String[] list = paramValues.getValues("cFields");

		Helper.DEBUG("DBLogs cFields found in request:" + Helper.toString(list));
		if (list != null)
			m_fields = decomposeFields(list);

		m_filters = new Properties();
		String propName;
		String propValue;
		for (Object paramName : paramValues.keySet()) {
			propName = paramName.toString();
			if (propName.startsWith("qf_")) {
				propValue = paramValues.getProperty(propName);
				if (propValue != null)
					m_filters.setProperty(propName.substring(3), propValue);
			}
		}
	}

	/**
	 * Leaves every value unset and has no request, so extra and local-only parameters print
	 * nothing.
	 */
	public TableParams() {
		initParams(null, false);
	}

	public TableParams(IMRequest pageRequest) {
		initParams(pageRequest, true);
	}
	public TableParams(IMProperties paramValues) {
		initParams(paramValues);
	}

	protected TableParams(IMRequest pageRequest, boolean initFromRequest) {
		initParams(pageRequest, initFromRequest);
	}


    /**
     * The setDefault methods only fill an unset value; the matching set methods overwrite whenever
     * given a non-null value.
     */
    public void setDefaultFields(String[] fields) {
		if ((m_fields == null) && (fields != null))
			m_fields = fields;
    }

    public void setFields(String[] fields) {
		if (fields != null)
			m_fields = fields;
    }

    public void setDefaultSort(String[] sort) {
		if ((m_sort == null) && (sort != null))
			m_sort = sort;
    }

    public void setSort(String[] sort) {
		if (sort != null)
			m_sort = sort;
    }

    /**
     * Fills the page only while it still holds the undefined sentinel.
     */
    public void setDefaultPage(int page) {
		if (m_page == PAGE_NUMBER_UNDEFINED)
			m_page = page;
    }

    /**
     * Overwrites unconditionally, including with the sentinel, which makes the page undefined
     * again.
     */
    public void setPageDirectly(int page) {
			m_page = page;
    }

    public void setDefaultPageSize(int pageSize) {
		if (m_pageSize == PAGE_SIZE_UNDEFINED)
			m_pageSize = pageSize;
    }

    public void setPageSize(int pageSize) {
			m_pageSize = pageSize;
    }

    /**
     * Applies only when no refresh was given and the default is positive; zero or negative
     * defaults are ignored.
     */
    public void setDefaultRefreshTime(int time) {
		if ((m_refreshTime == -1) && (time > 0))
			m_refreshTime = time;
    }

    /**
     * Skipped when filters already exist or the list is in custom state. The Properties object
     * passed in is kept by reference, not copied.
     */
    public void setDefaultFilters(Properties filters) {
		if (((m_filters == null) || (m_filters.size() == 0))
			&& (filters != null) && !isUnSaved)
			m_filters = filters;
    }

    public void setFilters(Properties filters) {
		if (filters != null)
			m_filters = filters;
    }

	public void setExtraFilters(Properties filters) {
		if (filters != null)
			m_extraFilters = filters;
	}
	
	public Properties getExtraFilters() {
		return m_extraFilters;
	}

    public void setExtraParams(String[] extraParams) {
			m_extraParams = extraParams;
    }

    /**
     * Updates the cached fragment and RMI entry directly, without clearing the cache flag, so a
     * cache built earlier picks up the new ID.
     */
    public void setResultID(String id) {
		m_id = id;
		m_passParams.setProperty("RESULTID", "&cResultID=" + Helper.URLEncode(m_id));
		m_passRmiParams.setProperty("cResultID", m_id);
    }

    public String getResultID() {
		return m_id;
    }

    public String[] getFields() {
		return m_fields;
    }

    public String[] getSort() {
    	return m_sort;
    }

    public int getPage() {
		// Reports DEFAULT_PAGE_NUMBER while undefined; createPassParams and the form printers
		// still treat the page as absent.
		return m_page == PAGE_NUMBER_UNDEFINED? DEFAULT_PAGE_NUMBER : m_page;
    }

    public int getPageSize() {
		return m_pageSize == PAGE_SIZE_UNDEFINED? DEFAULT_PAGE_SIZE : m_pageSize;
    }

    public int getRefresh()
	{ return (-1 == m_refreshTime)? 0 : m_refreshTime; }

    public Properties getFilters() {
		// Creates the filter set lazily, so callers always get a mutable, non-null Properties that
		// stays attached to this instance.
		if (m_filters == null) m_filters = new Properties();
		return m_filters;
    }

    public String getQueryString() {
		return (m_queryString == null)? "" : m_queryString;
    }

    public void reCreatePassParams() {
		reCreatePassParams(null);
    }

    /**
     * Clears the cache flag so the next build reflects the current state; the given fields are
     * added to the passed field list.
     */
    public void reCreatePassParams(String[] ignoreFields) {
		m_passParamsCreated = false;
		createPassParams(ignoreFields);
    }

    /**
     * The fields given here affect the output only if the cache is not yet built. A new Properties
     * filled from the cache is returned, so callers get a separate map object.
     */
    public Properties getPassRmiParams(String[] ignoreFields) {
		createPassParams(ignoreFields);
		Properties properties = new Properties();
		properties.putAll(m_passRmiParams);
		return properties;
    }

	public Properties getPassRmiParams() {
		return getPassRmiParams(null);
	}

    public boolean isUnSaved() {
		return isUnSaved;
    }

	public String getFieldsParamsValue() {
		return getFieldsParamsValue(null);
	}

	/**
	 * Joins the fields with newlines, then appends each additional code not already in m_fields.
	 * For example, [DATE, PANM] plus [PANM, MODY] gives "DATE\nPANM\nMODY". Requires m_fields to
	 * be non-null.
	 */
	public String getFieldsParamsValue(String[] fieldsToAdd) {
		String result = "";
		for (int i = 0; i < m_fields.length; i++)
			result = result + '\n' + m_fields[i];

		if (fieldsToAdd != null) {
			Set fields = new HashSet();
			fields.addAll(Arrays.asList(m_fields));
			for (String currField : fieldsToAdd)
				if (!fields.contains(currField))
					result = result + '\n' + currField;
		}

		// Drops the leading newline added by the join loop.
		if (!"".equals(result)) result = result.substring(1);
		return result;
	}

    protected void createPassParams() {
		createPassParams(null);
    }

    /**
     * Builds every URL fragment once. Each value is stored under an internal key (SORT, FILTER,
     * FIELDS, PAGE, PAGESIZE, REFRESH, RESULTID, EXTRA) and starts with "&", or is empty when it
     * does not apply.
     */
    protected void createPassParams(String[] extraFields) {
		if (m_passParamsCreated) return;
		m_passParams.clear();
		m_passRmiParams.clear();
		// sorts
		String result = "";
		try {
			// A null m_sort throws here; the error is caught and SORT becomes empty. For example,
			// ["a_DATE", "d_PANM"] becomes cSorts with the encoded value "a_DATE,d_PANM".
			for (int i = 0; i < m_sort.length; i++)
				result = result + "," +  m_sort[i];
			if (!"".equals(result))
				result = "&cSorts=" + Helper.URLEncode(result.substring(1));
		}
		catch (Throwable e) {}
		m_passParams.setProperty("SORT", result);

		m_passRmiParams.setValues("cSorts", m_sort == null ? new String[0] : m_sort);
		// filters
		result = "";
		if (m_filters != null) {
			String propertyName;
			String propertyValue;
			// Fragments follow the Properties enumeration order, which is not the insertion order.
			for (Enumeration enm = m_filters.propertyNames(); enm.hasMoreElements();) {
				propertyName = (String)enm.nextElement();
				propertyValue = (String)m_filters.get(propertyName);
				result = result + "&qf_" + Helper.URLEncode(propertyName) + "=" + Helper.URLEncode(propertyValue);
				m_passRmiParams.setProperty("qf_" + propertyName, propertyValue);
			}
		}
		m_passParams.setProperty("FILTER", result);
		// fields
		result = getFieldsParamsValue(extraFields);
		if (!"".equals(result))
			result = "&cFields=" + Helper.URLEncode(result);
		m_passParams.setProperty("FIELDS", result);

		// The RMI field list goes through a HashSet, so duplicates are dropped and the order is
		// lost, unlike the ordered URL value.
		Set fieldsSet = new HashSet();
		fieldsSet.addAll(Arrays.asList(getFields()));
		if (extraFields != null) {
			fieldsSet.addAll(Arrays.asList(extraFields));
		}
		String[] fields = new String[fieldsSet.size()];
		fields = (String[])fieldsSet.toArray(fields);
		m_passRmiParams.setValues("cFields", fields);
		// page
		if (m_page != PAGE_NUMBER_UNDEFINED) {
			m_passParams.setProperty("PAGE", "&cPage=" + m_page);
			m_passRmiParams.setProperty("cPage", m_page + "");
		}
		if (m_pageSize != PAGE_SIZE_UNDEFINED) {
			m_passParams.setProperty("PAGESIZE", "&cPageSize=" + m_pageSize);
			m_passRmiParams.setProperty("cPageSize", m_pageSize + "");
		}
		if (-1 == m_refreshTime)
		{
			m_passParams.setProperty("REFRESH", "");
		}
		else
		{
			m_passParams.setProperty("REFRESH", "&cRefr=" + m_refreshTime);
			m_passRmiParams.setProperty("cRefr", m_refreshTime + "");
		}
		// result id
		if (null == m_id)
			m_passParams.setProperty("RESULTID" , "");
		else {
			m_passParams.setProperty("RESULTID" , "&cResultID=" + Helper.URLEncode(m_id));
			m_passRmiParams.setProperty("cResultID", m_id);
		}
		// extra params
		String s = "";
		try {
			if (null != m_extraParams)
				for (int i = 0; i < m_extraParams.length; i++) {
					// Values come from the stored request, repeating the parameter once per value.
					// A missing request throws here, and the catch leaves EXTRA empty.
					String[] vals = m_request.getVals(m_extraParams[i]);
					if (vals != null) {
						for (int i1=0; i1<vals.length; ++i1) {
							if (vals[i1]!=null) {
								s += "&" + m_extraParams[i] + "=" + Helper.URLEncode(vals[i1]);
							}
						}
					}
				}
		}
		catch (Throwable e) {}
		m_passParams.setProperty("EXTRA" , s);

		m_passParamsCreated = true;
    }

    /**
     * Each of these getters builds the cache on first use and returns an empty string for an
     * absent fragment.
     */
    public String getPassFields() {
		createPassParams();
		return m_passParams.getProperty("FIELDS","");
    }

    public String getPassFilters() {
		createPassParams();
		return m_passParams.getProperty("FILTER","");
    }

    public String getPassSort() {
		createPassParams();
		return m_passParams.getProperty("SORT","");
    }

    public String getPassPage() {
		createPassParams();
		return m_passParams.getProperty("PAGE","");
    }

    public String getPassPageSize() {
		createPassParams();
		return m_passParams.getProperty("PAGESIZE","");
    }

    public String getPassRefresh()
	{
		createPassParams();
		return m_passParams.getProperty("REFRESH","");
    }
    public String getPassResultID() {
		createPassParams();
		return m_passParams.getProperty("RESULTID","");
    }
    public String getPassExtraParams() {
		createPassParams();
		return m_passParams.getProperty("EXTRA","");
    }

    private boolean isInArray(String[] array, String str) {
		if ((null == array) || (str == null)) return false;
		for (int i = 0; i < array.length; i++)
			if (str.equals(array[i])) return true;
		return false;
    }

	/**
	 * A request context replaces everything: only the unencoded cContext value is returned.
	 * Otherwise the cached fragments are concatenated, skipping the internal keys named in fields,
	 * in enumeration order.
	 */
	protected String getPassParamsExcept(String[] fields) {
		if(m_request != null && m_request.m_context != null){
			return "&cContext=" + m_request.m_context;
		}
		String result = "";
		try {
			for (Enumeration enm = m_passParams.propertyNames(); enm.hasMoreElements();) {
				String name = (String)enm.nextElement();
				if (!isInArray(fields, name))
					result += m_passParams.getProperty(name,"");
			}
		}
		catch (Throwable e) {}
		return result;
	}

	public String getSortLinkFirst(String sortField, TableDescriptor descr) {
		createPassParams();
		// The new sort list holds just this field, ascending, and drops any existing sorts.
		String s = "&cSorts=a_" + Helper.jsEncode(sortField);
		
		return "JavaScript: redirPage_eSP('" + s + "')";
	}

	/**
	 * Keeps the current sort order and flips only the matching entry's direction. For example,
	 * [a_DATE, d_PANM] with PANM gives a_DATE then a_PANM. A field not in the list leaves it
	 * unchanged. Each entry must have a two-character prefix, and m_sort must be non-null.
	 */
	public String getSortLinkChange(String sortField, TableDescriptor descr)
	{
		createPassParams();
		String s = "";
		// The newline separator is URL-encoded twice before it goes into the script call.
		String newLine = Helper.URLEncode(Helper.URLEncode("\n"));
		for (int i = 0; i < m_sort.length; i++)
		{
			if (sortField.equals(m_sort[i].substring(2)))
			{
				s += newLine + (m_sort[i].startsWith("d_") ? "a_" : "d_") + Helper.jsEncode(m_sort[i].substring(2));
			}
			else
				s += newLine + Helper.jsEncode(m_sort[i]);
		}
		if (!"".equals(s))
			s = "&cSorts=" + s.substring(newLine.length());
		return "JavaScript: redirPage_eSP('" + s + "')";
	}

    public String getFilterLink(TableDescriptor tableDesc) {
		createPassParams();
		String indexPageParam = "&cIndexPage=" + Helper.URLEncode(tableDesc.getIndexPage());
		// The page is excluded, so after a filter change the list starts from its default page.
		String except[] = {"PAGE"};
		String res = getPassParamsExcept(except) + indexPageParam;
		// Turns the leading "&" into "?" so the result can be used directly as a query string.
		if (!"".equals(res))
			res = "?" + res.substring(1);
		return res;
    }

    public String getPassList() {
		// Only saved lists are identified in links, by type and an encoded "owner/name"; other
		// states return an empty string.
		if(m_listDesc.isStateSaved())
			return "&cList_" + m_listDesc.getListType() + "=" + Helper.URLEncode((m_listDesc.getListOwner() + "/" + m_listDesc.getListName()));
		return "";
    }


    public String getPageLink(TableDescriptor tableDesc, int page) {
		createPassParams();
		String pageParam = "?cPage=" + page;
		// A saved list gets a direct URL; every fragment here starts with "&" and the list part is
		// non-empty, so substring(1) always removes an "&". Other lists get a script call that
		// passes only the page and result ID.
		if (m_listDesc.isStateSaved()) {
			String params = m_passParams.getProperty("RESULTID" ,"")
						  + m_passParams.getProperty("EXTRA" ,"")
						  + getPassList()
						  + "&cPage=" + page;
			String res = "?" + params.substring(1);
			return tableDesc.getIndexPage() + res;
		} else {
			String params = "?cPage=" + page + m_passParams.getProperty("RESULTID" ,"");
			return "JavaScript: redirPage_eP('" + tableDesc.getIndexPage() + Helper.jsEncode(params) + "')";
		}
    }

    public String getPassParams() {
		createPassParams();
		return getPassParamsExcept(null);
    }

	/**
	 * Passes all list parameters as one encoded cTableParams value, then the fields again as a
	 * separate plain parameter.
	 */
	public String getRelevParams() {
		return "&cTableParams=" + Helper.URLEncode(getPassParams())
							+ getPassFields();
	}
	//

	public static final String getBackParams(IMSession sess)
	{
		// The return URL is host, request URI, and "?query" only when a query exists, encoded as a
		// single cBack value.
		String strQueryString = sess.request.getQueryString();
		if ( strQueryString == null ) strQueryString = "";
		else strQueryString = "?" + strQueryString;
		//
		return "&cBack=" + Helper.URLEncode(sess.httpx_host + sess.request.getRequestURI() + strQueryString);
	} // end of getBackParams()

	public static final String getBackParamsForForms(IMSession sess)
	{
		// Returns the same URL without encoding or a parameter name, for use as a form field
		// value.
		String strQueryString = sess.request.getQueryString();
		if ( strQueryString == null ) strQueryString = "";
		else strQueryString = "?" + strQueryString;
		return sess.httpx_host + sess.request.getRequestURI() + strQueryString;
	} // end of getBackParamsForForms()

	//

	public static final String getLoginBackParams(IMSession sess)
	{
		// Same URL as getBackParams, passed under cLoginBack.
		String strQueryString = sess.request.getQueryString();
		if ( strQueryString == null ) strQueryString = "";
		else strQueryString = "?" + strQueryString;
		//
		return "&cLoginBack=" + Helper.URLEncode(sess.httpx_host + sess.request.getRequestURI() + strQueryString);
	} // end of getLoginBackParams()

	/**
	 * Writes fields in the newline-joined form that decomposeFields splits again; a null field
	 * list is swallowed and nothing is written.
	 */
	public void printFieldsAsForm(JspWriter out) throws IOException {
		try {
			String result = "";
			for (int i = 0; i < m_fields.length; i++)
				result = result + '\n' + m_fields[i];
			if (!"".equals(result))
				out.println("<input type=hidden name=cFields value=\"" + Helper.htmlEncode(result.substring(1)) + "\">");
		}
		catch (Throwable e) {}
    }

    public void printFiltersAsForm(JspWriter out) throws IOException {
		if (m_filters != null) {
			String propertyName;
			String propertyValue;
			for (Enumeration enm = m_filters.propertyNames(); enm.hasMoreElements();) {
				propertyName = (String)enm.nextElement();
				propertyValue = (String)m_filters.get(propertyName);
				// Restores the "qf_" prefix that initParams strips, so a submitted form reloads
				// the same filters.
				out.println("<input type=hidden name=\"qf_" + Helper.htmlEncode(propertyName) + "\" value=\"" + Helper.htmlEncode(propertyValue) + "\">");
			}
		}
    }

    public void printSortAsForm(JspWriter out) throws IOException {
		String result = "";
		try {
			for (int i = 0; i < m_sort.length; i++)
				result = result + '\n' + m_sort[i];
			if (!"".equals(result))
				out.println("<input type=hidden name=cSorts value=\"" + Helper.htmlEncode(result.substring(1)) + "\">");
			// Also writes cSort/cDir from the first entry, matching createSortArray's single-sort
			// fallback. An empty sort list fails here inside the try, so cSort and cDir are
			// skipped.
			String sortDir = m_sort[0].startsWith("a_") ? "" : "desc";
			String sortName = m_sort[0].substring(2);
			out.println("<input type=hidden name=cSort value=\"" + Helper.htmlEncode(sortName) + "\">");
			out.println("<input type=hidden name=cDir value=\"" + sortDir + "\">");
		}
		catch (Throwable e) {}
    }

    /**
     * These three printers write nothing while their value is still unset.
     */
    public void printPageAsForm(JspWriter out) throws IOException {
		if (PAGE_NUMBER_UNDEFINED != m_page)
			out.println("<input type=hidden name=cPage value=\"" + m_page + "\">");
    }

    public void printPageSizeAsForm(JspWriter out) throws IOException {
		if (PAGE_SIZE_UNDEFINED != m_pageSize)
			out.println("<input type=hidden name=cPageSize value=\"" + m_pageSize + "\">");
    }

    public void printRefreshAsForm(JspWriter out) throws IOException {
		if (-1 != m_refreshTime)
			out.println("<input type=hidden name=cRefr value=\"" + m_refreshTime + "\">");
    }


    public void printResultIDAsForm(JspWriter out) throws IOException {
		if (null != m_id)
			out.println("<input type=hidden name=cResultID value=\"" + Helper.htmlEncode(m_id) + "\">");
    }

    public void printExtraParamsAsForm(JspWriter out) throws IOException {
		// Needs both the extra parameter names and the stored request; values are copied from the
		// request, one hidden input per value.
		if (null != m_extraParams && m_request!=null )
			for (int i = 0; i < m_extraParams.length; i++)
			{
				String[] vals = m_request.getVals(m_extraParams[i]);
				if (vals != null)
				{
					for (int i1=0; i1<vals.length; ++i1)
					if (vals[i1]!=null) {
						out.println("<input type=hidden name=\"" + m_extraParams[i] + "\" value=\"" + Helper.htmlEncode(vals[i1]) + "\">");
					}
				}
			}
    }

    public void printLocalOnlyAsForm(JspWriter out) throws IOException
    {
    	// Copies every non-null cLoc value from the stored request into hidden inputs; nothing is
    	// written without a request.
    	if (m_request != null)
    	{

    		String[] vals = m_request.getVals("cLoc");

    		if (vals != null)

    		{

    			for (int i = 0; i < vals.length; ++i)

    			{

    				if (vals[i] != null) {

    					out.println("<input type=hidden name=\"cLoc\" value=\"" + Helper.htmlEncode(vals[i]) + "\">");

    				}

    			}

    		}
    	}
    }
    
	// prints only the context param, if there is one
	public boolean printContextFormParam(IMSession session) throws IOException{
		// Writes the context as a hidden input and reports whether it did, so callers can skip the
		// individual parameters.
		if(session.imRequest != null && session.imRequest.m_context != null){
			session.out.println("<input type=hidden name=\"cContext\" value=\"" + Helper.htmlEncode(session.imRequest.m_context) + "\">\n");
			return true;
		}
		return false;
	}

	public void printPageFormParams(IMSession session) throws IOException {
		// With a context, no other hidden inputs are written. Without one, page, page size and
		// refresh are still not printed here.
		if(this.printContextFormParam(session)){
			return;
		}
		printSortAsForm(session.out); 
		printFiltersAsForm(session.out); 
		printFieldsAsForm(session.out);
		printResultIDAsForm(session.out);
		printExtraParamsAsForm(session.out);
		printLocalOnlyAsForm(session.out);
    }

	public String passParamsExcept(String excludeParam) {
		// Without a stored request there is nothing to copy, so an empty string is returned.
		if (m_request == null) return "";
		return Helper.passParamsExcept(m_request, excludeParam);
	}

	public IMRequest getRequest() {
		return m_request;
	}
	//
	private String getIndexTabParam(TableDescriptor tableDescriptor) {
		// Comma-joins the field manager's table names into cIndexTab; a null array or an empty one
		// yields an empty string.
		String[] tables = tableDescriptor.getFieldManager().getTableNames();
		if (tables == null) return "";
		String result = "";
		for (int i = 0; i < tables.length; i++)
			result = result + "," + tables[i];
		if (!"".equals(result))
			result = "&cIndexTab=" + Helper.URLEncode(result.substring(1));
		return result;
	}


	/**
	 * Unlike the filter and sort editor links, this link keeps the page parameter.
	 */
	public String getEditFieldsLink(TableDescriptor tableDescriptor, String additionalParams) {
		createPassParams();
		String indexTabParam  = getIndexTabParam(tableDescriptor);
		String indexPageParam = "&cIndexPage=" + Helper.URLEncode(tableDescriptor.getIndexPage());
		String params = getPassParamsExcept(null) + indexTabParam + indexPageParam;
		if ( additionalParams != null ) params += additionalParams;
		if (!"".equals(params))
			params = "?" + params.substring(1);
		return tableDescriptor.getTableProperties().getPage("Fields") + params;
	}

	public String getEditFiltersLink(IMSession session, TableDescriptor tableDescriptor, String additionalParams) {
		String indexTabParam  = "";
		String indexPageParam = "";
		String params = "";
		// Without a context, the current list parameters (minus the page) and the main table are
		// passed; with one, only the context, index page, tables and main table are passed, and
		// additionalParams is ignored.
		if (session.imRequest == null || session.imRequest.m_context == null) {
			createPassParams();
			indexTabParam = getIndexTabParam(tableDescriptor);
			indexPageParam = "&cIndexPage=" + Helper.URLEncode(tableDescriptor.getIndexPage());
			String[] strExcept = { "PAGE" };
			params = getPassParamsExcept(strExcept) + indexTabParam + indexPageParam + getMainTableParam(tableDescriptor);
			if ( additionalParams != null ) params += additionalParams;
			if (!"".equals(params)) params = "?" + params.substring(1);
		} else {
			indexTabParam  = getIndexTabParam(tableDescriptor);
			indexPageParam = "&cIndexPage=" + Helper.URLEncode(tableDescriptor.getIndexPage());
			params = "?cContext=" + session.imRequest.m_context + indexPageParam + indexTabParam + getMainTableParam(tableDescriptor);
		}
		return tableDescriptor.getTableProperties().getPage("Filter") + params;
	}

	public String getEditSortsLink(TableDescriptor tableDescriptor, String additionalParams) {
		createPassParams();
		//
		String[] tables = tableDescriptor.getFieldManager().getTableNames();
		// Reads tables[0] directly, so this requires at least one table name, unlike
		// getIndexTabParam.
		StringBuffer strBuff = new StringBuffer(tables[0]);
		for (int i = 1; i < tables.length; i++)
		{
			strBuff.append(",");
			strBuff.append(tables[i]);
		}
		String indexTabParam  = "&cIndexTab=" + Helper.URLEncode(strBuff.toString());
		String indexPageParam = "&cIndexPage=" + Helper.URLEncode(tableDescriptor.getIndexPage());
		// Passes the descriptor's sort depth as cSortNum, alongside the current parameters minus
		// the page.
		String maxSortsParam = "&cSortNum=" + tableDescriptor.getSortDepth();
		String[] strExcept = { "PAGE" };
		String params = getPassParamsExcept(strExcept) + indexTabParam + indexPageParam + maxSortsParam;
		if ( additionalParams != null ) params += additionalParams;
		if (!"".equals(params))
			params = "?" + params.substring(1);
		return tableDescriptor.getTableProperties().getPage("Sorts") + params;
	}


	public Result.ExpandMode getExpMode() { return m_expMode; }
	public boolean isExtraOrderingEnabled() {
		return m_bExtraOrderingEnabled;
	}
	
	public void disableExtraOrdering() {
		m_bExtraOrderingEnabled = false;
	}

} // end of class TableParams
