/*
 * Answers device-topology questions for the RMI substitute layer by forwarding each call to
 * DotcomConfig, DotcomToolbox, DicomSrvToolbox, Dotcom or IMProxy; the class keeps no state, so
 * calls need no particular order. Failures reach callers in three shapes: getUrl and
 * getParentDeviceID rethrow a LocalException carrying only the text of the original exception, the
 * boolean and owner lookups hand the exception to Helper.defaultCatch and then rethrow it wrapped
 * in a RuntimeException, and the remaining methods let their declared exceptions propagate
 * untouched.
 */
package mellevex.http.rmi;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;

import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.http.IMProxy;
import mellevex.jsputil.DicomSrvToolbox;
import mellevex.jsputil.DotcomToolbox;
import mellevex.util.Helper;

import java.net.URL;
import java.sql.SQLException;
import java.util.Properties;

public class RmiDotcomHelperImpl implements RmiDotcomHelper
    {
    @Override
    public URL getUrl (String deviceId, String query) throws LocalException
        {
        try
            {
            // Scheme, host and port come from settings built fresh for deviceId on every call; any
            // exception thrown while building them or the URL is converted below.
            HttpSettings h = new HttpSettings (deviceId);
            return IMProxy.createURL (h.getScheme(), h.getHost(), h.getPort(), 
                                      query);
            }
        catch (Exception ex)
            {
            // Only the string form of the exception is passed on and no cause object is attached,
            // so the caller loses the original type; getParentDeviceID applies the same conversion
            // to IMException.
            throw new LocalException (Helper.toString(ex));
            }
        }

    @Override
    public String getSelfDeviceID()
        {
        return DotcomConfig.selfId();
        }

    @Override
    public String getParentDeviceID() throws LocalException
        {
        try
            {
            return DotcomConfig.selfParent();
            }
        catch (IMException ex)
            {
            throw new LocalException (Helper.toString(ex));
            }
        }

    @Override
    public Properties checkPeer (String requestHost, String deviceId) throws Throwable
        {
        return DotcomToolbox.checkIPAddress (requestHost, deviceId);
        }

    @Override
    public boolean isSelfDbOnly()
        {
        try
            {
            return DotcomConfig.selfDevice().isDbOnly();
            }
        catch (IMException ex)
            {
            // This method declares no checked exception, so after defaultCatch the IMException is
            // rethrown unchecked; isParentDbOnly, getDeviceTowardOwner and isSelfObjectless follow
            // the same pattern.
            Helper.defaultCatch (ex);
            throw new RuntimeException (ex);
            }
        }

    @Override
    public boolean isParentDbOnly()
        {
        try
            {
            return DotcomConfig.isParentDbOnly();
            }
        catch (IMException ex)
            {
            Helper.defaultCatch (ex);
            throw new RuntimeException (ex);
            }
        }

    @Override
    public String getDeviceTowardOwner (String ownerDeviceId)
        {
        try
            {
            return Dotcom.getProxyID (null, ownerDeviceId, false);
            }
        catch (Exception ex)
            {
            // Any exception, including an unchecked one, is caught here and wrapped again in a
            // RuntimeException after defaultCatch.
            Helper.defaultCatch (ex);
            throw new RuntimeException (ex);
            }
        }

    @Override
    public String getServerNameTowards (String deviceId) throws IMException
        {
        return DotcomConfig.getConfig().getServerNameTowards (deviceId);
        }

    @Override
    public String selfBackupTarget() throws IMException
        {
        return null; // not implemented
        }

    @Override
    public String[] selfChildren() throws IMException
        {
        return DotcomConfig.selfChildren();
        }

    /**
     * The FromDB methods read through DotcomToolbox, while selfParent and selfChildren above go
     * through DotcomConfig.
     */
    @Override
    public String getParentIDFromDB() throws SQLException
        {
        return DotcomToolbox.getParentID();
        }

    @Override
    public boolean amIDBOnly()
        {
        return DotcomToolbox.amIDBOnly();
        }

    @Override
    public String getBackupTargetFromDB() throws SQLException
        {
        return null; // not implemented
        }

    @Override
    public String[] getChildrenFromDB() throws SQLException
        {
        return DotcomToolbox.getChildren();
        }

    @Override
    public String readSelfID()
        {
        return DotcomConfig.staticReadSelfID();
        }

    @Override
    public boolean isSelfObjectless()
        {
        try
            {
            return DotcomConfig.selfDevice().isNoObjectTable();
            }
        catch (IMException ex)
            {
            Helper.defaultCatch (ex);
            throw new RuntimeException (ex);
            }
        }

    @Override
    public boolean isSameDeviceVersion (String deviceId) throws Exception
        {
        return DicomSrvToolbox.isSameDeviceVersion (deviceId);
        }
    }
