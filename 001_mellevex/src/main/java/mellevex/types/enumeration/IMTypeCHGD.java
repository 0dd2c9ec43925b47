package mellevex.types.enumeration;

import mellevex.jsputil.FingerPrint;
import mellevex.types.IMType;
import mellevex.util.Helper;

/**
 * Whether a study changed since the viewer stored its fingerprint (FingerPrint.getChangedState).
 */
public class IMTypeCHGD extends IMType
{
	/**
	 * @return true if objects of the study changed or were added since its stored fingerprint
	 */
	public static boolean isIndicatedAsChanged(String study)
	{
		try {
			return FingerPrint.getChangedState(study) != 0;
		} catch (Exception e) {
			Helper.ERRORLOG("IMTypeCHGD", "The changed state of " + study + " is not known: " + Helper.throwable2String(e));
			return false;
		}
	}
}
