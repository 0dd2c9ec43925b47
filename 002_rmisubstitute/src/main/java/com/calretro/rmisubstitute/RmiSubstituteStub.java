/*
 * Hands out one shared implementation of each of three interfaces, found at run time by fixed
 * class names through reflection rather than by a compile-time reference. Each getter builds its
 * instance on first use, keeps it in a static field, and returns that same object on later calls.
 */
package com.calretro.rmisubstitute;

import com.calretro.rmisubstitute.iface.RmiDotcomHelper;
import com.calretro.rmisubstitute.iface.RmiHelper;
import com.calretro.rmisubstitute.iface.RmiSubstitutePhoneBook;

public class RmiSubstituteStub
{
	private static RmiSubstitutePhoneBook RmiSubstitutePhonebookImpl;
	private static RmiHelper RmiHelperImpl;
	private static RmiDotcomHelper RmiDotcomHelperImpl;
	
	public static RmiSubstitutePhoneBook getPhonebook() 
	{
		if (RmiSubstitutePhonebookImpl == null )
		{
			try {
				// Calls the first declared constructor with no arguments. If that constructor
				// needs parameters or the class fails to load, the Throwable is printed and
				// wrapped in a RuntimeException, and the field stays null, so the next call tries
				// again.
				RmiSubstitutePhonebookImpl = (RmiSubstitutePhoneBook) Class.forName("mellevex.http.rmi.RmiSubstitutePhonebookImpl").getDeclaredConstructors()[0].newInstance(new Object[] {});
			}
			catch (Throwable e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return RmiSubstitutePhonebookImpl;
	}

	public static RmiHelper getHelper() 
	{
		if (RmiHelperImpl == null )
		{
			try {
				RmiHelperImpl = (RmiHelper) Class.forName("mellevex.http.rmi.RmiHelperImpl").getDeclaredConstructors()[0].newInstance(new Object[] {});
			}
			catch (Throwable e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return RmiHelperImpl;
	}

	public static RmiDotcomHelper getDotcomHelper() 
	{
		if (RmiDotcomHelperImpl == null )
		{
			try {
				RmiDotcomHelperImpl = (RmiDotcomHelper) Class.forName("mellevex.http.rmi.RmiDotcomHelperImpl").getDeclaredConstructors()[0].newInstance(new Object[] {});
			}
			catch (Throwable e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return RmiDotcomHelperImpl;
	}	
}
