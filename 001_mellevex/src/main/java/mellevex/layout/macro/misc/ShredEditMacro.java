package mellevex.layout.macro.misc;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.util.Properties;

/**
 * The edit mode of the edit pages.
 */
public class ShredEditMacro
{
	/**
	 * Gives toSave the Mode (Soft or Hard) that the request asks for (cEditMode), else the device's CorrectionMode
	 * (${IFACE_VAR}/edit.cfg), else Soft.
	 */
	public static void getEditMode(IMSession session, Properties toSave)
	{
		String mode = session.imRequest.getVal("cEditMode");
		toSave.setProperty("Mode", mode != null ? mode : IMEnv.getConfigProperty(IMEnvBase.getEnv("IFACE_VAR") + "/edit.cfg", "CorrectionMode", "Soft"));
	}
}
