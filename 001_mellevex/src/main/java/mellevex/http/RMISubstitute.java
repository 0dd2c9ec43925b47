/*
 * Wraps the RMISubstituteCore remote calls so that each one gets an RMIContext, and so that a
 * LocalException from the core is rethrown as an IMException carrying only its message. When the
 * caller passes no context, getContext builds one from the given or current IMSession, and falls
 * back to SYSTEM_SESSION info when there is none. genContext chooses between the passed context
 * and a fresh one. redirectCall reads the calling method's class and name from the stack and
 * forwards them to the reflective invokeThere.
 */
package mellevex.http;

import com.calretro.rmisubstitute.LocalException;
import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMIException;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.iface.RmiExecutable;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;

public class RMISubstitute
    {
    public static RMIContext getContext (IMSession session) throws IMException
        {
        // A null argument is replaced by the thread's current session; if that is also null, the
        // context uses SYSTEM_SESSION info while setSession still stores null.
        if (session == null) session = IMSession.getSession();
        RMIContext ret = new RMIContext (session == null ? IMSession.SYSTEM_SESSION : session.getRmiSessionInfo());
        ret.setSession (session);
        return ret;
        }

    public static RMIContext getContext() throws IMException
        {
        return getContext (null);
        }

    public static RMIContext genContext (RMIContext context) throws IMException
        {
        // Only a null context is replaced; a given context is passed through unchanged.
        return context==null ? getContext() : context;
        }

    public static Serializable invokeThere (RMIContext context, String deviceId,
                                            Class<?> targetClass, String methodName,
                                            Object[] parameters)
        throws SQLException, IMException, IOException, ClassNotFoundException, RMIException
        {
        try
            {
            return RMISubstituteCore.invokeThere (genContext (context), deviceId, targetClass, methodName, parameters);
            }
        catch (LocalException ex)
            {
            throw new IMException (ex.getMessage());
            }
        }

    public static <T extends Serializable> T  invokeThere (RMIContext context, String deviceId, AbstractSimpleCall<T> call)
        throws IMException, IOException, ClassNotFoundException, RMIException
        {
        try
            {
            return RMISubstituteCore.invokeThere (genContext (context), deviceId, call);
            }
        catch (LocalException ex)
            {
            // Unlike the other overloads, this one hands the LocalException to Helper.defaultCatch
            // before wrapping its message.
            Helper.defaultCatch (ex);
            throw new IMException (ex.getMessage());
            }
        }


    public static Serializable invokeThere (RMIContext context, String deviceId, RmiExecutable executable)
        throws SQLException, IMException,
               IOException, ClassNotFoundException, RMIException
        {
        try
            {
            return RMISubstituteCore.invokeThere (genContext (context), deviceId, executable);
            }
        catch (LocalException ex)
            {
            throw new IMException (ex.getMessage());
            }
        }

    public static Serializable redirectCall(RMIContext context, String deviceId, Object[] parameters) 
        throws SQLException, IMException,
	       IOException, ClassNotFoundException, RMIException
        {
        // Index 0 is getStackTrace and 1 is redirectCall, so 2 is the method that called
        // redirectCall; it must therefore call this directly, and the remote side is asked to run
        // a method of the same name on the same class.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[2];
        String methodName = caller.getMethodName();
        return invokeThere (context, deviceId, Class.forName(caller.getClassName()), methodName, parameters);
        }

    public static <T extends Serializable> T  invoke (IMSession session, AbstractSimpleCall<T> call)
        throws ClassNotFoundException, IOException, RMIException, IMException
        {
        try
            {
            // Builds the context from the session with getContext rather than genContext, so a
            // null session still resolves to the current or system session.
            return RMISubstituteCore.invokeThere (getContext (session), null, call);
            }
        catch (LocalException ex)
            {
            throw new IMException (ex.getMessage());
            }
        }
    }
