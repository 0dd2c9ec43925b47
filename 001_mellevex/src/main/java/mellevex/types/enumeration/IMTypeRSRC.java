package mellevex.types.enumeration;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imtables.IMFieldManager;
import mellevex.types.IMType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The type of the field RSRC, the source of a study in the archive lists: this device's archive (its ID), its
 * old-style archive ("@" and its ID), a Q/R provider connected to it ("&lt;provider&gt;@&lt;its ID&gt;") or another
 * device of the tree (its ID).
 */
public class IMTypeRSRC extends IMType
{
	public IMTypeRSRC()
	{
	}

	/**
	 * @return every source this device can ask: its archives, its Q/R providers ($DEVSERVTBL service QR_P) and the
	 *         other devices of the tree
	 */
	public String[] enumValues(IMFieldManager fieldManager) throws SQLException
	{
		DotcomConfig config = DotcomConfig.getConfig();
		String self = config.getSelfId();
		List<String> sources = new ArrayList<String>();
		sources.add(self);
		sources.add("@" + self);
		try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("select distinct DEVICE from " + IMEnvBase.getEnv("DEVSERVTBL")
				+ " where SERVICE='QR_P' order by DEVICE")) {
			while (rs.next())
				sources.add(rs.getString(1) + "@" + self);
		}
		for (String device : config.getSubtree(self))
			if (!device.equals(self))
				sources.add(device);
		if (config.getDevice(self).getParent() != null)
			sources.add(config.getDevice(self).getParent());
		return sources.toArray(new String[0]);
	}
}
