package mellevex.util;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * Proxy. This utility will proxy the request to the currently logged in
 * user's "home-host".
 *<P>
 * This uses Dotcom.getHttpPage to proxy the request.
 */
public class Proxy {

	private static Syslog debugLogger = null;

	static {
		debugLogger =
			new Syslog("Proxy", 0,
				IMEnvBase.getEnv("LOG_FACILITY"));
	}

	/**
	 * Messages go out at syslog level 7. A null message is ignored.
	 */
	private static void debugLog(String s) {
		if (null != debugLogger) {
			if (null != s) debugLogger.syslog(7, s);
		}
	}

	/**
	 * Keeps the parts of query whose URL-decoded, trimmed name is not in names, in their original
	 * encoded form and order. Empty parts are dropped, so "a=1&&b=2" becomes "a=1&b=2". If
	 * decoding fails, the raw name is compared.
	 */
	private static String removeParams(String query, String[] names) {
		StringBuilder sb = new StringBuilder();
		for (String part : query.split("&")) {
			if (part.length() == 0) continue;
			int eq = part.indexOf('=');
			String name = (-1 == eq) ? part : part.substring(0, eq);
			try {
				name = Helper.URLDecode(name);
			} catch(Throwable e) {
			}
			boolean drop = false;
			for (String n : names) {
				if ((null != n) && (null != name) && n.equals(name.trim())) { drop = true; break; }
			}
			if (!drop) {
				if (sb.length() > 0) sb.append('&');
				sb.append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * To proxy the URL request to the "home-host".
	 * If the session is remote and host is null, the request is issued to the "self parent".
	 * The page will be executed in the host.
	 *
	 * The session id and the registration details are passed along with the request.
	 * @param iSess IMSession
	 * @param sHost Server host
	 * @param sPage jsp page
	 * @param sQueryString String
	 * @param responseHeaders receives the header fields of the answer, or null
	 * @return proxy servlet response
	 */
	public static String issueProxyURL(IMSession iSess, String sHost, String sPage, String sQueryString, Properties responseHeaders) {
		String retVal = null;

		try {
			String sSessionId = iSess.COOKIE.getProperty("sessionid");

			// Only a remote session falls back to the self parent. A local session with a null
			// host passes null on.
			if (iSess.isSessionRemote()) {
				if (null == sHost) sHost = DotcomConfig.selfParent();
			}
			debugLog("proxyRepURL_ "+sHost+" "+sPage);
			Properties p = new Properties();
			if (iSess.regID != null) p.setProperty("IMRegID", iSess.regID);
			if (iSess.regGroup != null) p.setProperty("IMRegGroup", iSess.regGroup);
			if (iSess.regRights != null) p.setProperty("IMRegRights", iSess.regRights);
			p.setProperty("cookie", "sessionid="+sSessionId);

			String sPassLockID = mellevex.util.IMLock.getPassLockID(iSess, p);

			String qS = "";
			if (sSessionId != null) qS += ("&cSessionID="+ Helper.URLEncode(sSessionId));
			if (iSess.regID != null) qS += ("&cRegID="+ Helper.URLEncode(iSess.regID));
			if (iSess.regGroup != null) qS += ("&cRegGroup="+ Helper.URLEncode(iSess.regGroup));
			if (iSess.regRights != null) qS += ("&cRegRights="+ Helper.URLEncode(iSess.regRights));
			if (sPassLockID != null) qS += ("&"+sPassLockID);

			// append the "server requestor"
			boolean inclServerRequestor = true;
			// The requestor flag is added only when neither the page nor the query string already
			// holds "&cServerRequestor=".
			if ((null != sPage) && (-1 != sPage.indexOf("&cServerRequestor=")))
				inclServerRequestor = false;
			else if ((null != sQueryString) && (-1 != sQueryString.indexOf("&cServerRequestor=")))
				inclServerRequestor = false;
			if (inclServerRequestor) qS += "&cServerRequestor=true";

			if (!"".equals(qS)) {
				if (null == sQueryString) {
					sQueryString = qS.substring(1);
				}
				else {
					// the session and registration values of this session replace any the query string carries
					String sPassLockName = null;
					// The pass-lock ID has the form "name=value". Only its name is removed from
					// the incoming query. Without '=', nothing extra is removed.
					if ((sPassLockID != null) && (-1 != sPassLockID.indexOf("=")))
						sPassLockName = sPassLockID.substring(0, sPassLockID.indexOf("="));
					// The incoming query string may already carry session, registration or
					// pass-lock values. They are removed first so that only this session's values,
					// appended from qS, reach the host. A null name in the list is skipped.
					String sRest = removeParams(sQueryString, new String[] {
						"cSessionID", "cRegID", "cRegGroup", "cRegRights", sPassLockName });
					// qS always starts with '&'. Example: "x=1&cRegID=old" with qS
					// "&cRegID=new&cServerRequestor=true" gives
					// "x=1&cRegID=new&cServerRequestor=true". If nothing is left after removal,
					// the leading '&' of qS is dropped instead.
					sQueryString = "".equals(sRest) ? qS.substring(1) : (sRest + qS);
				}
			}

			retVal = mellevex.dotcom.Dotcom.getHttpPage(sHost, sPage, sQueryString, p, responseHeaders);

			debugLog("Resp Body is NULL: "+(null == retVal));
		} catch(Throwable e) {
			Helper.ERRORLOG("proxyRepURL_",
				"An exception has been caught while requesting for "+sHost+"/"+sPage+" :"+
				Helper.throwable2String(e));
		}

		return retVal;

	}

	/**
	 * If the issue proxy was successful, check if response is "OK".  If so,
	 * return true, otherwise false.
	 *
	 * @param iSess IMSession
	 * @param sHost Server host
	 * @param sPage jsp page
	 * @param sQueryString String
	 * @param responseHeaders receives the header fields of the answer, or null
	 * @return true if the proxy servlet response ends with "OK"
	 */
	public static boolean issueAndCheckProxyURL(IMSession iSess, String sHost, String sPage, String sQueryString, Properties responseHeaders) {

		String sResult = issueProxyURL(iSess, sHost, sPage, sQueryString, responseHeaders);

		if (null == sResult) return false;

		// Trailing whitespace or a newline after "OK" still counts as success.
		return sResult.trim().endsWith("OK");
	}

	/**
	 * To proxy the multipart URL request to the given host.
	 * The page will be executed in the host.
	 *
	 * The session id and the registration details are added as parameters of the request.
	 *
	 * @param iSess IMSession
	 * @param sHost Server that should execute the given page
	 * @param pageURL String
	 * @param mPReq Multipart Query String
	 * @param additionalHttpHeaders - for example, contains range start and range end variables
	 * @return Proxy servlet response
	 */
	public static String issueMultipartProxyURL(IMSession iSess, String sHost,
		String pageURL, MultipartRequest mPReq, Properties additionalHttpHeaders)
		 {

		String retVal = null;

		try {

			debugLog("getMultipartURL_ " + sHost + " " + pageURL);

			Properties p = new Properties();
			if (iSess.regID != null) p.setProperty("IMRegID", iSess.regID);
			if (iSess.regGroup != null) p.setProperty("IMRegGroup", iSess.regGroup);
			if (iSess.regRights != null) p.setProperty("IMRegRights", iSess.regRights);
			p.setProperty("cookie", "sessionid="+iSess.COOKIE.getProperty("sessionid"));

			String sPassLockID = mellevex.util.IMLock.getPassLockID(iSess, p);

			String sSessionId = iSess.COOKIE.getProperty("sessionid");
			if (sSessionId != null) mPReq.addParam("cSessionID", sSessionId, false);
			if (iSess.regID != null) mPReq.addParam("cRegID", iSess.regID, false);
			if (iSess.regGroup != null) mPReq.addParam("cRegGroup", iSess.regGroup, false);
			if (iSess.regRights != null) mPReq.addParam("cRegRights", iSess.regRights, false);

			if ((sPassLockID != null) && (!"".equals(sPassLockID))) {
				try {
					// If the ID has no '=', substring throws, and the pass-lock parameter is
					// skipped without failing the request.
					int i = sPassLockID.indexOf("=");
					// The value is URL-decoded because multipart parameters are added unencoded.
					mPReq.addParam(sPassLockID.substring(0, i),
						mellevex.util.Helper.URLDecode(sPassLockID.substring(i+1)), false);
				} catch(Throwable e) {
				}

			}

			retVal = Dotcom.getMultipartHttpPage(sHost, pageURL, mPReq, p, additionalHttpHeaders);

			debugLog("Resp Body is NULL: "+(null == retVal));
		} catch(Throwable t) {
			Helper.ERRORLOG("getMultipartURL_",
				"An exception has been caught while requesting for "+sHost+"/"+pageURL+" :"+
				Helper.throwable2String(t));
		}

		return retVal;

	}

	/**
	 * Proxies the multipart request.  If the response is "OK", returns true.
	 *
	 * @param iSess IMSession
	 * @param sHost Server that should execute the given page
	 * @param pageURL String
	 * @param mPReq Multipart Query String
	 * @param additionalHttpHeaders - for example, contains range start and range end variables
	 * @return true if the proxy servlet response ends with "OK"
	 */
	public static boolean issueAndCheckMultipartProxyURL(IMSession iSess, String sHost,
		String pageURL, MultipartRequest mPReq, Properties additionalHttpHeaders) {

		String retVal = issueMultipartProxyURL(iSess, sHost, pageURL, mPReq, additionalHttpHeaders);

		if (null == retVal) return false;

		return retVal.trim().endsWith("OK");
	}

}
