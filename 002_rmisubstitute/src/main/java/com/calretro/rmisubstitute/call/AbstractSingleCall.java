package com.calretro.rmisubstitute.call;

import java.io.Serializable;

/**
 * Contract class for implementing a single call.
 * The class AbstractDataCollector is used for collecting data from all over the hierarchy.
 * @param <T> Return type of the call, must implement the {@link Serializable} interface.
 */
public abstract class AbstractSingleCall<T extends Serializable> extends AbstractSimpleCall<T>
{
	protected final static String CALLPREFIX = "Single.";
	
	private static final long serialVersionUID = 1L;
}
