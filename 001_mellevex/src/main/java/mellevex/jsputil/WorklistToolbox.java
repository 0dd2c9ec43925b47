package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.QueryPart;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The studies that a worklist page asks for.
 */
public class WorklistToolbox
{
	/**
	 * @param param the request's parameter naming the studies, each value one or several separated by new lines
	 * @param queryPart the condition the studies must meet
	 * @return the studies named that meet the condition, in the request's order; null if none is named
	 */
	public static String[] getPrevNextStudies(IMSession session, String param, QueryPart queryPart) throws SQLException
	{
		String[] values = session.imRequest.getVals(param);
		if (values == null)
			return null;
		List<String> studies = new ArrayList<String>();
		for (String value : values)
			for (String study : value.split("\\s+"))
				if (study.length() > 0 && !studies.contains(study))
					studies.add(study);
		List<String> found = new ArrayList<String>();
		for (String study : studies) {
			PreparedStatement ps = IMEnv.getDB().prepareStatement("select 1 from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?" + queryPart.sql());
			ps.setString(1, study);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next())
					found.add(study);
			}
		}
		return found.isEmpty() ? null : found.toArray(new String[0]);
	}
}
