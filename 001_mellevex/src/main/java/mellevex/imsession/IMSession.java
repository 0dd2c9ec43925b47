package mellevex.imsession;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.GetSessionInfo;
import com.calretro.rmisubstitute.iface.EradSession;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMContextException;
import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.http.RMISubstitute;
import mellevex.http.tabs.TabBean;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.jsputil.LocalIp;
import mellevex.jsputil.LogForm;
import mellevex.types.IMType;
import mellevex.types.flag.IMTypeur;
import mellevex.util.Cache;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.JSHelper;
import mellevex.util.LocalizedMessage;
import mellevex.util.MultipartRequest;
import mellevex.util.OperLogEntry;
import mellevex.util.Syslog;
import mellevex.util.UserPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Contains all EradSession handling code, including e.g. login and logout
 * procedures and procedures and objects for accessing current user data,
 * current site.
 * <p>
 * Also holds session and cookie data for each current session (data associated
 * with the current request), such as user ID (<code>regID</code>),
 * referrer host and secure session details.
 */
public class IMSession implements EradSession
{
    /**
     * Threads started from a request thread inherit its session.
     */
    private static InheritableThreadLocal<IMSession> m_session = new InheritableThreadLocal<IMSession>();// set
                                                                                                         // through
                                                                                                         // the
                                                                                                         // constructor
    private static Cache<String, RmiSessionInfo> s_remoteSessionCache = new Cache<String, RmiSessionInfo>(50, 15000);

    private static final String DISABLED = "null";

    private static boolean bAllowMultipleUser = false;

    private static boolean m_getpbsServlet = true;
    static {
        IMProperties rec = new IMProperties();
        rec.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
        bAllowMultipleUser = "true".equals(rec.getProperty("AllowMultipleUser"));
        m_getpbsServlet = !"false".equals(rec.getProperty("GetPbsServlet"));
        Helper.DEBUG("GetPbsServlet:" + rec.getProperty("GetPbsServlet"));
    }

    public static final String RESELLERUSER = "+reseller+";
    public static final Set<String> EMERGENCYUSERS;
    static {
        EMERGENCYUSERS = new HashSet<String>();
        EMERGENCYUSERS.add("@support");
        EMERGENCYUSERS.add(RESELLERUSER);
    }

    public static final String USETABS = "usetabs";

    public IMRequest imRequest = null;
    private MultipartRequest mpRequest = null;
    public HttpServletRequest request = null;
    public HttpServletResponse response = null;
    public JspWriter out = null;

    public Properties COOKIE = null;
    public Properties secProp = null;// security properties
    public String regID = null;
    private String profID = null;
    public String timeoutID = null;
    public String prevUserID = null;
    public String regGroup = null;
    public String regRights = null;
    public String regIP = null;
    public String regDest = null; // the destination (resource)
    public String http_server = null; // the server name, without scheme and
                                      // port, e.g., foo.example
    public String http_host = null; // plain http protocol, e.g.,
                                    // "http://foo.example:8080"
    public String https_host = null; // secure https version, e.g.
                                     // "https://foo.example:8443"
    public String httpx_host = null; // depending on the connection, either
                                     // http_host or https_host
    public String httpn_host = null; // may be set explicitly before pushing
                                     // out html
    public String userAgent = null; // user agent name

    // is it a secure (https) connection
    public boolean bSecure = false;

    // random place to keep stuff... functions similarly to a session...
    public Map<String, Object> sessionStuff;

    // another random place to keep stuff
    public Properties sessionVariables;

    public boolean bRegNotNeeded = false; // keeps regOK() from demanding a
                                          // sign-on
    public boolean bCheckHttpsAndRedirect;
    public String httpPort;
    public String httpsPort;

    // need a handle to the tabs...
    public TabBean tabbean;

    // browser
    public boolean bIsMSIE;
    public boolean bIsChrome;
    public String ua;

    // session stuff

    public String regCookie; // SessionID in the cookie
    public String _sid; // SessionID (depending on current situation)

    public boolean isStyleWritten = false; // used to write the style only once,
                                           // in case style is used

    // passing viewerclient/viewerID
    boolean isViewer = false;
    String viewerID = null;
    String viewerAE = null;

    private Properties m_userProps = null; // "Access" record, only filled in on
                                           // demand

    public static final String SYSTEMUSERID = "@system"; // another static user

    // Session id parameters that are stripped from the request URL before
    // redirecting (see checkSessionIdParamsAndRedirect).
    private static Set<String> SESSION_PARAMS = new HashSet<String>();

    public static final RmiSessionInfo SYSTEM_SESSION = new RmiSessionInfo(genSID(), SYSTEMUSERID, -1, null, null, "S",
            null);

    private static final String LOCALSESSIONIDSUFFIX = "_" + DotcomConfig.selfId();

    public static IMSession getSession() {
        return m_session.get();
    }

    public static void setSession(IMSession s) {
        m_session.set(s);
    }

    public String getRegID() {
        return regID;
    }

    public void setRegID(String s) {
        // Compared by reference, so an equal but distinct string still clears the cached Access
        // record. The locale is re-evaluated in either case.
        if (regID != s) {
            regID = s;
            m_userProps = null; // mark it so we'll ask fro the properties again
        }

        setLocale();
    }

    /**
     * Creates the User properties of the Access record if necessary.
     */
    private boolean checkAndCreateUserProp() {
        if (m_userProps != null)
            return true;

        // Set before the query, so a user without an Access row gets an empty record and is not
        // queried again. On SQL failure it is reset to null so the next call retries.
        m_userProps = new Properties();
        String sql = "select * from Access where ID='" + regID + "'";
        try {
            java.sql.Statement stmt = IMEnv.getDB().createStatement();
            java.sql.ResultSet rs = stmt.executeQuery(sql);
            if (rs.next()) {
                for (String id : IMBaseFieldManager.getColidSet("Access")) {
                    try {
                        m_userProps.setProperty(id, IMType.getValueFromRS(rs,
                                IMBaseFieldManager.staticGetDbName(id)));
                    } catch (NullPointerException n) {
                    }
                }
            }
            return true;
        } catch (SQLException ex) {
            Helper.ERRORLOG("Failed to query user data (" + sql + " ): " + Helper.toString(ex));
            m_userProps = null;
            return false;
        }
    }

    /**
     * Returns <code>true</code> if the named property is actually defined.
     */
    public boolean isUserProp(String name) {
        // USID, SSID and SIPA are answered from the session's own fields without touching the
        // Access record.
        if ("USID".equals(name))
            return true;

        if ("SSID".equals(name))
            return true;

        if ("SIPA".equals(name))
            return true;

        return checkAndCreateUserProp() && m_userProps.containsKey(name);
    }

    /**
     * Returns the value of the named user property, or <code>null</code> if it
     * not defined.
     */
    public String getUserProp(String name) {
        if ("USID".equals(name))
            return regID;

        if ("SSID".equals(name))
            return _sid;

        if ("SIPA".equals(name))
            return regIP;

        return (checkAndCreateUserProp() ? m_userProps.getProperty(name) : null);
    }

    /**
     * Set the locale according to the user preference;
     */
    public void setLocale() {
        if (regID != null) {
            UserPreferences up = new UserPreferences(regID);
            up.load();
            String ul = null;
            try {
                ul = up.getPreference("language");
            } catch (IllegalArgumentException e) {
            }

            Helper.DEBUG("userlang:" + ul);
            Helper.DEBUG("rights:" + regRights);

            // Precedence: an explicit language preference other than "system", then English for
            // rights containing '@' or 'X', then the default locale.
            if (ul != null && !"system".equals(ul)) {
                LocalizedMessage.setLocale(ul);
            } else if (regRights != null && (regRights.indexOf('@') != -1 || regRights.indexOf('X') != -1)) {
                // system administrator
                LocalizedMessage.setLocale(LocalizedMessage.ENGLISH_LOCALE);
            } else
            {
                LocalizedMessage.setLocale(LocalizedMessage.getDefaultLocale());
            }
        } else {
            Helper.DEBUG("regid = null, locale set to default");
            LocalizedMessage.setLocale(LocalizedMessage.getDefaultLocale());
        }
    }

    /**
     * Sets the multipart request.
     */
    public void setMpRequest(MultipartRequest o) {
        mpRequest = o;
    }

    /**
     * Returns multipart request or creates a new one.
     */
    public MultipartRequest getMpRequest() throws java.io.IOException {
        if (mpRequest == null) {
            mpRequest = new MultipartRequest(this, IMEnvBase.getEnv("TMP"));
        }
        return (mpRequest);
    }

    public MultipartRequest getMpRequestForIssue() {
        if (mpRequest == null) {
            mpRequest = new MultipartRequest();
        }
        return (mpRequest);
    }

    public String getDescribingURLString() {
        String outStr = request.getRequestURL() + "?" + request.getQueryString();
        if (null != this.imRequest.m_context) {
            IMProperties contextProps = new IMProperties();
            contextProps.recRead(this.imRequest.getContextFileName(this.imRequest.m_context));
            outStr += " => " + Helper.props2String(contextProps);
        }
        return Helper.replace(outStr, "\n", " | ");
    }

    public void setNonCacheable() {
        response.setHeader("pragma", "no-cache");
        response.setHeader("Cache-Control", "no-cache, must-revalidate");
        response.setHeader("Expiry-Date", "Friday, 31-Dec-70 23:59:59 GMT");
    }

    /**
     * Constructor for the session of a servlet request.
     */
    public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
        // SESSION_PARAMS is a set, so repeating these adds on every construction keeps three
        // entries.
        SESSION_PARAMS.add("sessionid");
        SESSION_PARAMS.add("ParentSession");
        SESSION_PARAMS.add("viewerKludgeByRty_sessionid");

        // Registered before anything else so code run later in this constructor can reach the
        // session through getSession().
        m_session.set(this);

        this.request = request;
        this.response = response;
        this.out = out;

        // set encoding to UTF-8
        try {
            this.request.setCharacterEncoding("UTF-8");
        } catch (UnsupportedEncodingException ui) {
            ui.printStackTrace();
        }

        if (this.response != null)
            this.response.setContentType("text/html; charset=utf-8");

        // set locale language
        // This is the first place in the session where locale is set.
        LocalizedMessage.setLocale(LocalizedMessage.getDefaultLocale());

        // fill in our cookie
        this.COOKIE = new Properties();
        Cookie[] c = request.getCookies();
        if (null != c)
            for (int i = 0; i < c.length; i++)
                this.COOKIE.put(c[i].getName(), c[i].getValue());
        Helper.DEBUG("IMSession", "COOKIE=" + Helper.toString(this.COOKIE));

        // goes after the cookie is initialized
        this.setIpAndSecure();

        // ports from the env settings, with the standard ones as defaults
        this.httpPort = IMEnvBase.getEnv("HTTP_PORT");
        this.httpsPort = IMEnvBase.getEnv("HTTPS_PORT");

        if (null == this.httpPort) {
            this.httpPort = "80";
        }
        if (null == this.httpsPort) {
            this.httpsPort = "443";
        }

        String serverPort = String.valueOf(this.request.getServerPort());
        // A request that arrived on the https port keeps using the https host even when bSecure is
        // false.
        boolean httpsStrictAndRedirect = this.httpsPort.equals(serverPort);

        // figure out path to current server
        this.http_server = request.getHeader("host");
        if (this.http_server != null) {
            // The Host header may carry a port ("foo.example:8080"); only the name before the
            // colon is kept.
            int p = this.http_server.indexOf(':');
            if (p != -1) {
                this.http_server = this.http_server.substring(0, p);
            }
        } else {
            this.http_server = request.getServerName(); // fall back
        } // to serverName, may fail
          // with virtual servers
        String httpPortExt = this.httpPort.equals("80") ? "" : ":" + this.httpPort;
        String httpsPortExt = this.httpsPort.equals("443") ? "" : ":" + this.httpsPort;
        this.http_host = "http://" + this.http_server + httpPortExt;
        this.https_host = "https://" + this.http_server + httpsPortExt;
        // set default persistent hosts based on secure session info:
        this.httpx_host = (this.bSecure || httpsStrictAndRedirect) ? this.https_host : this.http_host;

        // Browser type.
        this.userAgent = request.getHeader("user-agent");
        this.ua = this.userAgent;
        this.bIsMSIE = ((null != this.ua) && (-1 != this.ua.indexOf("MSIE")));
        this.bIsChrome = ((null != this.ua) && (-1 != this.ua.indexOf(" Chrome/")));

        this.httpn_host = this.httpx_host;

        this.bCheckHttpsAndRedirect = true;

        // set up a random place to keep stuff
        if (sessionStuff == null)
            sessionStuff = new Hashtable<String, Object>();

        // set up the tabs...
        this.tabbean = new TabBean();
        sessionStuff.put("tabbean", this.tabbean);

        if (sessionVariables == null)
            sessionVariables = new Properties();

        String viewerClient = request.getParameter("viewerClient");
        if (viewerClient == null || viewerClient.length() == 0) {
            // no viewerClient parameter: query the wsid using the sessionid
            String sessionID = getSessionFromCookie();
            try (PreparedStatement ps = IMEnv.getDB()
                        .prepareStatement("select WSID from " + IMEnvBase.getEnv("SESSIONTBL") + " where SID=?")) {
                ps.setString(1, sessionID);
                ResultSet rs = ps.executeQuery();
                if (rs.first())
                    viewerClient = rs.getString("WSID");
            } catch (SQLException e2) {
                Helper.DEBUG("IMSession", Helper.throwable2String(e2));
            }
        }
        if (viewerClient != null && viewerClient.length() > 0) {
            // Only a value with a "[" after its first character is parsed. The AE is the text
            // between the first "@" and the last "[": "ws1@MYAE[x]" gives "MYAE". The viewer
            // fields stay unset unless a 'V' target has that AE.
            int preJNLPIndex = viewerClient.lastIndexOf("[");
            if (preJNLPIndex > 0) {
                String viewerClientRefined = viewerClient.substring(0, preJNLPIndex);
                preJNLPIndex = viewerClientRefined.indexOf("@");
                if (preJNLPIndex > -1) {
                    String aeCandidate = viewerClientRefined.substring(preJNLPIndex + 1);
                    try (PreparedStatement ps = IMEnv.getDB()
                                .prepareStatement("select ID from " + IMEnvBase.getEnv("TARGETTBL")
                                        + " where type='V' AND AE=?")) {
                        ps.setString(1, aeCandidate);
                        ResultSet rs = ps.executeQuery();
                        if (rs.first()) {
                            this.viewerID = rs.getString("ID");
                            this.viewerAE = aeCandidate;
                            this.isViewer = true;
                        }
                    } catch (SQLException e2) {
                        Helper.DEBUG("IMSession", Helper.throwable2String(e2));
                    }
                }
            }
        }

        // Cope with sessionid on the URL as query paramter instead of in
        // Secret Cookie
        // first look for query string parameter and write as secret cookie
        if (this.request.getParameter("sessionid") != null) {
            String sessionTemp = this.request.getParameter("sessionid");

            // Copied into COOKIE too, so getSessionFromCookie sees the URL session ID during this
            // same request.
            this.COOKIE.setProperty("sessionid", sessionTemp);
            Cookie c2 = new Cookie("sessionid", sessionTemp);
            c2.setPath("/");

            if (response != null)
                response.addCookie(c2);
        }
    }

    /**
     * constructor for creating an IMSession and making it the current session
     * for this thread.
     */
    public IMSession(String regID, String regGroup, String regRights) {
        this(regID, regGroup, regRights, true);
    }

    /**
     * constructor for creating an IMSession
     */
    public IMSession(String regID, String regGroup, String regRights, boolean setThreadSession) {
        SESSION_PARAMS.add("sessionid");
        SESSION_PARAMS.add("ParentSession");
        SESSION_PARAMS.add("viewerKludgeByRty_sessionid");

        // With setThreadSession false, the thread's session is still set when the thread has none
        // yet.
        if (setThreadSession || m_session.get() == null) {
            m_session.set(this);
        }

        this.secProp = new Properties();
        this.secProp.put("optSecure", "\"On\"");
        this.secProp.put("optTimeout", "\"15\"");

        // security.rec values override the defaults above. When the file is missing or unreadable,
        // the defaults are kept.
        try {
            File secRec = new File(IMEnvBase.getEnv("CONF") + "/security.rec");
            if (secRec.exists()) {
                FileInputStream fis = new FileInputStream(secRec);
                this.secProp.load(fis);
                fis.close();
            }
        } catch (IOException io) {
        }

        this.bSecure = false;

        this.sessionVariables = new Properties();
        this.COOKIE = new Properties();
        this.imRequest = new IMRequest();
        this.regID = regID;
        this.regGroup = regGroup;
        this.regRights = regRights;
        this.setLocale();
    }

    /**
     * constructor for creating an IMSession for a registered user
     */
    public IMSession(String regID) {
        this(regID, true);
    }

    public IMSession(String regID, boolean setThreadSession) {
        this(regID, null, null, setThreadSession);
    }

    private String getPeerIP() {
        String ipData = request.getHeader("x-forwarded-for");
        if (ipData == null)
            return request.getRemoteAddr();

        // a single address made of digits and dots only; the loopback address
        // is the socket's own, never taken from the header
        if (Helper.containsOnly(ipData, "0..9.") && !ipData.equals("127.0.0.1"))
            return ipData;

        // for proxy servers, there may be an IP address list;
        // private addresses are skipped:
        StringTokenizer ipList = new StringTokenizer(ipData, ",");
        while (ipList.hasMoreTokens()) {
            String ip = ipList.nextToken().trim();

            if (ip.startsWith("10.") || ip.startsWith("192.168.") || ip.equals("127.0.0.1"))
                continue;

            return ip;
        }
        // fail (?!) and fall to default
        return request.getRemoteAddr();
    }

    // Sets the current IP address and determines whether this session
    // should run using the https: protocol.
    private void setIpAndSecure() {
        this.regIP = getPeerIP();
        this.secProp = IMEnv.getConfigProperties(IMEnv.SECURITY_REC);
        // Loopback never runs secure. "Auto" makes every non-local address secure, using
        // secureIPs.cfg for the local list when it exists. Otherwise only "On" makes the session
        // secure; the default is "Off".
        if ("127.0.0.1".equals(this.regIP)) {
            this.bSecure = false;
        } else if (IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("Auto")) {
            String secureIPsfilename = IMEnvBase.getEnv("CONF") + "/secureIPs.cfg";
            if (new File(secureIPsfilename).exists())
                this.bSecure = !LocalIp.isLocal(this.regIP, secureIPsfilename);
            else
                this.bSecure = !LocalIp.isLocal(this.regIP);
        } else {
            this.bSecure = IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optSecure", "Off").equals("On");
        }
    }

    /**
     * Get User ID under whose profile we should run. Used for
     * remote sessions and licensing.
     */
    public String getProfileUser() {
        if (this.profID != null)
            return (this.profID);

        // IDs starting with '@' (e.g. @support, @system) run under the system user's profile. The
        // result is cached for the session's lifetime.
        if ((this.regID != null) && !this.regID.startsWith("@"))
            this.profID = this.regID;
        else
            this.profID = IMSession.SYSTEMUSERID;

        return (this.profID);
    }

    /**
     * Returns the referrer (HTTP Host) for remote sessions.
     *
     * @param checkLegitimacy
     *            If <code>true</code>, the needed referrer is tested (it has to
     *            exist when the session is remote; it should not exist when the
     *            session is local) and error messages are produced on errors.
     */
    public String getReferrerHost(boolean checkLegitimacy) {
        String referer = null;

        if (null == this.imRequest)
            referer = this.request.getParameter("RefererHost");
        else
            referer = this.imRequest.getVal("RefererHost");

        // A referrer host must come with a remote session and must not come with a local one. A
        // local session's referrer is logged and dropped, so null is returned.
        if (checkLegitimacy) {
            if (isSessionRemote(_sid)) {
                if (referer == null)
                    Helper.ERRORLOG("Remote session (" + _sid + ", " + regID + " ) without Referrer Host: "
                            + Helper.getCallerJsp());
            } else if (referer != null) {
                Helper.ERRORLOG("Referrer Host for regular (non-parent) session (" + _sid + ", " + regID + " ): "
                        + Helper.getCallerJsp());
                referer = null;
            }
        }

        return (referer);
    }

    /**
     * Returns the list of credits (licenses) to also fill-in, if this session
     * is remote, <code>null</code> otherwise.
     */
    public List<String> getRemoteLicenseList() {
        // null for a local session.
        return (isSessionRemote() ? Arrays.asList(DotcomConfig.getConfig()
                .getDevice(getDeviceForSession(this._sid)).getLicenses()) : null);
    }

    /**
     * Returns the actual <code>RMISessionInfo</code> structure, queried as
     * needed from the Database, or <code>null</code> if not found.
     */
    public static RmiSessionInfo getSessionInfo(String sid) throws IMException {
        return (IMSession.getSessionInfo(null, sid));
    }

    /**
     * Returns the actual <code>RMISessionInfo</code> structure, queried as
     * needed from the Database, or <code>null</code> if not found.
     */
    public static RmiSessionInfo getSessionInfo(RMIContext c, String sid) throws IMException {
        if (isSessionRemote(sid)) {
            // Remote infos are served from the cache first and stored in it after every successful
            // remote call.
            RmiSessionInfo si = s_remoteSessionCache.get(sid);
            if (null != si)
                return (si);

            String serverTowards = DotcomConfig.getConfig().getServerNameTowards(getDeviceForSession(sid));
            // null when the session's device is not in the configured tree; no remote call is
            // made.
            if (null == serverTowards) // a device that is not in the tree
                return (null);
            try {
                if (null == c)
                    c = new RMIContext(null);
                si = RMISubstitute.invokeThere(c, serverTowards, new GetSessionInfo(sid));
                s_remoteSessionCache.put(sid, si);
                return (si);
            } catch (Exception e) {
                Helper.defaultCatch(e);
                // Every failure of the remote call surfaces as IMException.
                throw (e instanceof IMException ? (IMException) e : new IMException(Helper.toString(e)));
            }
        }

        ResultSet rs = null;
        try {
            PreparedStatement ps = IMEnv
                    .getDB()
                    .prepareStatement(
                            "select * from " + IMEnvBase.getEnv("SESSIONTBL") + " where SID=?");
            ps.setString(1, sid);
            rs = ps.executeQuery();
            if (rs.next()) {
                String timeZone = TimeZone.getDefault().getID();
                // Local rows carry no value for the third field and use this server's default time
                // zone.
                RmiSessionInfo si = new RmiSessionInfo(sid, rs.getString("USERID"), null, rs.getDate("SIGNON"),
                        rs.getDate("LASTSEEN"), rs.getString("SIGNSTAT"), timeZone);
                return (si);
            }
        } catch (java.sql.SQLException ex) {
            Helper.defaultCatch(ex);
        } finally {
            try {
                rs.close();
            } catch (Throwable ignored) {
            }
        }
        return (null);
    }

    /**
     * Returns the actual <code>RMISessionInfo</code> structure, queried as
     * needed from the Database.
     *
     * This function supplies a default(dummy) structure if the intended actual
     * one is not found in the respective Database.
     *
     * @throws IMException
     *             in case the session info could not be queried.
     */
    public RmiSessionInfo getRmiSessionInfo() throws IMException {
        RmiSessionInfo rv = getSessionInfo(this._sid);
        if (null != rv) {
            return (rv);
        }

        // When no row exists, an info with sign status "S" is built from this session's own ID and
        // user.
        return (new RmiSessionInfo(this._sid, this.regID, null, null, null, "S", TimeZone.getDefault().getID()));

    }

    /**
     * Returns the session ID from the cookie, or <code>null</code> if it is
     * missing or has no device part.
     */
    private String getSessionFromCookie() {
        String sessionTemp = this.COOKIE.getProperty("sessionid");
        // The result is discarded; the call only checks the format. Because any Exception is
        // caught, a missing cookie (null) and a cookie without a device part both give null.
        try {
            IMSession.getDeviceForSession(sessionTemp);
        } catch (Exception e) {
            sessionTemp = null;
        }
        return sessionTemp;
    }

    /**
     * Makes sure a local session entry exists for a parent (remote or
     * prefetch) session.
     */
    boolean checkAndCreateParentSession(String sessionID, String userID, boolean bIsPrefetchSession) throws SQLException {
        String tableName = IMEnvBase.getEnv("SESSIONTBL");

        // WSID is the client identifier; without one the peer IP is used
        String viewerClient = getViewerClient();
        String wsid = (viewerClient == null) ? this.regIP : viewerClient;

        ResultSet rs = IMEnv.getDB().createStatement()
                .executeQuery("SELECT USERID,SIGNSTAT from " + tableName + " WHERE SID='" + sessionID + "'");
        if (rs.next()) {
            String signStatTemp = rs.getString("SIGNSTAT");

            // An existing row is reused only when it belongs to the same user and has the expected
            // status: 'P' for prefetch, 'Y' otherwise. Any other case rewrites it below.
            if (userID.equals(rs.getString("USERID")))
                if (bIsPrefetchSession) {
                    if ("P".equals(signStatTemp)) {
                        return (true);
                    }
                } else if ("Y".equals(signStatTemp)) {
                    // Sets the cookie only when the browser has no usable one, so a valid cookie
                    // for another session is left unchanged here.
                    if (null == getSessionFromCookie())
                        setSessionCookie(sessionID);

                    return (true);
                }
        }

        rs.close();

        if (bIsPrefetchSession) {
            createPrefetchSessionEntry(sessionID, this.regIP, wsid, userID);
            setSessionCookie(sessionID);
            return (true);
        } else {
            loginUser(userID, sessionID);
            return (true);
        }
    }

    /**
     * Lets a user login using the current SID behaviour, i.e. either using the
     * passed SID or the current (or a newly generated) one.
     */
    public void loginUser(String R_UserId, String R_Sessionid) throws SQLException {
        boolean bAddCookie = false;

        // SIDs of three characters or fewer are ignored. An existing _sid is then kept without
        // setting a cookie, and a new one is generated only when there is none.
        if ((null != R_Sessionid) && (R_Sessionid.length() > 3)) {
            this._sid = R_Sessionid;
            // A passed SID gets a cookie only when it is remote.
            bAddCookie = isSessionRemote();
        } else {
            if (null == this._sid) {
                this._sid = IMSession.genSID();
                bAddCookie = true;
            }
        }

        if (bAddCookie)
            setSessionCookie(this._sid);

        String viewerClient = getViewerClient();

        loginUser(R_UserId, this._sid, this.regIP, viewerClient, allowMultipleUser());
    }

    public static boolean isGetPbsServlet() {
        return (m_getpbsServlet);
    }

    /**
     * Single and Session-less Signon (single Sign On).
     *
     */
    public static String singleSignon(String R_UserId, String peerIP) throws java.sql.SQLException {

        String sessionID = IMSession.genSID();

        loginUser(R_UserId, sessionID, peerIP, null, false);

        return (sessionID);
    }

    /**
     * Sets the user pointed at by R_UserId as logged in in the Session table
     * named by IMEnvBase.getEnv("SESSIONTBL")
     **/
    public static void loginUser(String R_UserId, String R_Sessionid, String peerIP, String viewerClient,
            boolean allowMultipleUser) throws java.sql.SQLException {
        String tableName = IMEnvBase.getEnv("SESSIONTBL");

        // without a viewer client the peer IP identifies the workstation
        String wsid = (viewerClient == null) ? peerIP : viewerClient;

        Syslog syslog = new Syslog("IMSession", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
        String timeDate = Helper.getTimeDate();
        String timeDateUTC = Helper.getTimeDateUTC();
        Statement stmt = IMEnv.getDB().createStatement();

        // passivate an active session with the same SID
        //
        PreparedStatement ps = IMEnv.getDB()
                .prepareStatement("SELECT USERID,SIGNSTAT from " + tableName + " WHERE SID=?");
        ps.setString(1, R_Sessionid);
        ResultSet rs = ps.executeQuery();
        if (rs.next() && (rs.getString("SIGNSTAT").charAt(0) == 'Y')) {
            // The same SID signed on again by the same user is logged as "Relogin"; by another
            // user it is logged as "UserChanging". Either way it is stored with status 'N' before
            // being rewritten as 'Y'.
            String strReason = rs.getString("USERID").equals(R_UserId) ? "Relogin" : "UserChanging";
            IMSession.passiveSession(R_Sessionid, strReason, timeDate, stmt, syslog);
        }
        ps.close();

        // Conditions for flushing other sessions of the same user out:
        //      - this session isn't the current one
        //      - the other session is active
        //      - multiple logins are not allowed
        //      - the logged in user is not one of the static users
        //
        ps = IMEnv.getDB().prepareStatement("SELECT SIGNSTAT,IPADDR,SID from " + tableName
                + " WHERE USERID=? AND SIGNSTAT in ('T','Y','N')");
        ps.setString(1, R_UserId);
        rs = ps.executeQuery();
        while (rs.next()) {
            String sessionIdTemp = rs.getString("SID");

            if (sessionIdTemp.equals(R_Sessionid))
                continue;

            if (rs.getString("SIGNSTAT").charAt(0) == 'Y') {
                // Static users (@support, +reseller+) may always be signed on several times.
                // Everyone else is limited to one active session unless multiple logins are
                // allowed.
                if (!allowMultipleUser && !IMSession.isStatic(R_UserId)) {
                    String strReason = "Relogin";
                    IMSession.passiveSession(sessionIdTemp, strReason, timeDate, null, syslog);
                }
            }
        }
        ps.close();

        // Let's write the data of the just logined session into the table...
        //
        String sqlQuery = " SET USERID=?, SIGNSTAT='Y', IPADDR=?, SID=?, LASTSEEN=?, SIGNON=?";
        try {
            executeUpdate("INSERT INTO " + tableName + sqlQuery + ", WSID=?", R_UserId, peerIP, R_Sessionid,
                    timeDateUTC, timeDate, wsid);
        } catch (java.sql.SQLException dupe) {

            IMEnv.debugLog("SQL Exception: {state: [" + dupe.getSQLState() + "]; code: [" + dupe.getErrorCode() + "]}");

            // duplicate key: update the existing row instead
            if (dupe.getErrorCode() == 1062) {

                if (null != viewerClient)
                    sqlQuery += ", WSID=?";

                executeUpdate("UPDATE " + tableName + sqlQuery + " where SID=?", (null != viewerClient
                        ? new String[] { R_UserId, peerIP, R_Sessionid, timeDateUTC, timeDate, viewerClient, R_Sessionid }
                        : new String[] { R_UserId, peerIP, R_Sessionid, timeDateUTC, timeDate, R_Sessionid }));
            } else {
                throw dupe;
            }
        }

        // if there is another session of the same user on the same
        // viewer client and host, let's flush it out...
        //
        if (null == viewerClient) {
            ps = IMEnv.getDB().prepareStatement("SELECT WSID from " + tableName + " where SID=?");
            ps.setString(1, R_Sessionid);
            rs = ps.executeQuery();
            if (rs.next()) {
                String tempViewerClient = rs.getString("WSID");
                if (null != tempViewerClient) {
                    if (false == tempViewerClient.equals(wsid)) {
                        executeUpdate("DELETE FROM " + tableName + " WHERE USERID=? AND  IPADDR=? AND WSID=? AND SID != ?"
                                + " AND SIGNSTAT in ('T', 'Y', 'N')", R_UserId, peerIP, tempViewerClient, R_Sessionid);
                    }
                }
            }
            ps.close();
        }

        // Removes the user's other signed-on, timed-out or signed-off rows on the same IP and
        // workstation, so each user keeps one row per client. Prefetch rows ('P') are left in
        // place.
        executeUpdate("DELETE FROM " + tableName + " WHERE USERID=? AND  IPADDR=? AND WSID=? AND SID != ?"
                + " AND SIGNSTAT in ('T', 'Y', 'N')", R_UserId, peerIP, wsid, R_Sessionid);
        stmt.close();

        String userID = Syslog.logValue(R_UserId);
        String sid = Syslog.logValue(R_Sessionid);
        String ipAddress = Syslog.logValue(peerIP);
        String clientID = Syslog.logValue(wsid);

        OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.OTHER, "signon");
        entry.setField(OperLogEntry.FIELD.USER, userID);
        entry.setField(OperLogEntry.FIELD.OTHER_SID, sid);
        entry.setField(OperLogEntry.FIELD.OTHER_IP, ipAddress);
        entry.setField(OperLogEntry.FIELD.OTHER_WSID, clientID);
        entry.log(syslog, 6);
    }

    /**
     * Runs the update statement with the values of its parameters.
     */
    private static int executeUpdate(String sql, String... values) throws SQLException {
        try (PreparedStatement ps = IMEnv.getDB().prepareStatement(sql)) {
            // Values bind to the placeholders in order, all as strings.
            for (int i = 0; i < values.length; i++)
                ps.setString(i + 1, values[i]);
            return (ps.executeUpdate());
        }
    }

    /**
     * Sets the "SessionID" cookie as the actual session ID.
     */
    public void setSessionCookie(String sessionTempID) {
        // Clients whose user agent contains "PracticeBuilder" also get the session ID in the
        // IMSet-Cookie header.
        setSessionCookie(sessionTempID, ((null != this.userAgent) && (-1 != this.userAgent.indexOf("PracticeBuilder"))));
    }

    /**
     * Sets the "SessionID" cookie as the actual session ID, optionally also
     * as an "IMSet-Cookie" header.
     *
     */
    public void setSessionCookie(String sessionTempID, boolean bSetIMHDR) {
        if (bSetIMHDR) {
            this.response.setHeader("IMSet-Cookie", "sessionid =" + sessionTempID + "; path=/");
        }

        // Needs a response; sessions built without a servlet request have none.
        Cookie c = new Cookie("sessionid", sessionTempID);
        c.setPath("/");
        this.response.addCookie(c);
    }

    public static synchronized boolean isStatic(String userID) {
        return (EMERGENCYUSERS.contains(userID));
    }

    public boolean isStatic() {
        return (IMSession.isStatic(regID));
    }

    public void createIMRequest(boolean bCheckContext) throws IMContextException {
        this.imRequest = new IMRequest(this, bCheckContext);
        if (bCheckContext) {
            this.imRequest.checkContext();
        }
    }

    public boolean regOK() throws java.io.IOException, IMException, java.sql.SQLException {
        return (regOK(true));
    }

    /**
     * Creates a Prefetch Session entry and removes other prefetch sessions of
     * the same IP address and viewer client.
     */
    static void createPrefetchSessionEntry(String sid, String peerIP, String viewerClient, String userID)
            throws java.sql.SQLException {
        String tableName = IMEnvBase.getEnv("SESSIONTBL");
        String timeDate = Helper.getTimeDate();
        String timeDateUTC = Helper.getTimeDateUTC();

        // REPLACE overwrites any row with the same key, so calling this again for the same SID
        // resets it to a fresh prefetch entry with an empty SIGNOFF.
        PreparedStatement ps = IMEnv.getDB().prepareStatement("REPLACE INTO " + tableName
                + " SET USERID=?, SIGNSTAT='P', IPADDR=?, WSID=?, SID=?, SIGNON=?, SIGNOFF='', LASTSEEN=?");
        ps.setString(1, userID);
        ps.setString(2, peerIP);
        ps.setString(3, viewerClient);
        ps.setString(4, sid);
        ps.setString(5, timeDate);
        ps.setString(6, timeDateUTC);
        ps.executeUpdate();
        // Keeps a single prefetch session per IP and viewer client. With a null viewer client,
        // "WSID=?" matches no row in SQL, so nothing is deleted.
        ps = IMEnv.getDB().prepareStatement("DELETE FROM " + tableName
                + " WHERE SIGNSTAT='P' AND IPADDR=? AND WSID=? AND SID != ?");
        ps.setString(1, peerIP);
        ps.setString(2, viewerClient);
        ps.setString(3, sid);
        ps.executeUpdate();

        Syslog slogger = new Syslog("IMSession", 0, IMEnvBase.getEnv("LOG_FACILITY"));
        slogger.syslog(6, "Create Prefetch Session SID: " + sid + "; User: " + userID + "; IP: " + peerIP + "; WSID: "
                + viewerClient);
    }

    /**
     * Creates a new prefetch session for the last user seen on the viewer
     * client.
     */
    private boolean createNewPrefetchSession(boolean bCheckContext) throws IMContextException, SQLException {
        String viewerClient = getViewerClient();

        String userID = findLastSeenUser(viewerClient);

        // A new prefetch session always sets the IMSet-Cookie header as well as the cookie. It
        // gets only rights "O", and an empty last-seen user leaves regID null.
        this._sid = IMSession.genSID();
        setSessionCookie(this._sid, true);

        /*
         * Write the record for the new pre-session into the database
         */
        createPrefetchSessionEntry(this._sid, this.regIP, viewerClient, userID);

        this.regRights = "O";
        this.regID = ("".equals(userID) ? null : userID);
        this.setLocale();

        this.createIMRequest(bCheckContext);
        return (true);
    }

    /**
     * @return the user that was seen last on the current IP address and the
     *         viewer client pointed by wsid, or "" if there is none
     */
    private String findLastSeenUser(String wsid) throws java.sql.SQLException {
        // Default return value
        //
        String strLastSeenUser = "";

        // Returns "" when there is no workstation ID or no T/Y/N session on it from this IP;
        // otherwise the user of the most recently seen one.
        if (null == wsid)
            return (strLastSeenUser);

        String tableName = IMEnvBase.getEnv("SESSIONTBL");

        PreparedStatement ps = IMEnv
                .getDB()
                .prepareStatement(
                        "SELECT USERID FROM " + tableName + " WHERE WSID=? AND IPADDR=?"
                                + " AND SIGNSTAT IN ('T','Y','N') order by LASTSEEN desc");
        ps.setString(1, wsid);
        ps.setString(2, this.regIP);
        ResultSet rs = ps.executeQuery();

        if (rs.next())
            strLastSeenUser = rs.getString("USERID");

        rs.close();

        return (strLastSeenUser);
    }

    /**
     * Returns the WSID passed in the cookie, if available.
     *
     */
    private String getViewerClient() {
        // The plain cookie wins over the URL-encoded variant.
        String viewerClient = this.COOKIE.getProperty("viewerclient");
        if (viewerClient == null) {
            viewerClient = this.COOKIE.getProperty("viewerclientEnc");
            if (viewerClient != null) {
                viewerClient = Helper.URLDecodeUTF8(viewerClient);
            }
        }

        return (viewerClient);
    }

    public boolean checkSessionIdParamsAndRedirect() throws IOException {
        return (checkSessionIdParamsAndRedirect(null));
    }

    /**
     * Checks for the presence of the various session ID's in the request URL.
     * If any are present, distributes them: sets them into the session cookie,
     * strips them and redirects.
     *
     * @param redirectParams
     *            Additional parameters, if any, to be redirected. Any
     *            auto-passed request parameters are also prepended.
     *
     * @return <code>false</code> if there is no redirect.
     */
    public boolean checkSessionIdParamsAndRedirect(String redirectParams) throws IOException {
        // POST requests, integrated calls and requests carrying a ViewerVersion header never
        // redirect.
        if (("POST".equals(request.getMethod())) || ("true".equals(request.getParameter("cIntegrated")))
                || (null != request.getHeader("ViewerVersion")))
            return (false);

        String sidP1 = request.getParameter("sessionid");
        String sidP2 = request.getParameter("ParentSession");
        String sidP3 = request.getParameter("viewerKludgeByRty_sessionid");

        if ((null == sidP1) && (null == sidP2) && (null == sidP3))
            return (false);

        // first present session id gets registered
        //
        String sessionTempID = (null != sidP1 ? sidP1 : sidP2);
        if (null != sessionTempID) {
            setSessionCookie(sessionTempID);
        }

        /*
         * rebuild URL without the ?sessionid or &sessionid parameters after
         * storing it in a cookie...
         */
        if (null == redirectParams)
            redirectParams = "";

        String params = Helper.passParamsExcept(request, IMSession.SESSION_PARAMS);

        // The kept parameters come first and the extra parameters are appended after them. When
        // neither is present, the redirect goes to the bare request URL.
        if (0 < params.length()) {
            params = "?" + params;
            if (0 < redirectParams.length())
                params += "&" + redirectParams;

        } else {
            if (0 < redirectParams.length())
                params = "?" + redirectParams;
        }

        response.sendRedirect(request.getRequestURL() + params);
        return (true);
    }

    /**
     * Checks whether the current request (based on the Secret Cookie set by the
     * browser) can be authenticated as having properly logged in, and, if not,
     * writes the login form.
     * <p>
     * This function must be called on each page that wants to be protected.
     * <p>
     * As a side effect, may alter the cookie, the IP address forming the
     * session, or the session history/tracking table.
     *
     * @param checkInventory
     *            Passed on to createIMRequest(boolean): when <code>true</code>
     *            the context of the request is checked.
     *
     * @return <code>true</code> if session is valid, <code>false</code>
     *         otherwise.
     */
    public boolean regOK(boolean checkInventory) throws java.io.IOException, IMException, java.sql.SQLException {
        return (regOK(checkInventory, false));
    }

    /**
     * Checks whether the current request (based on the Secret Cookie set by the
     * browser) can be authenticated as having properly logged in, and, if not,
     * writes the login form.
     * <p>
     * This function must be called on each page that wants to be protected.
     * <p>
     * As a side effect, may alter the cookie, the IP address forming the
     * session, or the session history/tracking table.
     *
     * @param checkInventory
     *            Passed on to createIMRequest(boolean): when <code>true</code>
     *            the context of the request is checked.
     * @param skipRedirect
     *            When <code>true</code>, session id parameters in the URL do
     *            not cause a redirect.
     *
     * @return <code>true</code> if session is valid, <code>false</code>
     *         otherwise.
     */
    public boolean regOK(boolean checkInventory, boolean skipRedirect) throws java.io.IOException, IMException,
            java.sql.SQLException {
        this.setLocale();

        if (this.bCheckHttpsAndRedirect) {
            // redirect to https if the session must be secure; requests to
            // the getpbs servlet are skipped
            String dest = null;
            String serverPort = String.valueOf(this.request.getServerPort());

            // A secure session on the wrong port is sent to the same URI on the https host with
            // the query string kept, and regOK returns false because the response is already a
            // redirect.
            if (this.bSecure && !this.httpsPort.equals(serverPort)) {
                dest = this.https_host + this.request.getRequestURI();
            }
            // URIs containing "getpbs" are never redirected to https.
            if (dest != null && -1 == this.request.getRequestURI().indexOf("getpbs")) {
                String query = this.request.getQueryString();
                if (query != null)
                    dest += "?" + query;

                try {
                    this.response.sendRedirect(dest);
                } catch (java.io.IOException e) {
                }

                return (false);
            }
        }

        if (!skipRedirect)
            if (checkSessionIdParamsAndRedirect())
                return false;

        /*
         * A session ID consists of a local part, an underscore '_' and the ID
         * of the device where the session exists. For a remote session (or a
         * ParentSession parameter) the session info is fetched from that
         * device and a local parent session is created.
         */
        this.regCookie = getSessionFromCookie();
        this._sid = getSessionFromCookie();
        Syslog.debugLog("IMSession.regOK", "RegCookie: " + this.regCookie + "; _sid: " + this._sid);
        // When the request says a cookie should already be set but none came back, an error page
        // about disabled cookies is written instead of a login form.
        if ((null == this._sid) && ("true".equals(this.request.getParameter("r_setc")))) {
            // the following lines write a "cookies disabled" page
            out.println("<HTML><HEAD><TITLE>" + LocalizedMessage.getSimpleMessage("IMSESSION_COOKIES_DISABLED")
                    + "</TITLE>");
            TabBean.writeStyleOnly(this);
            out.println("</HEAD><BODY class=BgLight><BR><BR><CENTER>");
            out.println("<TABLE border=1 cellpadding=0 cellspacing=0 width=\"60%\">");
            out.print(Helper.header3D(LocalizedMessage.getSimpleMessage("GENERAL_ERROR_TITLE")) + "<TR>");
            out.println("<TD align=center><TABLE width=\"95%\" border=0><TR><TD><BR><FONT COLOR=#FF0000>");
            out.println(LocalizedMessage.getCompoundMessage("IMSESSION_COOKIES_REQUIRED", new Format[] {null},
                    new Object[] { IMEnvBase.getEnv("PRODUCT_NAME") }, false) + ".");
            out.println(LocalizedMessage.getSimpleMessage("IMSESSION_CHECK_SETTINGS") + ".");
            out.println("</FONT><BR><BR></TD></TR></TABLE></TD></TR><TR>");
            out.println("<TD align=right class=BgShadow> <BR>");
            out.println("<A href=\"javascript:self.history.back();\">"
                    + JSHelper.getJsLocalizedButton("BUTTON_BACK", "BUTTON_BACK_TITLE", false) + "</A>");
            out.println("<BR></TD></TR><TR>");
            out.print("<TD class=FieldBlock>");
            out.println("</TD></TR></TABLE></CENTER></BODY></HTML>");
            return false;
        }

        // The peer IP is read again because the regOK checks, the 'S' check and the test-station
        // lookup all compare against it.
        this.regIP = getPeerIP();
        String parentSessionStr = this.request.getParameter("ParentSession");
        if (null == parentSessionStr) {
            if (isSessionRemote()) {
                parentSessionStr = this._sid;
            }
        }
        Syslog.debugLog("IMSession.regOK", "Remote Session: " + parentSessionStr);
        // The ParentSession parameter takes precedence over a remote cookie session. The remote
        // info is accepted only for a known user with status 'Y' or 'P', and a local row under the
        // same SID is then created or reused so the checks below find it.
        if (null != parentSessionStr) {
            RmiSessionInfo si = IMSession.getSessionInfo(parentSessionStr);
            Syslog.debugLog("IMSession.regOK", "Session Info: " + (si == null ? "NULL" : "USER: " + si.m_userId));
            if ((null != si) && (null != si.m_userId)
                    && (("Y".equals(si.m_signStat)) || ("P".equals(si.m_signStat)))) {
                if (checkAndCreateParentSession(parentSessionStr, si.m_userId, "P".equals(si.m_signStat))) {
                    this.regCookie = parentSessionStr;
                    this._sid = parentSessionStr;
                    if (this.COOKIE == null) {
                        this.COOKIE = new Properties();
                    }
                    this.COOKIE.setProperty("sessionid", parentSessionStr);
                }
            }
        }
        boolean sessionRemote = isSessionRemote(this._sid);
        Syslog.debugLog("IMSession.regOK", "END: " + this._sid + " / " + sessionRemote);
        String msg = null;
        java.sql.ResultSet rs;
        java.sql.Statement stmt = IMEnv.getDB().createStatement();
        PreparedStatement ps = null;
        String sqlQuery;
        String tableName;

        // Only a static user named in reg_user is adopted. The error path below still shows the
        // login form when regID equals reg_user, so the parameter alone never counts as signed on.
        String reg_user = this.request.getParameter("reg_user");
        if (IMSession.isStatic(reg_user))
            this.regID = reg_user;

        // Prefetch handling runs only when the request asks for it and the client sent a viewer
        // client cookie.
        if ("true".equals(this.request.getParameter("cPreFetch")) && (null != getViewerClient())) {
            // Look for a prefetch (P) session with the current session ID;
            // if there is none, a new prefetch session is created.
            //
            boolean bPrefetchSessionStable = false;
            if (null != this._sid) {
                tableName = IMEnvBase.getEnv("SESSIONTBL");

                ps = IMEnv.getDB().prepareStatement("SELECT * from " + tableName
                        + " WHERE SID=? AND SIGNSTAT='P'");
                ps.setString(1, this._sid);
                rs = ps.executeQuery();
                if (rs.next()) {

                    bPrefetchSessionStable = true;

                    // keep the user of the prefetch session in line with the
                    // last user seen on this viewer client
                    //
                    String strLastSeenUser = findLastSeenUser(getViewerClient());
                    // The prefetch row follows the user last seen on this viewer client and IP.
                    // findLastSeenUser returns "" when there is none, so USERID may become empty.
                    if (!strLastSeenUser.equals(rs.getString("USERID"))) {
                        rs.close();
                        stmt.executeUpdate("UPDATE " + tableName + " SET USERID='" + strLastSeenUser
                                + "' where SID='" + this._sid + "'");
                    }
                }
                ps.close();
            }
            // No matching prefetch row exists, so a new one is created. The statement is closed
            // here because this return bypasses the finally block below.
            if (!bPrefetchSessionStable) {
                stmt.close();
                setLocale();
                return (createNewPrefetchSession(checkInventory));
            }
        }

        try {
            if (null == this._sid)
                throw new IMException("nosession");

            tableName = IMEnvBase.getEnv("SESSIONTBL");
            sqlQuery = "SELECT * FROM " + tableName + " WHERE SID=?";
            ps = IMEnv.getDB().prepareStatement(sqlQuery);
            ps.setString(1, this._sid);
            rs = ps.executeQuery();
            if (!rs.next()) // sanity check
                throw new IMException("nosession (" + this._sid + " missing from table)");

            char signStat = rs.getString("SIGNSTAT").charAt(0);
            String lastSeen = rs.getString("LASTSEEN");
            String userID = rs.getString("USERID");
            String userIP = rs.getString("IPADDR");
            String userWSID = rs.getString("WSID");

            String reason = null; // reason for the exception thrown below if the
                              // session is not valid
            switch (signStat) {
                case 'P':
                    this.regID = userID;
                    // An empty USERID on a prefetch row means no user, so regID stays null.
                    if ("".equals(this.regID))
                        this.regID = null;

                    sqlQuery = "UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET LASTSEEN='" + Helper.getTimeDateUTC()
                            + "' WHERE SID='" + this._sid + "'";
                    stmt.executeUpdate(sqlQuery);
                    this.regRights = "O";

                    break;

                case 'S':
                    Helper.DEBUG("IMSession.regOK", "looks like a system session");
                    // protection for impersonation of the _system_
                    if (!"127.0.0.1".equals(this.regIP) && !this.regIP.equals(IMEnvBase.getEnv("SERVERIP")))
                        throw new IMException("hacking");

                    this.regID = userID;
                    this.regRights = IMTypeur.fullRight();
                    break;

                case 'Y':
                    long now = System.currentTimeMillis();
                    // optTimeout is in minutes: 15 gives 900000 ms, so the session stays valid
                    // while LASTSEEN is later than now minus 15 minutes. A value of 0 sets the
                    // limit to the epoch, so an active session never times out. A non-numeric
                    // value throws NumberFormatException out of regOK.
                    long time = Integer.parseInt(IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60"))
                            * 60000;
                    String lastSeenLimit = Helper.longToDateTimeSeparatedUTC(time == 0 ? 0 : now - time);

                    // LASTSEEN and the limit are compared as strings, so this only works while
                    // LASTSEEN is stored in the same format Helper.longToDateTimeSeparatedUTC
                    // produces, where text order equals time order. Remote sessions skip the
                    // timeout check entirely.
                    if (sessionRemote || lastSeenLimit.compareTo(lastSeen) < 0) {
                        this.regID = userID;

                        // fill in group and rights
                        rs.close();
                        // A user without an Access row gets no rights unless it is a static user,
                        // which gets "X"; regGroup then stays as it was.
                        sqlQuery = "SELECT RIGHTS,AGROUP FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID='" + userID
                                + "'";
                        rs = stmt.executeQuery(sqlQuery);

                        if (rs.next()) {
                            this.regGroup = rs.getString("AGROUP");
                            this.regRights = rs.getString("RIGHTS");

                            this.regRights = IMTypeur.applyForcedRights(this.regRights);

                        } else if (isStatic())

                            this.regRights = "X";

                        // With r_no_refresh the request leaves LASTSEEN unchanged, so it does not
                        // extend the session's timeout.
                        if (null == this.request.getParameter("r_no_refresh")) {
                            String viewerClient = getViewerClient();

                            // track last seen time as well, and record the
                            // viewer client if it has changed
                            //
                            if ((viewerClient != null) && !viewerClient.equals(userWSID)) {
                                sqlQuery = "UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET LASTSEEN='"
                                        + Helper.getTimeDateUTC() + "', WSID='"
                                        + Helper.sqlEncode(viewerClient) + "' WHERE SID='" + this._sid + "'";
                                stmt.executeUpdate(sqlQuery);
                                sqlQuery = "DELETE FROM "
                                        + IMEnvBase.getEnv("SESSIONTBL")
                                        + " WHERE USERID=? AND  IPADDR=? AND WSID=? AND SID != ?"
                                        + " AND SIGNSTAT in ('T', 'Y', 'N')";
                                executeUpdate(sqlQuery, userID, userIP, viewerClient, this._sid);
                            } else {
                                sqlQuery = "UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET LASTSEEN='"
                                        + Helper.getTimeDateUTC() + "'" + " WHERE SID='" + this._sid + "'";
                                stmt.executeUpdate(sqlQuery);
                            }
                        }

                        break;
                    }

                    // the session has timed out
                    IMSession.passiveSession(this._sid, "Timeout", null, stmt, null);
                    // falls through

                case 'T': // timed out
                    reason = "timeout";
                    msg = LocalizedMessage.getCompoundMessage("IMSESSION_EXPIRED", new Format[] { null },
                            new Object[] { IMEnv.getConfigProperty(IMEnv.SECURITY_REC, "optTimeout", "60") }, false)
                            + ".";
                    // falls through

                case 'N': // signed off
                    // Reached for 'Y' after a timeout, for 'T' and for 'N'. The reason keeps the
                    // first value set ("timeout" before "signedoff"), and prevUserID/timeoutID let
                    // the login form know who was signed on.
                    this.prevUserID = userID;
                    this.timeoutID = userID;
                    if (null == reason)
                        reason = "signedoff";
                    throw new IMException(reason);

                // Any other SIGNSTAT passes unchecked and leaves regID and regRights as they were
                // before the switch.
                default: // unknown status, the session is accepted as it is
                    break;

            } // end switch on SIGNSTAT
        } catch (IMException ise) {
            Helper.DEBUG("IMSession", "cought " + Helper.toString(ise));
            // The test-station bypass applies only when cTestFriendly is given, testStation.cfg
            // exists and lists the peer IP.
            if (null != this.request.getParameter("cTestFriendly")) {
                String testFile = Helper.readTextFile(IMEnvBase.getEnv("CONF") + "/testStation.cfg");

                if (null == testFile) {
                    setLocale();
                    return false;
                }

                testFile = "\n" + testFile + "\n";

                if (-1 == testFile.indexOf("\n" + this.regIP + "\n")) {
                    setLocale();
                    return false;
                }

                String testUser = null;
                // The test user is the one of the most recent non-prefetch session from this IP,
                // with a fixed fallback name when there is none.
                rs = stmt.executeQuery("SELECT USERID FROM " + IMEnvBase.getEnv("SESSIONTBL") + " WHERE IPADDR='"
                        + this.regIP + "' AND SIGNSTAT<>'P' order by LASTSEEN desc");
                if (rs.next())
                    testUser = rs.getString("USERID");
                rs.close();

                if (null == testUser)
                    testUser = "Mr._Admin";

                this.regID = testUser;
                this.regRights = IMTypeur.fullRight();

                this.setLocale();
                this.createIMRequest(checkInventory);
                return (true);
            }

            // requests from the loopback address run as the system user
            //
            if ("127.0.0.1".equals(this.regIP)) {
                this.regID = "system";
                this.regRights = IMTypeur.fullRight();
                this._sid = IMSession.genSID();
            } else {
                // in case there does not exist a current session,
                // write the login form unless registration is not needed
                // (a user named by the reg_user parameter alone is not signed on)
                //
                if (this.regID == null || this.regID.equals(reg_user)) {
                    if (!this.bRegNotNeeded) {
                        // With cUpdateData the request gets false without a login form.
                        if ("true".equals(this.request.getParameter("cUpdateData"))) {
                            setLocale();
                            return (false);
                        }
                        // The header carries the exception message, e.g. "nosession", "timeout",
                        // "signedoff" or "hacking".
                        this.response.setHeader("IMAuthentication", ise.getMessage());
                        // The first recorded destination wins, so a regDest set earlier by the
                        // caller is kept.
                        if (null == this.regDest) { // record destination url for login redirect
                            String query = this.request.getQueryString();
                            this.regDest = this.httpx_host + this.request.getRequestURI()
                                    + (null == query ? "" : "?" + query);
                        }
                        if (null == msg) {
                            msg = "Please sign on";
                        }
                        LogForm.writeLogForm(this, msg, this.regDest);

                        // debugging information about the failed sign-on
                        //
                        out.println(
                        		"<!--"
                        		+ Helper.replace(
                        				Helper.htmlEncode(ise.getMessage()+" "+Helper.request2String2(request)+" "+Helper.props2String(this.COOKIE),
                        						false, false), "&#10;", "\n")
                        		+ "-->"
                        		);

                        setLocale();
                        return false;
                    }
                    // When registration is not needed, the failure is only reported in a header
                    // and the request continues to true below.
                    this.response.setHeader("IMAuthenticationInfo", ise.getMessage());
                }
            }
        } finally {
            if (null != ps)
                ps.close();
            stmt.close();
        }

        // make sure we have the imRequest ready for use
        this.setLocale();
        createIMRequest(checkInventory);

        return true;
    }

    /**
     * Pasifies a session. Note that setting caller on page is no good, since
     * all we have is the sesion id.
     *
     */
    public static boolean passiveSession(String sessionID, String strReason, String signOffParam, Statement stmtParam,
            Syslog syslogParam) {
        // A null session ID or reason does nothing and returns false. A missing signoff time
        // defaults to now.
        if (sessionID == null)
            return false;
        if (strReason == null)
            return false;
        if (signOffParam == null)
            signOffParam = Helper.getTimeDate();
        // If the caller passes no statement, one is created here. If that fails, nothing is
        // passivated.
        if (stmtParam == null) {
            try {
                stmtParam = IMEnv.getDB().createStatement();
            } catch (Throwable ignored) {
                return false;
            }
        }

        try {
            ResultSet rs = stmtParam.executeQuery("SELECT USERID, IPADDR, WSID FROM " + IMEnvBase.getEnv("SESSIONTBL")
                    + " WHERE SID='" + sessionID + "'");
            if (!rs.next())
                return false;

            String userID = rs.getString("USERID");
            // Only reasons starting with 'T' (e.g. "Timeout") store status 'T'. "Relogin",
            // "UserChanging" and every other reason store 'N', which regOK reports as "signedoff".
            String signStatTemp = (strReason.charAt(0) == 'T') ? "T" : "N";
            String userIP = rs.getString("IPADDR");
            String userWSID = rs.getString("WSID");
            stmtParam.executeUpdate("UPDATE " + IMEnvBase.getEnv("SESSIONTBL") + " SET SIGNSTAT='" + signStatTemp
                    + "', SIGNOFF='" + signOffParam + "', OTHERS='" + strReason + "' WHERE SID='" + sessionID + "'");

            if (syslogParam == null)
                syslogParam = new Syslog("IMSession", 0, IMEnvBase.getEnv("LOG_OPER_FACILITY"));

            OperLogEntry entry = new OperLogEntry(OperLogEntry.LEVEL.OTHER, "signoff");
            entry.setField(OperLogEntry.FIELD.USER, userID);
            entry.setField(OperLogEntry.FIELD.OTHER_SID, sessionID);
            entry.setField(OperLogEntry.FIELD.OTHER_IP, userIP);
            entry.setField(OperLogEntry.FIELD.OTHER_WSID, userWSID);
            entry.setField(OperLogEntry.FIELD.MESSAGE, strReason);
            entry.log(syslogParam, 6);

            return true;

        } catch (Throwable tw) {
            IMEnv.debugLog("signoff exception: " + Helper.throwable2String(tw));
            return false;
        }
    }

    private boolean allowMultipleUser() {
        return bAllowMultipleUser;
    }

    /**
     * Returns <code>true</code> if current session is a remote one (parent).
     */
    public boolean isSessionRemote() {
        return ((null != this._sid) && isSessionRemote(this._sid));
    }

    /**
     * Returns <code>true</code> if the given session is a remote one (parent),
     * i.e. it does not end with the local device suffix.
     */
    public static boolean isSessionRemote(String sessionID) {
        // A null ID is not remote. Any other ID not ending in "_" plus this device's ID counts as
        // remote, including one with no underscore at all.
        return ((null != sessionID) && !sessionID.endsWith(IMSession.LOCALSESSIONIDSUFFIX));
    }

    /**
     * Returns the device ID evaluated from a given session ID.
     */
    public static String getDeviceForSession(String sessionID) {
        // Splits at the first underscore: "a1b2_dev7" gives "dev7". A session ID without an
        // underscore throws, and a null one throws NullPointerException. getSessionFromCookie
        // relies on both to reject a cookie.
        int loc = sessionID.indexOf('_');
        if (loc >= 0)
            return (sessionID.substring(loc + 1));
        else
            throw new RuntimeException("Malformed sessionID: " + sessionID);
    }

    private static String getRandomStr(int nchars) {
        // Each random byte yields two hex characters, so 32 characters need 16 bytes. An odd count
        // rounds up (5 characters need 3 bytes, giving 6 hex characters) and the extra character
        // is cut off.
        byte[] random = new byte[(nchars + 1) / 2];
        new SecureRandom().nextBytes(random);
        return (HexFormat.of().formatHex(random).substring(0, nchars));
    }

    /**
     * Layout: 32 hex characters, the current millis and a counter, then "_" plus the local device
     * ID. Any '_' in the first part is replaced so that the first underscore is always the one
     * before the device ID, which getDeviceForSession and isSessionRemote depend on.
     */
    private static String genSID() {
        String strR = getRandomStr(32);
        String timemil = String.valueOf(System.currentTimeMillis());
        String eventcount = String.valueOf(Helper.getCounter());
        String sessionTempID = strR + timemil + eventcount;
        sessionTempID = sessionTempID.replace('_', 'x');

        return (sessionTempID + IMSession.LOCALSESSIONIDSUFFIX); // let's
                                                                 // concatenate
                                                                 // the DEVICE
                                                                 // code
    }

    @Deprecated
    public boolean isDedicatedWs() {
        return false;
    }

    /**
     * @return <code>true</code> if a viewer registered this host..
     */
    public boolean isRegisteredViewer() {
        return this.isViewer;
    }

    /**
     * @return Returns the ID of the registered viewer.
     */
    public String getViewerID() {
        return (this.viewerID);
    }

    /**
     * @return Returns the AE title of the registered viewer.
     */
    public String getViewerAE() {
        return (this.viewerAE);
    }

    /**
     * @return Returns the ID string for the viewer client.
     */
    public String getClientID() {
        String clientID = null;

        // isDedicatedWs is always false, so a client ID exists only for a registered viewer
        // (upper-cased); otherwise it is null.
        if (isDedicatedWs())
            clientID = request.getRemoteAddr();
        else if (isRegisteredViewer())
            clientID = getViewerID().toUpperCase();

        return (clientID);
    }

    // user agent checking
    public boolean isAgent(String agent) {
        return this.userAgent != null && this.userAgent.indexOf(agent) != -1;
    }

    public boolean isLinux() {
        return this.userAgent != null && this.userAgent.toLowerCase().indexOf("linux") != -1;
    }

    public boolean isIPhone() {
        return this.userAgent != null && this.userAgent.toLowerCase().indexOf("iphone") != -1;
    }

    public boolean isIPad() {
        return this.userAgent != null && this.userAgent.toLowerCase().indexOf("ipad") != -1;
    }

    public boolean isMozillaType() {
        return isAgent("Mozilla");
    }

    public boolean isMozilla() {
        if (!isMozillaType())
            return false;
        // True only when "Mozilla" occurs at least twice in the user agent.
        return this.userAgent.indexOf("Mozilla") != this.userAgent.lastIndexOf("Mozilla");
    }

    public boolean isOpera() {
        return isAgent("Opera");
    }

    public boolean isFirebird() {
        return isAgent("Firebird");
    }

    public boolean isLynx() {
        return isAgent("Lynx");
    }

    public boolean isNetscape() {
        if (this.userAgent == null)
            return false;
        // Mozilla agent (netscape 4.7x is below 5)
        int posm = this.userAgent.indexOf("Mozilla/");
        if (posm >= 0) {
            posm += 8;
            // The version is the text between "Mozilla/" and the next space: "Mozilla/4.76 [en]"
            // gives 4.76, which counts as Netscape unless the agent is MSIE or Opera. Unparseable
            // versions give false.
            int posv = this.userAgent.indexOf(' ', posm);
            if (posv > 0) {
                try {
                    float mozilla = Float.parseFloat(this.userAgent.substring(posm, posv).trim());
                    if (mozilla < 5.0f)
                        return (isMSIE() || isOpera()) ? false : true;
                } catch (NumberFormatException e) {
                }
            }
        }
        return false;
    }

    public boolean isMSIE() {
        return (isAgent("MSIE") && !isOpera());
    }

    /**
     * Returns <code>true</code> if the user agent is cURL.
     */
    public boolean isCurl() {
        return this.userAgent != null && this.userAgent.startsWith("curl/");
    }

    public String getButtonParam(String pname) {
        String value = this.request.getParameter(pname);
        // The literal string "null" counts as a missing parameter.
        if ("null".equals(value))
            value = null;
        return value;
    }

    public boolean isButtonParam(String pname) {
        return getButtonParam(pname) != null;
    }

    public boolean hasRight(String rights) {
        if ((rights == null) || (rights.length() == 0) || (this.regRights == null))
            return false;
        int i = 0;
        // True when any single character of rights is held: "AB" against "XB" is true. Null or
        // empty input is false.
        for (; i < rights.length(); ++i) {
            char c = rights.charAt(i);
            if (-1 != this.regRights.indexOf(c))
                return true;
        }
        return false;
    }

    /**
     * Grant the current user a (further) right.
     *
     * @return <code>true</code> if the right was granted.
     */
    public boolean grantRight(String right) {
        Set rightSet = IMTypeur.rightsToSet(this.regRights);
        // Returns false and leaves regRights untouched when the right is already held; revokeRight
        // does the same when the right is not held.
        boolean bOk = rightSet.add(right);
        if (bOk)
            this.regRights = IMTypeur.setTotRights(rightSet);
        return (bOk);
    }

    /**
     * Revoke a right of the current user.
     *
     * @return <code>true</code> if the right was revoked.
     */
    public boolean revokeRight(String right) {
        Set rightSet = IMTypeur.rightsToSet(this.regRights);
        boolean bOk = rightSet.remove(right);
        if (bOk)
            this.regRights = IMTypeur.setTotRights(rightSet);
        return (bOk);
    }

    /**
     * This function determines if the given user is a legal user on the current
     * (or on any ancestor) server, according to the RESTRICTSERVER field of the
     * user's Access record.
     *
     * If the RESTRICTSERVER is the current device or one of its ancestors, this
     * yields true; an empty value is always accepted.
     *
     * @param serverName
     *            RESTRICTSERVER field from the ACCESS record of the current
     *            user. Must not be <code>null</code>.
     *
     */
    public boolean isUserLegalOnThisServer(String serverName) {
        // null is rejected with a log entry, while "" always passes.
        if (serverName == null) {
            Helper.ERRORLOG("ERROR: Restrict Server is null in isUserLegalOnThisServer");
            return (false);
        }

        // empty values are always accepted
        //
        if ("".equals(serverName))
            return (true);

        boolean bCanAcross = false;
        DotcomDevice current;

        try {
            current = DotcomConfig.selfDevice();
            // Walks from this device up through its parents. Example: this device "c" under "b"
            // under "a" accepts "a", "b" and "c", but not a sibling of "c".
            while (current != null) {
                if (current.getId().equals(serverName)) {
                    bCanAcross = true;
                    break;
                }

                String parentId = current.getParent();
                if (parentId == null)
                    break;

                current = DotcomConfig.getConfig().getDevice(parentId);
            }
        } catch (IMException ie) {
            Helper.ERRORLOG("ERROR:" + Helper.throwable2String(ie));
            return (false);
        }
        return (bCanAcross);
    }

    /**
     * Builds the RESTRICTSERVER conditions of a partial query for the Access
     * table, e.g. " RESTRICTSERVER='foobar'  OR RESTRICTSERVER='child' ".
     */
    public static String getQueryPartForLegalUsers(String userId) throws SQLException {
        String specRestricServer = "";
        java.sql.PreparedStatement ps = IMEnv.getDB().prepareStatement("select * from Access WHERE ID='" + userId + "'");

        java.sql.ResultSet rs = ps.executeQuery();
        // If several rows match, the last one's RESTRICTSERVER is used.
        while (rs.next())
            specRestricServer = rs.getString("RESTRICTSERVER");

        String addParam = "";
        if ((specRestricServer != null) && !"".equals(specRestricServer)) {
            List deviceList = DotcomConfig.getConfig().getSubtree(specRestricServer);
            if (!deviceList.isEmpty()) {
                for (int i = 0; i < deviceList.size(); i++) {
                    addParam += " OR RESTRICTSERVER='" + (String) deviceList.get(i) + "' ";
                }
            }
        }

        // Strips the leading " OR": for a subtree [a, b] the result is " RESTRICTSERVER='a'  OR
        // RESTRICTSERVER='b' ". No restriction or an empty subtree gives "".
        return ("".equals(addParam) ? "" : addParam.substring(3));
    }
}
