package com.calretro.rmisubstitute;

/**
 * An throwable class to carry a device ID where the caller should redirect the call to
 * 
 * 
 */
public class RedirectCallException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	String device;
	
	/**
	 * Ctor for {@link RedirectCallException}
	 * 
	 * @param device
	 *            The device to which the caller should redirect. This parameter cannot be null
	 * 
	 * @throws NullPointerException
	 *             This is thrown if the device is null
	 */
	public RedirectCallException(String device) throws NullPointerException {
		super();
		if (device == null) {
			throw new NullPointerException("RedirectCall invoked with a null device");
		}
		
		this.device = device;
	}
	
	/**
	 * Accessor for cached parameter of the device to which redirection is directed
	 * 
	 * @return The device to which the call should be redirected.
	 */
	public String getDevice() {
		return device;
	}
	
	




}
