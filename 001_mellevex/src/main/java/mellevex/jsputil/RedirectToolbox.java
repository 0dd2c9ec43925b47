/*
 * Builds the URLs that send a session on to another device in the hierarchy, chosen from a study's
 * store state, an order's save device or the referring host. On class load, readConfig fills four
 * shared Properties tables keyed by device ID, using the database target table and each device's
 * _localIPs.cfg file. Calling readConfig again rebuilds them. getURL reads these tables and picks
 * the plain URL when the client IP is local to the device and the study is not being forwarded;
 * otherwise, on a DB-only device, it picks the protocol-specific URL. The closest-host search
 * tries the owner device first, then each staged device in order.
 */
package mellevex.jsputil;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.taskd.IMNetScript;
import mellevex.util.DirHash;
import mellevex.util.Helper;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class RedirectToolbox
{
    protected static final boolean DEBUG = false;
    /** pointer to log system */
    protected static Syslog m_logger =
        new Syslog("RedirectToolbox", 0, IMEnvBase.getEnv("LOG_FACILITY"));
    /**
     * Prints to standard error with a millisecond timestamp, but only when DEBUG is true; callers
     * still build the message string.
     */
    protected static void DEBUG(String msg)
    {
        if (DEBUG)
            System.err.println("T="+System.currentTimeMillis()+" RedirectToolbox: " + msg);
    }
    public static Set<String> getParentSessionParamNames()
    {
        return PARENT_SESSION_PARAM_NAMES;
    }
    /**
     * Builds a query string without a leading "&". Example: _sid "abc", no incoming RefererHost,
     * remaining params "a=1" gives "ParentSession=abc&RefererHost=<encoded host>&a=1". With
     * nothing to add it returns "".
     */
    public static String getRedirectParams(IMSession session)
    {
        String params = null;
        boolean noRedirectHost = false;
        // Uses the wrapped imRequest when one exists, otherwise the raw servlet request. Both
        // paths drop sessionid, ParentSession and r_setc, so ParentSession is never written twice.
        if (session.imRequest == null)
        {
            params = Helper.passParamsExcept(session.request,REDIRECT_EXCEPT_PARAM_NAMES);
            noRedirectHost = session.request.getParameter("RefererHost") != null;
        }
        else
        {
            params = Helper.passParamsExcept(session.imRequest,REDIRECT_EXCEPT_PARAM_NAMES);
            noRedirectHost = session.imRequest.getVal("RefererHost") != null;
        }
        StringBuilder builder = new StringBuilder(256);
        if (session._sid != null)
            builder.append("&ParentSession=").append(session._sid);
        // An incoming RefererHost is not in the excluded names, so it travels inside params; this
        // host is only added when none came in, which keeps the first referrer across chained
        // redirects.
        if (!noRedirectHost)
            builder.append("&RefererHost=").append(getThisHostEnc(session));
        if (!"".equals(params))
            builder.append("&").append(params);
        return builder.length() > 0 ? builder.substring(1) : "";
    }

    /**
     * Runs at class load so the tables exist before any static lookup.
     */
    static
    {
        readConfig();
    }

    public static synchronized void readConfig()
    {
        try
        {
            // Fresh tables on every call, so devices no longer in the target table drop out after
            // a reload.
            configs = new Properties();
            hosts = new Properties();
            dbHosts = new Properties();
            locals = new Properties();
            String portSuffix = ""; // usually empty
            String sslSuffix = ""; 
            int iport = 0;
            // A missing or non-numeric port leaves iport at 0, giving no suffix. Example:
            // HTTPS_PORT 8443 gives ":8443", while 443 gives "".
            try
            { iport = Integer.parseInt(IMEnvBase.getEnv("HTTPS_PORT")); } catch (Throwable ignored) {}
            if (iport > 0 && iport != 443)
                sslSuffix = ":" + iport;
            iport = 0;
            try
            { iport = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT")); } catch (Throwable ignored) {}
            if (iport > 0 && iport != 80)
                portSuffix = ":" + iport;

            // Each TYPE 'C' row of the target table supplies a device ID and its host name.
            ResultSet result = IMEnv.getDB().prepareStatement("select ID, HOSTNAME from " +
                                                              IMEnvBase.getEnv("TARGETTBL") + " where TYPE='C'")
                                            .executeQuery();

            while (result.next())
            {
                String id = result.getString("ID");
                String serverName = result.getString("HOSTNAME");
                DEBUG("readConfig: id=" + id + ", hostname=" + serverName);
                // Default plain-http URL; a "# Host:" line in the device's config file replaces
                // it.
                hosts.setProperty(id, "http://" + serverName + portSuffix);
                String proto = DicomToolbox.getDefaultRedirProtocol(id);
                String portSuf = "https".equals(proto) ? sslSuffix : portSuffix;
                dbHosts.setProperty(id, proto + "://" + serverName + portSuf);
                String cfg = Helper.readTextFile(IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + id + "_localIPs.cfg" );
                if (cfg != null)
                {
                    configs.setProperty(id, cfg);
                    StringTokenizer st = new StringTokenizer(cfg, "\n");
                    while (st.hasMoreTokens())
                    {
                        String line = st.nextToken().trim();
                        // "# Host:" is 7 characters long, so substring(7) is the value. The value
                        // replaces the whole URL, scheme and port included. If the line repeats,
                        // the last one wins.
                        if (line.startsWith("# Host:"))
                        {
                            String value = line.substring(7).trim();
                            hosts.setProperty(id, value);
                        }
                        // "# ServerLocal:" is 14 characters long; the value is later read by
                        // isRedirectLocalByDefault.
                        if (line.startsWith("# ServerLocal:"))
                        {
                            String value = line.substring(14).trim();
                            locals.setProperty(id, value);
                        }
                    }
                }
            }
            result.getStatement().close();
        }
        catch (Throwable e)
        {
            // Any failure is only logged, which leaves whatever entries were added before it.
            Helper.ERRORLOG("RedirectToolbox.readConfig", Helper.throwable2String(e));
        }
    }

    /** returns this server name */
    public static String getThisHostEnc(IMSession session)
    {
        return Helper.URLEncode(session.httpx_host);
    }

    /** returns scheme and host of the referring server, or an empty string */
    public static String getReferringHost(IMSession session)
        throws IMException, SQLException
    {
        // Non-remote sessions always get "".
        if (session.isSessionRemote())
        {
            // Lookup order: the RefererHost parameter, then the Referer header.
            String referer = session.imRequest.getVal("RefererHost");
            if ( referer == null)
                referer = session.request.getHeader("Referer");
            if ( referer == null)
                referer = session.request.getHeader("referer");

            if ( null != referer)
            {
                if (referer.indexOf("//") < 0) // a bare host takes the scheme of this connection
                    referer = session.httpx_host.split("/")[0] + "//" + referer;
                Syslog.debugLog("RedirectToolbox", "getReferringHost(" + session._sid +
                                ") returns " + referer.split("/")[0] + "//" + referer.split("/")[2]);
                return referer.split("/")[0] + "//" + referer.split("/")[2];
            }
            // With no referer, the first TYPE 'P' row is used; PROTOCOL "S" selects https.
            ResultSet result = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from " +
                                                              IMEnvBase.getEnv("TARGETTBL")+" where TYPE='P'")
                                            .executeQuery();
            if (result.next())
            {
                String value = result.getString("HOST");
                boolean isSsl = "S".equals(result.getString("PROTOCOL"));
                result.getStatement().close();
                return (isSsl ? "https" : "http") + "://" + value;
            }
            result.getStatement().close();
        }
        return "";
    }
    /** Is this device DB only, as determined by configuration */
    public static boolean isDbOnly() throws IMException
    {
        return DotcomConfig.selfDevice().isDbOnly();
    }
    /**
     * Returns "" when the order has no save device or the lookup throws IMException. It can still
     * return null if getURL does not know the device.
     */
    public static String getRedirectForOrder(IMSession session, String orderid)
    {
        try
        {
            String sourceId = Dotcom.getSaveDeviceForOrder(orderid);
            if (sourceId == null)
                return "";
            return getURL(sourceId, session.regIP, null);
        }
        catch (IMException ignored)
        {
            return "";
        }
    }
    /**
     * Returns null when the study has no owner, or when isDotcom is set and the owner is not a
     * child of this device.
     */
    public static String getRedirectToOwner(IMSession session, String styiuid, boolean isDotcom)
        throws IMException
    {
        StoreState state = new StoreState(styiuid);
        state.load();
        String ownerDevice = state.getOwnerDevice();
        if (ownerDevice == null)
            return null;
        if (isDotcom && !DotcomConfig.selfDevice().isChild(ownerDevice))
           return null;
        return getURL(ownerDevice, session.regIP, null);
    }
    /** returns URL of study */
    public static String getRedirectForStudy(IMSession session, String styiuid)
        throws IMException
    {
        // Only DB-only devices redirect; all others get null so the study is served here.
        if (DotcomConfig.selfDevice().isDbOnly())
            return getClosestRedirectForStudy(session, styiuid);
        else
            return null;
    }
    public static RedirectInfo getRedirectInfoForStudy(IMSession session, String styiuid)
        throws IMException
    {
        if (DotcomConfig.selfDevice().isDbOnly())
            return getClosestRedirectInfoForStudy(session, styiuid);
        else
            return null;
    }
    public static String getClosestRedirectForStudy(IMSession session, String styiuid)
        throws IMException
    {
        RedirectInfo info = getClosestRedirectInfoForStudy(session, styiuid);
        return info == null ? null : info.getUrl();
    }
    public static RedirectInfo getClosestRedirectInfoForStudy(IMSession session, String styiuid)
        throws IMException
    {
        String device = getClosestRedirectHostForStudy(session, styiuid);
        if (device == null)
            return null;
        return new RedirectInfo(device, getURL(device, session.regIP, styiuid));
    }
    /**
     * Strict mode is on exactly when this device is DB-only.
     */
    public static String getClosestRedirectHostForStudy(IMSession session, String styiuid)
        throws IMException
    {
        return getClosestRedirectHostForStudy(session ,styiuid, DotcomConfig.selfDevice().isDbOnly());
    }
    /* returns true only if we have established that the DEVICE is down */
    public static boolean isDown(String device)
    {
        return IMNetScript.isPeerDown(device);
    }
    /** returns closest child server name */
    public static String getClosestRedirectHostForStudy(IMSession session, String styiuid, boolean strict)
        throws IMException
    {
        // Missing attributes come back as the literal "NULL", which never matches a child device.
        StoreState state = new StoreState(styiuid);
        state.load();
        String ownerDevice = state.getAttribute("OwnerDevice", "NULL");
        String stagedDevices = state.getAttribute("StagedDevices", "NULL");
        DotcomDevice self = DotcomConfig.selfDevice();
        if (self == null)
            throw new IMException("The dotcom configuration file does not contain information on current device");
        // In strict mode a child owner is returned even if it is remote to the client, forwarding
        // or down. Otherwise the client IP must be local to the owner's config. The short-circuit
        // order skips the grep in isStudyForwardingTo when the locality check already fails.
        if (self.isChild(ownerDevice) &&
                (strict ||
                    (LocalIp.isLocalCore(session.regIP, configs.getProperty(ownerDevice)) &&
                        !isStudyForwardingTo(styiuid, ownerDevice) &&
                        !isDown(ownerDevice)
                    )
                )
           )
            return ownerDevice;
        if (!"NULL".equals(stagedDevices))
        {
            // StagedDevices is whitespace-separated; the first staged device that passes the same
            // test as the owner wins.
            StringTokenizer stagedTokens = new StringTokenizer(stagedDevices);
            while (stagedTokens.hasMoreTokens())
            {
                String staged = stagedTokens.nextToken();
                if (self.isChild(staged) &&
                        (strict ||
                            (LocalIp.isLocalCore(session.regIP, configs.getProperty(staged)) &&
                                !isStudyForwardingTo(styiuid, staged) &&
                                !isDown(staged)
                            )
                        )
                   )
                    return staged;
            }
            return null;
        }
        return null;
    }
    /** returns redirected URL of attached order (or null if the order comes from this device) */
    public static String getOrderAttachmentRedirect(IMSession session, String styiuid)
        throws IMException
    {
        StoreState state = new StoreState(styiuid);
        state.load();
        // A missing SourceDevice is treated as an order that predates this tracking; this device's
        // own ID yields null.
        String sourceDevice = state.getAttribute("SourceDevice");
        if (sourceDevice == null)
            throw new IMException("Pre-existing order");
        if (DotcomConfig.selfId().equals(sourceDevice))
            return null;
        if (DotcomConfig.getConfig().getDevice(sourceDevice) == null)
            throw new IMException("Device " + sourceDevice + " not found in hierarchy");
        // Redirects go to the next hop toward the source, and only downward; a next hop that is a
        // parent raises an exception.
        String serverName = DotcomConfig.getConfig().getServerNameTowards(sourceDevice);
        if (DotcomConfig.selfDevice().isParent(serverName))
            throw new IMException(sourceDevice + " is higher in the hierarchy - redirection is not supported");

        return getURL(serverName, session.regIP, styiuid);
    }
    /** returns where the scheduler for the study's order is available */
    public static AVAILABILITY getSchedulerAvailability(String styiuid)
        throws IMException, SQLException
    {
        DotcomDevice self = DotcomConfig.selfDevice();
        // LOCAL when this device has a scheduler. NONE for a non-DB-only device without one, or
        // when a scheduler exists above. Otherwise REDIRECT only if the study has a non-empty
        // ORDERNUM.
        if (self.hasScheduler())
        {
            return AVAILABILITY.LOCAL;
        }
        else if (!self.isDbOnly())
            return AVAILABILITY.NONE;

        if (DotcomConfig.getConfig().hasSchedulerAbove())
            return AVAILABILITY.NONE;

        String orderNum = null;
        PreparedStatement statement = IMEnv.getDB().prepareStatement("select ORDERNUM from " +
                                                          IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
        statement.setString(1, styiuid);
        ResultSet result = statement.executeQuery();
        if (result.next())
        {
            orderNum = result.getString("ORDERNUM");
        }
        statement.close();
        if (orderNum == null || "".equals(orderNum))
            return AVAILABILITY.NONE;

        return AVAILABILITY.REDIRECT;
    }

    public static String getAttachmentRedirect(IMSession session, String styiuid)
        throws IMException, SQLException
    {
       // Only REDIRECT availability produces a URL; LOCAL and NONE both return null.
       AVAILABILITY availability = getSchedulerAvailability(styiuid);
       if (availability != AVAILABILITY.REDIRECT)
           return null;
       return getClosestRedirectForStudy(session, styiuid);
    }
    /** checks the study's reference files for forwarding to the given host */
    public static boolean isStudyForwardingTo(String styiuid, String host)
    {
        // Holds the unhashed reference directory path if that directory exists; empty otherwise.
        String wildcardFilename = "";

        // unhashed reference directory
        String filename = IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + styiuid;
        if (new File(filename).exists())
            wildcardFilename = filename;
        // hashed reference directory
        filename = IMEnvBase.getEnv("REFCOUNT_VAR") + "/OBJECTFILE/" + DirHash.getHashed(styiuid);
        // If neither directory exists the result is false. If only the unhashed one exists,
        // filename is cleared so grep gets just that path.
        if (! new File(filename).exists())
        {
            if (wildcardFilename.length()==0)
            {
                Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Reference directory in OBJECTFILE not found!");
                return false;
            }
            else
                filename = "";
        }

        List<String> cmdList = new ArrayList<String>();
        cmdList.add("grep");
        cmdList.add("-r");
        cmdList.add("-e");
        // Matches lines starting with REFERRER="forward_<host>" or REFERRER="autoforward" anywhere
        // under the given directories; -r makes the search recursive.
        cmdList.add("^REFERRER=\"forward_"+host+"\"");
        cmdList.add("-e");
        cmdList.add("^REFERRER=\"autoforward\"");
        if (wildcardFilename.length() > 0)
            cmdList.add(wildcardFilename);
        if (filename.length() > 0)
            cmdList.add(filename);
        RunCommandResult rc = Helper.runCommandEx(cmdList.toArray(new String[0]),null);
        if (rc.getExitCode() > 1)
            Helper.DEBUG("RedirectionToolbox", "isStudyForwardingTo: Warning! Grepping failed ("+rc.getExitCode()+"): "+rc.getError());

        // grep exits 0 on a match, 1 on no match and 2 or more on error. Only 1 returns false, so
        // an error exit also counts as forwarding.
        return rc.getExitCode() != 1; // exit code 1 is not found
    }


    /** Given server NAME from config file (or domain name), resolves to URL. Based on regIP recognizes if
     * Intranet or Extranet is used.
     * @param host - server name
     * @param regIP - IP of remote host
     * @return UrL to which server must be redirected
     */
    public static String getURL(String host, String regIP, String studyIUID)
    {
        Helper.DEBUG( "RedirectToolbox.getURL", "called with host="+host+" regIP="+regIP+" study="+studyIUID );

        String url = null;
        if (host == null)
            return null;

        // Local means the client IP falls within the device's _localIPs.cfg and the study, if
        // given, has no forwarding reference. Example: regIP inside the config and no REFERRER
        // match gives true.
        boolean isLocal = LocalIp.isLocalCore(regIP, configs.getProperty(host))
                                              && (studyIUID == null || !isStudyForwardingTo(studyIUID,host));

        // An unknown host yields null. The protocol-specific dbHosts URL is used only for a
        // non-local client on a DB-only device. If selfDevice throws, the hosts URL stays.
        url = hosts.getProperty(host);
        try
        {
            if (!isLocal && DotcomConfig.selfDevice().isDbOnly())
            {
                url = dbHosts.getProperty(host);
            }
        }
        catch (IMException ie)
        {
            Helper.DEBUG( "RedirectToolbox.getURL", Helper.throwable2String(ie));
        }

        DEBUG("getURL: host="+host+" URL="+url);
        if (url == null) DEBUG(Helper.props2String(hosts));
        return url;
    }

    public static boolean isRedirectLocalByDefault( IMSession session, String host)
        throws IMException
    {
        // A null host counts as local.
        if (host == null)
            return true;
        if (isDbOnly())
        {
            // On DB-only devices locality comes from the client IP, not from the ServerLocal
            // setting.
            return LocalIp.isLocalCore(session.regIP, configs.getProperty(host));
        }
        else
        {
            // Any ServerLocal value other than "false", including a missing entry, counts as
            // local.
            return !"false".equals(locals.getProperty(host));
        }
    }
    /** Configuration of servers. The string is the content of the device's _localIPs.cfg file.
     */
    static Properties configs;
    /** URLs of the servers */
    static Properties hosts;
    /**
     * Device URLs built with DicomToolbox's default redirect protocol and the matching port
     * suffix; used for non-local clients.
     */
    static Properties dbHosts;
    /**
     * Values of each device's "# ServerLocal:" line, compared against "false".
     */
    static Properties locals;
    static final HashSet<String> PARENT_SESSION_PARAM_NAMES = new HashSet<String>(Arrays.asList("ParentSession"));
    /**
     * Parameter names left out of forwarded params; getRedirectParams writes ParentSession itself.
     */
    static final HashSet<String> REDIRECT_EXCEPT_PARAM_NAMES;
    static 
    {
        REDIRECT_EXCEPT_PARAM_NAMES = new HashSet<String>(Arrays.asList("sessionid",
                                       "ParentSession", "r_setc"));
    } 
    /**
     * Result of getSchedulerAvailability: the scheduler is here (LOCAL), reachable by redirect
     * (REDIRECT), or not available (NONE).
     */
    static public enum AVAILABILITY {LOCAL, REDIRECT, NONE};
}
