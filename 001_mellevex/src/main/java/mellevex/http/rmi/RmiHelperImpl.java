/*
 * Supplies the RMI substitute layer with its utility hooks by forwarding logging, base64
 * conversion, environment lookups, repository paths, property-file reads and proliferate-task
 * creation to project helpers, and by creating the per-call IMSession. The class holds no state.
 * createSession uses null to signal success and a message string to signal failure, and the
 * repository methods resolve their structure argument through IMEnvBase.getEnv before calling
 * RepositoryHandler.
 */
package mellevex.http.rmi;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.call.RmiSubstituteCall;
import com.calretro.rmisubstitute.call.proliferate.ProliferateItem;
import com.calretro.rmisubstitute.iface.RmiHelper;

import mellevex.dotcom.proliferate.ProliferateTask;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.io.IOException;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Properties;

import javax.xml.bind.DatatypeConverter;

public class RmiHelperImpl implements RmiHelper
    {
    @Override
    public String toString (Object o)
        {
        return Helper.toString (o);
        }

    @Override
    public void ERRORLOG (String m)
        {
        Helper.ERRORLOG (m);
        }

    @Override
    public void ERRORLOG (String fname, String m)
        {
        Helper.ERRORLOG (fname, m);
        }

    @Override
    public void defaultCatch (Throwable ex)
        {
        Helper.defaultCatch (ex);
        }

    @Override
    public String base64EncodeToString (byte[] data)
        {
        return DatatypeConverter.printBase64Binary (data);
        }

    @Override
    public byte[]  parseBase64Binary (String val)
        {
        return DatatypeConverter.parseBase64Binary (val);
        }

    @Override
    public <T extends Serializable> String createSession (RmiSubstituteCall<T> call, RMIContext context)
        {
        // Without session info, a call that declares itself sessionless is accepted with a null
        // result, while a null call or one needing a session gets the error text; for example a
        // sessionless call with no info returns null and the context gets no session from this
        // method.
        if (context.getSessionInfo() == null)
            {
            if (call != null && call.sessionless()) return null;
            return "Remote sessioninfo missing from context";
            }
        // The session is built only from the remote user id and stored on the context before null
        // reports success.
        context.setSession (new IMSession (context.getSessionInfo().m_userId));
        return null;
        }

    @Override
    public RMIException.RemoteCauseType getCauseType (Throwable ex)
        {
        return RMIException.RemoteCauseType.UNKNOWNEXCEPTION;
        }

    @Override
    public PrivateKey getPrivateKey()
        {
        return null;
        }

    @Override
    public PublicKey getPublicKey (String deviceId)
        {
        return null;
        }

    @Override
    public void DEBUG (String s)
        {
        Helper.DEBUG (s);
        }

    @Override
    public void createProliferateTask (ProliferateItem item, String deviceId) throws IOException
        {
        ProliferateTask.createTask (item, deviceId);
        }

    @Override
    public String getEnv (String envvar)
        {
        return IMEnvBase.getEnv (envvar);
        }

    @Override
    public boolean removeDirectoryRecursively (String file)
        {
        Helper.removeDirectoryRecursively (file);
        return true;
        }

    @Override
    public String getRepositoryLocation (String repStructEnv, String staticPart)
        {
        // repStructEnv names an environment variable; its value, not the name itself, is what
        // RepositoryHandler receives as the structure, and createRepositoryLocation and
        // removeRepositoryResource do the same lookup.
        return RepositoryHandler.getLocation (IMEnvBase.getEnv(repStructEnv), staticPart);
        }

    @Override
    public String createRepositoryLocation (String repStructEnv, String staticPart, boolean mustCreate)
        {
        return RepositoryHandler.createLocation (IMEnvBase.getEnv(repStructEnv), staticPart, mustCreate);
        }

    @Override
    public int removeRepositoryResource (String structureName, String resourcePart)
        {
        return RepositoryHandler.removeResource (IMEnvBase.getEnv(structureName), resourcePart);
        }

    @Override
    public Properties readIMProps (String fname)
        {
        Properties ret = new Properties();
        // recRead loads fname into an IMProperties, and its entries are then copied into a plain
        // Properties so callers get the standard type rather than IMProperties.
        IMProperties tmp = new IMProperties();
        tmp.recRead (fname);
        ret.putAll (tmp);
        return ret;
        }
    }
