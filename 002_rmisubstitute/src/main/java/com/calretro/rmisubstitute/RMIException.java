package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;

import java.io.PrintWriter;
import java.util.Arrays;

/**
 * A RMIException carries exceptions that occurred remotely back to the source.
 * 
 * The cause chain of the converted exception is converted to RMIExceptions as well. Use
 * {@link #GetRemoteCauseType()} to see the cause type.
 * 
 */
public class RMIException extends Exception {
    /**
     * getClassName returns binary names, so only frames of RMISubstituteCore itself match, not its
     * nested classes (Outer$Inner).
     */
    private static final String RMI_SUBSTITUTE_CORE_NAME=RMISubstituteCore.class.getCanonicalName();

    private static final long serialVersionUID = 1L;

    private static RmiHelper HELPER=RmiSubstituteStub.getHelper();
    private static RmiDotcomHelper DOTCOMHELPER=RmiSubstituteStub.getDotcomHelper();

    /**
     * @return the deviceID of the device on which this exception was created
     */
    public String getSourceDevice() {
        return m_devId;
    }

    public static enum RemoteCauseType {
        UNKNOWNEXCEPTION, AUTHEXCEPTION, LOCKEXCEPTION, CALLOOPEXCEPTION
    };

    /**
     * Initialized at construction. See {@link #GetRemoteCauseType()}
     */
    private final RemoteCauseType m_remoteCauseType;

    protected static String SELFID=DOTCOMHELPER.getSelfDeviceID();
    /**
     * Fixed to the creating JVM's ID and serialized with the exception. On another device it
     * differs from SELFID, and getMessage then names the source.
     */
    private final String m_devId=SELFID;
    private final String m_msgPrefix;

    private Exception m_localTrace;

    public RMIException(Throwable cause) {
        this(cause, "");
    }

    /**
     * Trim off the outer frames of the stack trace, beyond the outermost call to RMISubstituteCore, so that RMI
     * exceptions are debugged in their origin, not in the layers calling this framework. If no such frame is
     * present, the stack trace is left unchanged.
     */
    private static void trimStackTrace(Exception exception) {
        StackTraceElement[] stackTrace=exception.getStackTrace();
        int limit = stackTrace.length;

        try {
            // Scans from the outermost frame inward. With 10 frames and the outermost core frame
            // at index 6, limit ends at 7 and frames 7 to 9 are dropped. With no core frame, limit
            // reaches 0.
            for (limit = stackTrace.length; limit > 0; --limit) {
                String className=stackTrace[limit-1].getClassName();
                if (RMI_SUBSTITUTE_CORE_NAME.equals(className))
                    break;
            }

            if (limit > 0)
                exception.setStackTrace(Arrays.copyOf(stackTrace, limit));
        } catch (Throwable th2) {
            HELPER.ERRORLOG("processing the exception "+HELPER.toString(exception)+" caused ");
            HELPER.defaultCatch(th2);
        }
    }

    /**
     * See {@link #GetRemoteCauseType()}
     */
    RMIException(RemoteCauseType type, String reason) {
        super(reason);
        m_remoteCauseType = type;
        m_msgPrefix = "";
    }

    private static RMIException convertCause(Throwable toConvert) {
        // Null stays null, and an existing RMIException is kept as is rather than wrapped again.
        if (toConvert == null || toConvert instanceof RMIException) {
            return (RMIException) toConvert;
        }
        return new RMIException(toConvert);
    }

    /**
     * Create a RMIException based on a Throwable X. The message is built from X's class name and message, the cause
     * is X's cause converted to a RMIException, the prefix is prefixed to getMessage and the stack trace is taken
     * from X.
     */
    RMIException(Throwable toConvert, String prefix) {
        // Message example: "IOException: disk full"; with a null message it is just "IOException".
        // The cause chain is converted recursively through convertCause.
        super(toConvert.getClass().getSimpleName() + (toConvert.getMessage() == null ? "" : ": " + toConvert.getMessage()),
                convertCause(toConvert.getCause()));

        m_remoteCauseType = HELPER.getCauseType(toConvert);
        m_msgPrefix = prefix;
        // Frames come from the converted throwable, so the trace points at its throw site before
        // trimming.
        setStackTrace(toConvert.getStackTrace());
        trimStackTrace(this);
    }

    /**
     * Attach a local trace, printed after this exception's own trace. See {@link #printStackTrace(PrintWriter)}
     * 
     * @param localTrace
     */
    void addLocalTrace(Exception localTrace) {
        m_localTrace = localTrace;
    }

    @Override
    public void printStackTrace(PrintWriter writer) {
        super.printStackTrace(writer);
        if (m_localTrace != null) {
            writer.println("-----------Rmi call---------------");
            m_localTrace.printStackTrace(writer);
        }
    }

    @Override
    public String getMessage() {
        if (SELFID.equals(m_devId)) {
            return m_msgPrefix + super.getMessage();
        } else {
            return m_devId + ": " + m_msgPrefix + super.getMessage();
        }
    }

    /**
     * @return the source type indicating of the remote cause of the exception. Possible values are
     *         LOCKEXCEPTION, AUTHEXCEPTION, CALLOOPEXCEPTION and UNKNOWNEXCEPTION
     */
    public RemoteCauseType GetRemoteCauseType() {
        return m_remoteCauseType;
    }
}
