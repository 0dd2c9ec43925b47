package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.EradSession;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * For any call, RMIContext provides a context that extends across all the devices that take part in fulfilling
 * the call.
 */
public class RMIContext implements Serializable {
   protected static final RmiHelper HELPER=RmiSubstituteStub.getHelper();
   protected static final RmiDotcomHelper DOTCOMHELPER=RmiSubstituteStub.getDotcomHelper(); 
   /**
    * Read once at class load, so every context in this JVM uses the same self ID.
    */
   private static final String SELFDEVICEID=DOTCOMHELPER.getSelfDeviceID();
   

    private static final long serialVersionUID = 8410468760437160025L;
    
    /**
     * Encode content as a String
     * 
     * @param context
     *            content to be encoded
     * @return Java base64 encoded String representation of the object
     * @throws IOException
     *             as thrown by {@link ObjectOutputStream#writeObject}
     */
    public static String encodeContext(RMIContext context) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(context);

            return HELPER.base64EncodeToString(baos.toByteArray());
        } finally {
            baos.close();
        }
    }

    public static RMIContext decodeContext(String b64String) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bais = new ByteArrayInputStream(HELPER.parseBase64Binary(b64String));
        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            // The filter is set before readObject, so every class in the stream is checked against
            // CALL_FILTER; a rejected class makes readObject throw InvalidClassException.
            ois.setObjectInputFilter(RMISubstituteCore.CALL_FILTER);
            // A stream holding any other top-level type fails here with ClassCastException.
            return (RMIContext) ois.readObject();
        } finally {
            bais.close();
        }
    }

    /**
     * @return the session information given at construction; may be null
     */
    public RmiSessionInfo getSessionInfo() {
        return m_sessionInfo;
    }

    public HttpServletRequest getRequest() {
        return m_request;
    }

    public void setRequest(HttpServletRequest req) {
        m_request = req;
    }

    /**
     * Track the session state. The session is not serialized with the context.
     */
    public void setSession(EradSession sessionData) {
        m_session = sessionData;
    }

    /**
     * Track session state
     */
    public EradSession getSession() {
        return m_session;
    }

    /**
     * Normally a context has a SelfDeviceID in it.
     */
    public RMIContext(RmiSessionInfo sessionInfo) {
        // The default chain holds only this device's ID.
        this(sessionInfo, Arrays.asList(new String[] {
                SELFDEVICEID
        }));
    }

    /**
     * Creates a context with a copy of the given device chain.
     */
    public RMIContext(RmiSessionInfo sessionInfo, List<String> devices) {
        m_sessionInfo = sessionInfo;
        // The list is copied, so later changes to the caller's list do not reach this context.
        m_lDevices = new Vector<String>(devices);
        m_extraStuff = new HashMap<String, Serializable>();
    }

    /**
     * Add a serializable object to the RMIContext.
     */
    public Serializable addExtra(String key, Serializable data) {
        // Returns the value previously stored under the key, or null. Extras are serialized with
        // the context.
        return m_extraStuff.put(key, data);
    }

    public Serializable getExtra(String key) {
        return m_extraStuff.get(key);
    }

    /**
     * @return true if append done
     */
    boolean addDevID(String device) {
        // Duplicates are refused, so a device appears at most once in the chain.
        if (m_lDevices.contains(device))
            return false;
        m_lDevices.add(device);
        return true;
    }

    public List<String> getDevices() {
        // Read-only view; it still reflects later addDevID calls.
        return Collections.unmodifiableList(m_lDevices);
    }

    public String getPeer() {
        /*
         * the sender is either the device below you, or the next previous if the one below you contains the self id
         */
        if (m_lDevices.size() > 0) {
            // Examples: [A, B, self] gives B; [A, B] gives B; [self] and an empty chain give null.
            String device = m_lDevices.get(m_lDevices.size() - 1);
            if (!SELFDEVICEID.equals(device)) {
                return device;
            } else if (m_lDevices.size() > 1)
                return m_lDevices.get(m_lDevices.size() - 2);
        }
        return null;
    }

    @Override
    public String toString() {
        return "RMIContext( " + HELPER.toString(m_lDevices) + " )";
    }
    
    final List<String> m_lDevices;
    Map<String, Serializable> m_extraStuff;
    final RmiSessionInfo m_sessionInfo;
    /**
     * Transient, so the request and session are null in a context returned by decodeContext.
     */
    private transient HttpServletRequest m_request;
    private transient EradSession m_session;



    public String getCallerDevice() {
        // Always the second-to-last entry, whether or not the last one is this device: [A, B]
        // gives A.
        if (m_lDevices.size() > 1)
            return m_lDevices.get(m_lDevices.size() - 2);
        else
            return null;
    }
}
