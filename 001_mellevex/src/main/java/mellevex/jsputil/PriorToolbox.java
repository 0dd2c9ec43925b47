package mellevex.jsputil;

import com.calretro.rmisubstitute.call.ArchiveGetCall;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The prior studies of a study: the other studies of its patient.
 */
public class PriorToolbox
{
	/**
	 * Asks the device that owns the study to retrieve the priors of its patient that other devices own (ArchiveGetCall,
	 * each prior with its owner device).
	 */
	public static void startAutoretrieving(IMScriptContext context, String study, StoreState storeState) throws SQLException, IMException
	{
		String owner = storeState.getOwnerDevice();
		if (owner == null)
			return;
		String table = IMEnvBase.getEnv("STUDYTBL");
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select p.STYIUID from " + table + " p, " + table
				+ " s where s.STYIUID=? and p.PID=s.PID and p.STYIUID<>s.STYIUID");
		ps.setString(1, study);
		Properties priors = new Properties();
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				StoreState prior = new StoreState(rs.getString(1));
				prior.load();
				if (prior.getOwnerDevice() != null && !owner.equals(prior.getOwnerDevice()))
					priors.setProperty(rs.getString(1), prior.getOwnerDevice());
			}
		}
		if (priors.isEmpty())
			return;
		try {
			RMISubstitute.invokeThere(null, owner, new ArchiveGetCall(priors, null, false));
		} catch (Exception e) {
			Helper.ERRORLOG("PriorToolbox", "Retrieving the priors " + priors + " of " + study + " on " + owner + " failed: "
					+ Helper.throwable2String(e));
		}
	}

	/**
	 * @return true when the study is kept here as a staged archive (StageState Staged of its storestate); false when
	 *         it has no storestate
	 */
	public static boolean isStagedArchive(String study) throws IMException
	{
		StoreState storeState = new StoreState(study);
		return storeState.load() && "Staged".equals(storeState.getAttribute("StageState"));
	}
}
