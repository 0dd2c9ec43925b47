package mellevex.dcprocessing;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An order (a study whose row has a main status below 0) to be merged into a study.
 */
public class Order
{
	private final String m_uid;

	public Order(String uid)
	{
		m_uid = uid;
	}

	public String getUID()
	{
		return m_uid;
	}

	/**
	 * @return the name of the order's attachments folder ($ATTACHMENTS_HOME/order/&lt;name&gt;): its order number, else
	 *         its UID
	 */
	public String getAttachmentOrderName() throws SQLException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select ORDERNO from " + IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
		ps.setString(1, m_uid);
		try (ResultSet rs = ps.executeQuery()) {
			String number = rs.next() ? rs.getString(1) : null;
			return number == null || number.length() == 0 ? m_uid : number;
		}
	}
}
