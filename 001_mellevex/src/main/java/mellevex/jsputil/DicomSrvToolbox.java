package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;

import java.util.Arrays;

/**
 * Facts about the DICOM servers of the device tree.
 */
public class DicomSrvToolbox
{
	/**
	 * @return whether the device runs the same version as this device (both as the configuration gives them)
	 */
	public static boolean isSameDeviceVersion(String deviceId)
	{
		DotcomConfig config = DotcomConfig.getConfig();
		DotcomDevice peer = config.getDevice(deviceId);
		return peer != null && Arrays.equals(peer.getVersionParts(), config.getDevice(DotcomConfig.selfId()).getVersionParts());
	}
}
