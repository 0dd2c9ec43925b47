package com.calretro.rmisubstitute;

import java.util.Collections;
import java.util.List;

/**
 * RMILoopException is thrown when a call loops; it carries the device chain of the context and the offending
 * device ID.
 */
public class RMILoopException extends RMIException {
    private static final long serialVersionUID = 1L;

    public final List<String> m_devices;
    public final String m_badId;

    public RMILoopException(RMIContext context, String msg) {
        this(context, SELFID, msg);
    }

    public RMILoopException(RMIContext context, String id, String msg) {
        super(RemoteCauseType.CALLOOPEXCEPTION, msg);
        m_devices = Collections.unmodifiableList(context.m_lDevices);
        m_badId = id;
    }
}
