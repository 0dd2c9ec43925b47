/*
 * Remote calls between devices over HTTP. On the client side, each call form runs locally when no
 * device ID is given. Otherwise it POSTs to the device's PATH endpoint: the call context goes in a
 * header, and the body holds a serialized Kind followed by its payload objects. On the server
 * side, doPost restores the context, rejects call loops and unknown peers, reads the Kind and
 * payload in the same order they were written, and runs or forwards the request. A result is
 * answered as one serialized object with status 200. Any failure becomes an RMIException sent with
 * status 500, which readResult throws again on the client after adding a local trace.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.call.AbstractSimpleCall;
import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiExecutable;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;
import com.calretro.rmisubstitute.param.FileResource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The remote-call layer between devices over HTTP. The client side sends a request to the endpoint of a
 * neighbour device (or runs it here when no device is given); the endpoint (this servlet, mapped at {@link #PATH})
 * runs it with the context of the call and answers with its result or its failure.
 */
public class RMISubstituteCore extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static final String PATH = "/rmi";
    /**
     * The header that carries the encoded RMIContext; open sets it and doPost reads it back.
     */
    static final String CONTEXT_HEADER = "RMI-Context";
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Both helpers are fetched once, when the class loads, and are used on the client and server
     * sides alike.
     */
    private static final RmiHelper HELPER = RmiSubstituteStub.getHelper();
    private static final RmiDotcomHelper DOTCOMHELPER = RmiSubstituteStub.getDotcomHelper();

    /**
     * The classes a request and its context may carry: the calls, parameters and resources of this layer and of the
     * device, and the java.lang, java.util and java.sql date classes they hold; any other class is refused.
     */
    public static final ObjectInputFilter CALL_FILTER = ObjectInputFilter.Config
            .createFilter("com.calretro.rmisubstitute.**;mellevex.**;java.lang.*;java.util.*;java.sql.Date;java.sql.Time;java.sql.Timestamp;!*");

    /** The kinds of request the endpoint serves; each is followed by its payload in the request body. */
    private enum Kind {
        /**
         * Written as the first object of every request body; doPost reads it first to know which
         * payload objects follow.
         */
        CALL, EXECUTABLE, STATIC, RESOURCE, PHONEBOOK
    }

    /**
     * Receives the stream of a fetched resource.
     */
    public interface StreamConsumer {
        void consume(InputStream inputStream) throws IOException;

        /**
         * @return false if the answer tells that the resource is missing
         */
        boolean accept(HttpURLConnection connection) throws IOException;
    }

    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< client

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T invokeThere(RMIContext context, String deviceId, AbstractSimpleCall<T> call)
            throws LocalException, IOException, ClassNotFoundException, RMIException {
        // A null device runs the call here. A RedirectCallException restarts the call on the
        // device it names. Any other failure is wrapped in RMIException, just as a remote failure
        // arrives.
        if (deviceId == null) {
            try {
                return call.run(context);
            } catch (RedirectCallException rce) {
                return invokeThere(context, rce.getDevice(), call);
            } catch (Exception e) {
                throw new RMIException(e);
            }
        }
        // The call's name becomes part of the URL, for example PATH + "/Foo" gives "/rmi/Foo". The
        // call object itself is the only payload.
        return (T) send(context, deviceId, "/" + call.getCallName(), Kind.CALL, call);
    }

    public static Serializable invokeThere(RMIContext context, String deviceId, RmiExecutable executable)
            throws LocalException, IOException, ClassNotFoundException, RMIException {
        if (deviceId == null) {
            try {
                return executable.run(context);
            } catch (RedirectCallException rce) {
                return invokeThere(context, rce.getDevice(), executable);
            } catch (Exception e) {
                throw new RMIException(e);
            }
        }
        return send(context, deviceId, "", Kind.EXECUTABLE, executable);
    }

    public static Serializable invokeThere(RMIContext context, String deviceId, Class<?> targetClass, String methodName,
            Object[] parameters) throws LocalException, IOException, ClassNotFoundException, RMIException {
        // With an empty call name, the request goes to the bare PATH.
        return invokeThere(context, deviceId, targetClass, methodName, parameters, "");
    }

    /**
     * Calls a static method of the given class on the device; the method takes the RMIContext before the
     * parameters. The call name is appended to the endpoint's path.
     */
    public static Serializable invokeThere(RMIContext context, String deviceId, Class<?> targetClass, String methodName,
            Object[] parameters, String callName) throws LocalException, IOException, ClassNotFoundException, RMIException {
        if (deviceId == null) {
            try {
                return invokeStatic(context, targetClass.getName(), methodName, parameters);
            } catch (RedirectCallException rce) {
                return invokeThere(context, rce.getDevice(), targetClass, methodName, parameters, callName);
            } catch (Exception e) {
                throw new RMIException(e);
            }
        }
        // The payload order is class name, method name, then parameters, which is the order serve
        // reads them for STATIC.
        return send(context, deviceId, callName, Kind.STATIC, targetClass.getName(), methodName, parameters);
    }

    /**
     * Fetches a resource from the device: the properties travel as request headers, the consumer gets the answer's
     * stream. A missing resource throws FileNotFoundException, after marking the given response (if any) the same way.
     */
    public static void fetchResource(RMIContext context, String deviceId, FileResource resource, StreamConsumer consumer,
            Properties props, HttpServletResponse response) throws IOException {
        HttpURLConnection con;
        try {
            con = open(context, deviceId, "", props);
        } catch (LocalException e) {
            throw new IOException(e.getMessage(), e);
        }
        // The resource travels in its encoded string form, which doPost decodes before handing it
        // to RmiFileTransfer.
        write(con, Kind.RESOURCE, FileResource.encodeResource(resource));
        // For a non-200 answer, readResult reads the serialized failure and throws it; here that
        // failure is rethrown as an IOException.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            try {
                readResult(con);
            } catch (ClassNotFoundException | RMIException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        // The consumer decides from the connection whether the resource exists. If it doesn't, the
        // stream is closed and FileNotFoundException is thrown. The caller's response gets the
        // not-found header first, so the status can be passed on.
        if (!consumer.accept(con)) {
            if (response != null)
                response.setHeader(RmiFileTransfer.RESOURCE_STATUS_HEADER, RmiFileTransfer.RESOURCE_NOT_FOUND);
            con.getInputStream().close();
            throw new FileNotFoundException(resource + " not found on " + deviceId);
        }
        try (InputStream is = con.getInputStream()) {
            consumer.consume(is);
        }
    }

    /**
     * @param deviceId the device whose call versions are asked for
     * @return the device's call version map, or null if it cannot be had
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> queryPhoneBook(String deviceId) {
        try {
            // Sends no payload after the Kind, with an RMIContext of null. Any failure is logged
            // and gives null, not an exception.
            return (Map<String, Integer>) send(new RMIContext(null), deviceId, "", Kind.PHONEBOOK);
        } catch (Exception e) {
            HELPER.ERRORLOG("Querying the phonebook of " + deviceId + " failed: " + HELPER.toString(e));
            return null;
        }
    }

    private static HttpURLConnection open(RMIContext context, String deviceId, String callName, Properties headers)
            throws LocalException, IOException {
        // The device's base URL comes from the helper; the call name is appended after PATH.
        HttpURLConnection con = (HttpURLConnection) DOTCOMHELPER.getUrl(deviceId, PATH + callName).openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/octet-stream");
        // Extra headers are set after the context header; a property named like a standard or
        // context header would replace it.
        con.setRequestProperty(CONTEXT_HEADER, RMIContext.encodeContext(context));
        if (headers != null)
            for (String name : headers.stringPropertyNames())
                con.setRequestProperty(name, headers.getProperty(name));
        return con;
    }

    private static void write(HttpURLConnection con, Kind kind, Object... payload) throws IOException {
        // Closing the object stream ends the request body; this must happen before the response
        // code is read.
        try (ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream())) {
            oos.writeObject(kind);
            for (Object o : payload)
                oos.writeObject(o);
        }
    }

    private static Serializable send(RMIContext context, String deviceId, String callName, Kind kind, Object... payload)
            throws LocalException, IOException, ClassNotFoundException, RMIException {
        HttpURLConnection con = open(context, deviceId, callName, null);
        write(con, kind, payload);
        return readResult(con);
    }

    /** Reads an answer: the result, or the remote failure, which is thrown here. */
    private static Serializable readResult(HttpURLConnection con) throws IOException, ClassNotFoundException, RMIException {
        // A failure answer is read from the error stream, since getInputStream throws for such
        // status codes.
        boolean ok = con.getResponseCode() == HttpURLConnection.HTTP_OK;
        try (ObjectInputStream ois = new ObjectInputStream(ok ? con.getInputStream() : con.getErrorStream())) {
            Object result = ois.readObject();
            if (ok)
                return (Serializable) result;
            // A non-200 body is expected to hold the RMIException that doPost wrote. The local
            // trace records the URL, so the thrown failure shows both sides.
            RMIException ex = (RMIException) result;
            ex.addLocalTrace(new Exception("Rmi call to " + con.getURL()));
            throw ex;
        }
    }

    private static Serializable invokeStatic(RMIContext context, String className, String methodName, Object[] parameters)
            throws Exception {
        // The context goes before the parameters. For example, two parameters give a three-element
        // args array and match a three-parameter method.
        Object[] args = new Object[parameters.length + 1];
        args[0] = context;
        System.arraycopy(parameters, 0, args, 1, parameters.length);
        for (Method m : Class.forName(className).getMethods()) {
            // The first public method matches if it has this name, this number of parameters, and
            // a first parameter type that accepts an RMIContext. Overloads of the same count
            // aren't told apart by their other parameter types.
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length
                    && m.getParameterTypes()[0].isAssignableFrom(RMIContext.class)) {
                try {
                    return (Serializable) m.invoke(null, args);
                } catch (InvocationTargetException ite) {
                    // Unwraps the reflection wrapper so the method's own exception, such as a
                    // RedirectCallException, reaches the caller.
                    throw (Exception) ite.getCause();
                }
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< server

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        Serializable result;
        try (ObjectInputStream ois = new ObjectInputStream(req.getInputStream())) {
            // The filter is set before the first readObject, so CALL_FILTER checks every object in
            // the body.
            ois.setObjectInputFilter(CALL_FILTER);
            RMIContext context = RMIContext.decodeContext(req.getHeader(CONTEXT_HEADER));
            context.setRequest(req);
            // addDevID returning false means this device already appears in the context's chain,
            // so the request has come back around and is refused.
            if (!context.addDevID(DOTCOMHELPER.getSelfDeviceID()))
                throw new RMILoopException(context, "Call loops: " + HELPER.toString(context.getDevices()));
            String caller = context.getCallerDevice();
            // The caller device named in the context must be known at the request's remote
            // address; otherwise the call fails as an AUTHEXCEPTION.
            if (caller == null || DOTCOMHELPER.checkPeer(req.getRemoteAddr(), caller) == null)
                throw new RMIException(RMIException.RemoteCauseType.AUTHEXCEPTION, "Unknown peer " + caller + " at "
                        + req.getRemoteAddr());
            Kind kind = (Kind) ois.readObject();
            switch (kind) {
            case RESOURCE:
                RmiFileTransfer.sendResource(context, FileResource.decodeResource((String) ois.readObject()), req, res);
                // The resource answer is written by RmiFileTransfer itself, so no serialized
                // result follows.
                return;
            case PHONEBOOK:
                // The version map is copied into a HashMap so the answer is a Serializable object.
                result = new HashMap<String, Integer>(RmiSubstitutePhoneBook.getOwnVersionMap());
                break;
            default:
                result = serve(context, kind, ois);
            }
        } catch (Throwable th) {
            HELPER.ERRORLOG("RMISubstituteCore", "call failed: " + HELPER.toString(th));
            // Every failure reaches the client as an RMIException with status 500, which is the
            // form readResult expects to cast.
            RMIException ex = th instanceof RMIException ? (RMIException) th : new RMIException(th);
            res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            answer(res, ex);
            return;
        }
        answer(res, result);
    }

    private static Serializable serve(RMIContext context, Kind kind, ObjectInputStream ois) throws Throwable {
        Object call = ois.readObject();
        String className = null, methodName = null;
        Object[] parameters = null;
        // A STATIC request carries three objects: the class name read above, then the method name
        // and the parameter array.
        if (kind == Kind.STATIC) {
            className = (String) call;
            methodName = (String) ois.readObject();
            parameters = (Object[]) ois.readObject();
        }
        // Only a CALL passes its call object when the session is made; a non-null string is a
        // refusal and becomes an AUTHEXCEPTION.
        String error = HELPER.createSession(kind == Kind.CALL ? (AbstractSimpleCall<?>) call : null, context);
        if (error != null)
            throw new RMIException(RMIException.RemoteCauseType.AUTHEXCEPTION, error);
        try {
            switch (kind) {
            case CALL:
                return ((AbstractSimpleCall<?>) call).run(context);
            case EXECUTABLE:
                return ((RmiExecutable) call).run(context);
            default:
                return invokeStatic(context, className, methodName, parameters);
            }
        } catch (RedirectCallException rce) {
            // A redirect forwards the same request to the named device with the current context.
            // Because that context already holds this device's ID, a redirect back here is caught
            // as a loop.
            switch (kind) {
            case CALL:
                return invokeThere(context, rce.getDevice(), (AbstractSimpleCall<?>) call);
            case EXECUTABLE:
                return invokeThere(context, rce.getDevice(), (RmiExecutable) call);
            default:
                return invokeThere(context, rce.getDevice(), Class.forName(className), methodName, parameters);
            }
        }
    }

    private static void answer(HttpServletResponse res, Serializable result) throws IOException {
        res.setContentType("application/octet-stream");
        // The result is always sent as a single serialized object, which the client reads with one
        // readObject.
        try (ObjectOutputStream oos = new ObjectOutputStream(res.getOutputStream())) {
            oos.writeObject(result);
        }
    }
}
