package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.http.IMRemoteHttpCommand;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.MultipartRequest;
import mellevex.util.StoreState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StreamTokenizer;
import java.net.HttpURLConnection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 Helpers for local and proxied device queries and HTTP requests
 */
public class Dotcom
{
	/**
	  Fetch a page from a device.
	  @param aSession the IMSession instance for the client
	  @param aDeviceId the remote device
	  @param aPath the page path located on the device
	  @param bRaw true if status, headers and body should be sent directly to the client,
	              false if the body should be returned
	  @param bSetQueryString true if the request parameters of the session should be appended to the path
	 */
	public static String proxyURL(IMSession aSession, String aDeviceId, String aPath,
				boolean bRaw, boolean bSetQueryString)
	{
		String sPage = null, sSearchCond = aPath;

		if(bSetQueryString) {
			Enumeration enParam = aSession.request.getParameterNames();
			String sArg = "";
			while(enParam.hasMoreElements()) {
				String sParam = (String)enParam.nextElement();
				String[] saValue = aSession.request.getParameterValues(sParam);
				for(int i = 0; i < saValue.length; i++)
					if(saValue[ i ] != null) sArg += "&" + sParam + "=" + Helper.URLEncode(saValue[ i ]);
			}
			if(!sArg.equals("")) {
				// If aPath has no '?', the leading '&' of sArg is dropped. "a.jsp" with x=1
				// becomes "a.jsp?x=1". "a.jsp?y=2" becomes "a.jsp?y=2&x=1".
				if (aPath.indexOf("?") != -1)
					sSearchCond = aPath + sArg;
				else
					sSearchCond = aPath + "?" + sArg.substring(1);
			}
		}

		try {
			HttpSettings connInfo = new HttpSettings(aDeviceId);
			HttpURLConnection con = (HttpURLConnection)IMProxy.openConnection(IMProxy.createURL(connInfo.getScheme(), connInfo.getHost(),
				connInfo.getPort(), sSearchCond), null, null);
			if(bRaw) aSession.response.setStatus(con.getResponseCode());

			String sHeaderKey = null;
			// Stops at the first index with no header key.
			for(int i=0; null != (sHeaderKey = con.getHeaderFieldKey(i)); i++) {
				if(bRaw) aSession.response.setHeader(sHeaderKey, con.getHeaderField(i));
			}

			InputStream inStream = con.getInputStream();
			byte[] buff = new byte[ 1024 ]; int iBuffLen = 0;
			while((iBuffLen = inStream.read(buff)) > 0) {
				// Each chunk is decoded on its own with the platform default charset. In raw mode
				// the page is not collected and null is returned.
				String sBuff = new String(buff, 0, iBuffLen);
				if(bRaw)
					aSession.out.print(sBuff);
				else
					sPage = (null == sPage)?(new String(buff, 0, iBuffLen)):(sPage+new String(buff, 0, iBuffLen));
			}
			inStream.close();
			con.disconnect();
		}
		catch (Throwable t) {
			// Any failure, including a non-2xx response that makes getInputStream throw, returns
			// null and is logged.
			sPage = null;
			Helper.ERRORLOG("Dotcom.proxyURL", "Fetching " + sSearchCond + " from " + aDeviceId + " failed: " + Helper.throwable2String(t));
		}

		return sPage;
	}

	/**
	  Fetch query-like data from a device.
	  Each line of the response is a record of '&'-separated key=value pairs.
	  @param aSession the IMSession instance for the client
	  @param aDeviceId the remote device
	  @param aPath the page path located on the device
	  @param bRaw true if the data should be sent directly to the client,
	              false if the parsed records should be returned
	 */
	public static Vector<Properties> proxyQueryURL(IMSession aSession, String aDeviceId, String aPath, boolean bRaw)
	{
		Vector vPageTable = null;

		try {
			HttpSettings connInfo = new HttpSettings(aDeviceId);
			HttpURLConnection con = (HttpURLConnection)IMProxy.openConnection(IMProxy.createURL(connInfo.getScheme(), connInfo.getHost(),
				connInfo.getPort(), aPath), null, null);
			if(bRaw) aSession.response.setStatus(con.getResponseCode());

			String sHeaderKey = null;
			for(int i=0; null != (sHeaderKey = con.getHeaderFieldKey(i)); i++) {
				if(bRaw) aSession.response.setHeader(sHeaderKey, con.getHeaderField(i));
			}

			InputStream inStream = con.getInputStream();
			if(bRaw) {
				byte[] buff = new byte[ 1024 ]; int iBuffLen = 0;
				while((iBuffLen = inStream.read(buff)) > 0) {
					aSession.out.print(new String(buff, 0, iBuffLen));
				}
			}
			else {
				vPageTable = new Vector();
				BufferedReader buffrd = new BufferedReader(new InputStreamReader(inStream));
				StreamTokenizer strtokr = new StreamTokenizer(buffrd);
				strtokr.resetSyntax();
				strtokr.wordChars(0, 255);
				strtokr.ordinaryChar('=');
				strtokr.ordinaryChar('&');
				strtokr.ordinaryChar('\n');

				String sKey = "", sValue = ""; int iCurTt = 0;
				Properties prop = new Properties();
				// Each line is one record. A field counts only after an '&': a key before the
				// first '&' is dropped. Only values are URL-decoded. A record is added only at
				// '\n', so a final line without one is lost. "&A=1&B=x%20y\n" gives {A=1, B="x
				// y"}.
				while(strtokr.nextToken() != StreamTokenizer.TT_EOF) {
					if(strtokr.ttype == '\n') {
						// A pending key/value pair is flushed at '\n' or '&'. An empty line adds
						// an empty Properties.
						if(iCurTt > 0) { prop.setProperty(sKey, sValue); sKey=""; sValue=""; }
						vPageTable.addElement(prop); prop=new Properties(); iCurTt=0;
					}
					else if(strtokr.ttype == '&') {
						if(iCurTt > 0) { prop.setProperty(sKey, sValue); sKey=""; sValue=""; }
						iCurTt=1;
					}
					else if(strtokr.ttype == '=') { iCurTt=2; }
					else if(iCurTt==1) sKey=strtokr.sval;
					else if(iCurTt==2) sValue=Helper.URLDecode(strtokr.sval);
				}
			}
			inStream.close();
			con.disconnect();
		}
		catch (Throwable t) {
			vPageTable = null;
			Helper.ERRORLOG("Dotcom.proxyQueryURL", "Fetching " + aPath + " from " + aDeviceId + " failed: " + Helper.throwable2String(t));
		}

		return vPageTable;
	}


	/**
	  Execute a local query
	 */
	public static Vector<Properties> executeQuery(IMSession aSession, String aQuery,
				String aQueryCount, boolean bRaw)
	{
		Vector vResult = null; String sRecCount = "0";

		if(aQueryCount != null) {
			try (PreparedStatement ps = IMEnv.getDB().prepareStatement(aQueryCount); ResultSet rs = ps.executeQuery()) {
				// If the count query fails or returns no row, NUMOFREC stays "0".
				if(rs.next()) sRecCount = rs.getString("NUMOFREC");
			}
			catch (Throwable t) { }
		}

		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(aQuery); ResultSet results = ps.executeQuery()) {

			ResultSetMetaData metaData = results.getMetaData();
			int numcols = metaData.getColumnCount(); String value = null;

			if(!bRaw) {
				vResult = new Vector();
				// The count record comes first, so callers must skip element 0 when aQueryCount is
				// given.
				if(null != aQueryCount) {
					Properties pTemp = new Properties();
					pTemp.setProperty("NUMOFREC", sRecCount);
					vResult.addElement(pTemp);
				}
			}
			else {
				// Raw lines use the "&KEY=value" format that proxyQueryURL parses. Null columns
				// are left out of a record, not sent empty.
				if(null != aQueryCount) aSession.out.println("&NUMOFREC="+sRecCount);
			}

			while (results.next()) {
				if(bRaw) {
					for (int i=1; i<=numcols; i++){
						value = results.getString(i);
						if(null != value) {
							aSession.out.print("&");
							aSession.out.print(metaData.getColumnName(i));
							aSession.out.print("=");
							aSession.out.print(Helper.URLEncode(value));
						}
					}
					aSession.out.println();
				}
				else {
					Properties pTemp = new Properties();
					for (int i=1; i<=numcols; i++){
						value = results.getString(i);
						if(null != value) {
							pTemp.setProperty(metaData.getColumnName(i), value);
						}
					}
					vResult.addElement(pTemp);
				}
			}
		}
		catch (Throwable t) {
			// On failure the error text goes to the client output. The vector may then be partial,
			// or null if the failure came before it was made.
			try { aSession.out.println(t.toString()); } catch (Throwable tt) {}
		}

		return vResult;
	}

	/**
		Execute a local update command
	 */
	public static Properties executeUpdate(IMSession aSession, String aCommand, boolean bRaw)
	{
		Properties aPropRes = null;

		try (PreparedStatement ps = IMEnv.getDB().prepareStatement(aCommand)) {
			int iCount = ps.executeUpdate();
			if(!bRaw) {
				aPropRes = new Properties();
				aPropRes.setProperty("RESULT", String.valueOf(iCount));
			}
			else {
				aSession.out.println("&RESULT="+iCount);
			}
		}
		catch (Throwable t) {
			try {
				// Errors come back as an ERROR property, not an exception. A null message is
				// stored as "exception".
				if(aPropRes == null)
					aPropRes = new Properties();
				aPropRes.setProperty("ERROR", ((t.getMessage()==null)?"exception":t.getMessage()));
				if(bRaw) aSession.out.println("&ERROR="+Helper.URLEncode(t.getMessage()));
			} catch (Throwable tt) {}
		}

		return aPropRes;
	}

	/**
	 Execute SELECT on a local or at parent device
	 */
	public static Properties[] executeSelect(IMSession aSession, String aSqlCommand, String aSqlCountCommand,
								String aHttpCommand, String aProp, boolean bRaw)
	{
		Vector vPageTable = null; String sParDev = null; boolean bLocal = false;
		if(null != aProp) {
			IMProperties aSelf = new IMProperties(); aSelf.setProperty(aProp, "no");
			aSelf.recRead(IMEnvBase.getEnv("CONF")+"/self.rec");
			bLocal = "yes".equals(aSelf.getProperty(aProp));
		}
		else {
			try {
				sParDev = DotcomConfig.selfParent();
				bLocal  = (null == sParDev);
			}
			catch (Throwable t) {}
		}

		if(bLocal) {
			vPageTable = executeQuery(aSession, aSqlCommand, aSqlCountCommand, bRaw);
		}
		else {
			// If aProp was given and the flag is not "yes", the parent has not been looked up yet.
			// It is looked up here.
			if(null == sParDev) {
				try {
					sParDev = DotcomConfig.selfParent();
					bLocal  = (null == sParDev);
				}
				catch (Throwable t) {}
			}
			// No parent to forward to: returns null, and in raw mode sets status 601.
			if(null == sParDev) {
				if(bRaw) aSession.response.setStatus(601);
				return null;
			}
			vPageTable = proxyQueryURL(aSession, sParDev, aHttpCommand, bRaw);
		}

		try {
			return (vPageTable == null)?null:((Properties[])vPageTable.toArray(new Properties[0]));
		} catch (Throwable t) {}
		return null;
	}

	/**
	 Execute SELECT on a local or at parent device, without a record count query
	 */
	public static Properties[] executeSelect(IMSession aSession, String aSqlCommand, String aHttpCommand,
								String aProp, boolean bRaw)
	{
		return executeSelect(aSession, aSqlCommand, null, aHttpCommand, aProp, bRaw);
	}

	/**
	 Execute UPDATE on a local or at parent device
	 */
	public static Properties executeUpdate(IMSession aSession, String aSqlCommand,
								String aHttpCommand, String aProp, boolean bRaw)
	{
		Properties aRes = null; String sParDev = null; boolean bLocal = false;
		if(null != aProp) {
			IMProperties aSelf = new IMProperties(); aSelf.setProperty(aProp, "no");
			aSelf.recRead(IMEnvBase.getEnv("CONF")+"/self.rec");
			bLocal = "yes".equals(aSelf.getProperty(aProp));
		}
		else {
			try {
				sParDev = DotcomConfig.selfParent();
				bLocal  = (null == sParDev);
			}
			catch (Throwable t) {}
		}

		if(bLocal) {
			aRes = executeUpdate(aSession, aSqlCommand, bRaw);
		}
		else {
			if(null == sParDev) {
				try {
					sParDev = DotcomConfig.selfParent();
					bLocal  = (null == sParDev);
				}
				catch (Throwable t) {}
			}
			if(null == sParDev) {
				if(bRaw) aSession.response.setStatus(601);
				return null;
			}
			try {
				// Only the first parsed record from the parent is returned, e.g. {RESULT=1} or
				// {ERROR=...}.
				Vector vPageTable = proxyQueryURL(aSession, sParDev, aHttpCommand, bRaw);
				if(null != vPageTable && !vPageTable.isEmpty()) {
					aRes = (Properties) vPageTable.firstElement();
				}
			}
			catch (Throwable t) {}
		}

		return aRes;
	}

    public static String getIPForDevice(String aId, String aType)
			throws SQLException
    {
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST from "+IMEnvBase.getEnv("TARGETTBL")+" where ID=? and TYPE=?")) {
			ps.setString(1, aId);
			ps.setString(2, aType);
			ResultSet rs = ps.executeQuery();
			// Returns the HOST of the first matching row, or null if none. The table name comes
			// from the TARGETTBL environment setting.
			if(rs.next()) return rs.getString("HOST");
			rs.close();
		}
		return null;
	}

	public static boolean checkAddr(String aAddr, String aType)
	{
		boolean bIsSpecial = false;
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST from "+IMEnvBase.getEnv("TARGETTBL")+" where HOST=? and TYPE=?")) {
			ps.setString(1, aAddr);
			ps.setString(2, aType);
			ResultSet rs = ps.executeQuery();
			// True if any row matches. Any error gives false.
			bIsSpecial = rs.next();
			rs.close();
		}
		catch (Throwable t) { }
		return bIsSpecial;
	}

    public static String getSaveDeviceForOrder(String aOrder) throws IMException {
		StoreState state = new StoreState(aOrder); state.load();
		// A save device is chosen only when this device is DB-only. Otherwise the order is saved
		// locally (null).
		if (!DotcomConfig.selfDevice().isDbOnly())
			return null; // only chosen when the own device is DB-only
		String owner = state.getAttribute("OwnerDevice", null);
		// Priority: owner device if it is a configured child, then the SaveOn override in
		// reportsaving.cfg if it is a child, then a staged device.
		if (owner != null && (DotcomConfig.getConfig().getDevice(owner) != null) && DotcomConfig.selfDevice().isChild(owner))
			return owner; // choose the owner device if it is a child
		Set<String> devices = state.getStagedDevices();
		String saveOn = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/" + "reportsaving.cfg", "SaveOn", null); // override can be set here
		if (saveOn != null && DotcomConfig.selfDevice().isChild(saveOn))
			return saveOn;
		if (devices.isEmpty()) {
			Helper.ERRORLOG("Dotcom.getSaveDeviceForOrder", "There is no report saving device for the order \"" + aOrder + "\".");
			throw new IMException("There is no report saving device for the order \"" + aOrder + "\"");
		}
		// "First" follows the iteration order of the Set returned by getStagedDevices.
		return devices.iterator().next(); // pick the first staged device
    }

    /**
     * Assign the ID of a report saving device for an order (consider report lock)
     *
     * @param session the client session
     * @param order the order ID
     * @param lock the ID of the report lock state
     * @return the ID of the report saving device, or null if it should be handled locally
     * @throws IMException
     * @throws SQLException
     */
    public static String getOrderReportProxyID(IMSession session, String order, String lock) throws IMException, SQLException {
		StoreState state = new StoreState(lock);
		// A loaded lock state takes precedence. The proxy is then resolved from the lock ID, with
		// no DB-only restriction.
		if (state.load()) { // report lock assigned
			return getProxyID(session, lock, false);
		}
		return getSaveDeviceForOrder(order);
    }

	/**
	  Returns the ID of a device which can handle the given study.
	  If the owner device is set in the state object and it is a child or the parent, the owner will be returned.
	  If the given study must be processed locally than null will be returned.
	  @param session the current session
	  @param aStudyID the unique DICOM study ID
	  @param dbOnly true if null should be returned unless the study's process mode is "Database"
	  @return the ID of the device where the given study should be processed
	  @throws IMException if the study owner device could not be detected
	*/
	public static String getProxyID(IMSession session, String aStudyID, boolean dbOnly)
			throws IMException, SQLException
	{
		StoreState state = new StoreState(aStudyID); state.load();
		String ownerDevice = state.getAttribute("OwnerDevice");
		String mode = state.getAttribute("ProcessMode");
		// With dbOnly set, any process mode other than "Database" means local handling.
		if (dbOnly && !"Database".equals(mode))
			return null;
		if ("yes".equals(state.getAttribute("StudyOwner")))
			return null; // the study is owned locally
		DotcomDevice self = DotcomConfig.selfDevice();
		// The text "NULL" is treated the same as a missing owner.
		if ((ownerDevice != null) && !"NULL".equals(ownerDevice)) {
			if (self.isChild(ownerDevice))
				return ownerDevice; // the study's owner device is one of the children
			if (self.isParent(ownerDevice))
				return ownerDevice; // the study's owner device is the parent itself
			throw new IMException("Study owner device could not be detected (unrecognised value: " + ownerDevice + ") for " + aStudyID);
		}
		// A NullPointerException from the parent or children lookup means neither is set up, so
		// the study is handled locally.
		try {
			// With no owner recorded, a parent that is not DB-only, or any child, makes the owner
			// unknown. This is an error, not a local fallback.
			if ((self.getParent() != null) && !DotcomConfig.isParentDbOnly())
				throw new IMException("Study owner device could not be detected (missing data) for " + aStudyID);
			if (self.getChildren().length != 0)
				throw new IMException("Study owner device could not be detected (missing data) for " + aStudyID);
		} catch (NullPointerException e) {
			return null; // if no parent/children is defined => it should be handled locally
		}
		return null;
	}

	/**
	  Check if the secure connection is needed.
	 */
	public static boolean useSecureProtocolDepr(IMSession session, String aDevID)
	{
		boolean bSec = session.bSecure;
		// session.bSecure is kept only if the query fails. Otherwise the result is whether a row
		// with PROTOCOL 'S' exists for this host.
		try (PreparedStatement ps = IMEnv.getDB().prepareStatement("select ID from "+IMEnvBase.getEnv("TARGETTBL")+" where HOST=? AND PROTOCOL='S'")) {
			ps.setString(1, aDevID);
			ResultSet results = ps.executeQuery();
			bSec = results.next();
			results.close();
		}
		catch (Throwable t) { }
		return bSec;
	}

	/**
	  Make HTTP request to a device, the response is returned as text.
	 */
	public static String getHttpPage(String aDevId, String aPath,
									String sReqBodyOrNull, Properties aPostRequest, Properties aHeader)
		throws IOException, SQLException, IMException
	{
		String sResult = getURL(new HttpSettings(aDevId), aPath, sReqBodyOrNull, aPostRequest, aHeader);
		// A null result from the call becomes an IMException, so callers never get null here.
		if (sResult == null)
			throw new IMException("HTTP page " + aPath + " could not be get from " + aDevId);
		return sResult;
	}

	/**
	  Make HTTP request to a device, a binary data will be written to given file.
	 */
	public static void getHttpPage(File aFile, String aDevId, String aPath, String sReqBodyOrNull, Properties aPostRequest, Properties aHeader)
		throws IOException, SQLException, IMException
	{
		HttpSettings connInfo = new HttpSettings(aDevId);
		// On failure a partly written file is deleted before the exception is thrown.
		if (! getURLToStream(new FileOutputStream(aFile), connInfo, aPath, sReqBodyOrNull, aPostRequest, aHeader)) {
			if (aFile.exists())
				aFile.delete();
			throw new IMException("HTTP page " + aPath + " could not be get from " + aDevId);
		}
	}

	/**
	  Make HTTP/FORM/MULTIPART(a file) request to a device.
	 */
	public static String getMultipartHttpPage(String aDevId, String aPath,
									MultipartRequest aHeader, Properties aPostRequest, Properties aPostHeader)
		throws IOException, SQLException, IMException
	{
		String sResult = getMultipartURL(new HttpSettings(aDevId), aPath, aHeader, aPostRequest, aPostHeader);
		if (sResult == null)
			throw new IMException("HTTP page " + aPath + " could not be get from " + aDevId);
		return sResult;
	}

	/**
	  Make HTTP request.
	 */
	public static String getURL(HttpSettings aConnInfo, String aPath,
					String sReqBodyOrNull, Properties aPostRequest, Properties aHeader)
	{
		// A null body is passed on as null. Otherwise the string is encoded with the platform
		// default charset.
		return (new IMRemoteHttpCommand(aConnInfo.getScheme(), aConnInfo.getHost(),
			aConnInfo.getPort(), aPath)).call(sReqBodyOrNull == null ? null : sReqBodyOrNull.getBytes(), aPostRequest, aHeader);
	}
	public static String getURL(String aProtocol, String aHost, int aPort, String aPath,
					String sReqBodyOrNull, Properties aPostRequest, Properties aHeader)
	{
		return (new IMRemoteHttpCommand(aProtocol, aHost, aPort, aPath)).call(sReqBodyOrNull == null ? null : sReqBodyOrNull.getBytes(), aPostRequest, aHeader);
	}

	// Writes responce body to specified stream. Return true if succeed.
	public static boolean getURLToStream(OutputStream aOutStream, HttpSettings aConnInfo, String aPath,
					String sReqBodyOrNull, Properties aPostRequest, Properties aHeader)
	{
		return (new IMRemoteHttpCommand(aConnInfo.getScheme(), aConnInfo.getHost(),
			aConnInfo.getPort(), aPath)).getToStream(aOutStream, sReqBodyOrNull == null ? null : sReqBodyOrNull.getBytes(), aPostRequest, aHeader);
	}

	public static String getMultipartURL(String aProtocol, String aHost, int aPort, String aPath,
					byte[] bReqBodyOrNull, Properties aPostRequest, Properties aHeader)
	{
		return (new IMRemoteHttpCommand(aProtocol, aHost, aPort, aPath)).call(bReqBodyOrNull, aPostRequest, aHeader);
	}

	public static String getMultipartURL(HttpSettings aConnInfo, String aPath,
					MultipartRequest aHeader, Properties aPostRequest, Properties aPostHeader)
	{
		return (new IMRemoteHttpCommand(aConnInfo.getScheme(), aConnInfo.getHost(),
			aConnInfo.getPort(), aPath)).call(aHeader, aPostRequest, aPostHeader);
	}

	// Writes responce body to specified stream. Return true if succeed.
	public static boolean getURLToStream(OutputStream aOutStream, String aProtocol, String aHost, int aPort, String aPath,
					byte[] bReqBodyOrNull, Properties aPostRequest, Properties aHeader)
	{
		return (new IMRemoteHttpCommand(aProtocol, aHost, aPort, aPath)).getToStream(aOutStream, bReqBodyOrNull, aPostRequest, aHeader);
	}

	/**
	 * Get a stream from the specified URL and send it in the response.
	 * @param deviceId the device whose connection settings are used
	 * @param url the path to request on the device
	 * @param target passed to the proxy connection
	 * @param response a servlet response
	 * @param names the response headers to copy
	 */
	public static void proxyResponseStream(String deviceId, String url, String target, HttpServletResponse response, String[] names)
	throws SQLException, IMException, IOException {
		HttpSettings connInfo = new HttpSettings(deviceId);
		HttpURLConnection conn = (HttpURLConnection)IMProxy.openConnection(connInfo.createURL(url), target, new Properties());

		// Only headers listed in names are copied. Headers the device did not send are skipped.
		response.setStatus(conn.getResponseCode());
		for (String name : names)
			if (conn.getHeaderField(name) != null)
				response.setHeader(name, conn.getHeaderField(name));

		InputStream is = conn.getInputStream();  
		OutputStream out = response.getOutputStream();
		// The body is streamed through a 1 MiB buffer without being kept in memory.
		byte[] buff = new byte[1024*1024];
		int bytesRead = 0;

		while ((bytesRead = is.read(buff)) > 0)
			out.write(buff, 0, bytesRead);

		is.close();
		conn.disconnect();
	}
}
