package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The attachments of a study as a page shows them: its DICOM documents (encapsulated PDF) and pictures (secondary
 * captures), shown among its objects, and the files attached to it ($ATTACHMENTS_HOME/study/&lt;study&gt;), which
 * the object panels do not show.
 */
public class ViewAttachments
{
	/**
	 * SOP class UIDs of the DICOM standard: Encapsulated PDF Storage, and on the next line
	 * Secondary Capture Image Storage.
	 */
	static final String PDF_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.104.1";
	static final String SECONDARY_CAPTURE_SOP_CLASS = "1.2.840.10008.5.1.4.1.1.7";

	/** An attachment: a DICOM object (its SOP instance UID) or a file (none). */
	public static class AttachmentView
	{
		final String m_sopiuid;
		final String m_url;

		AttachmentView(String sopiuid, String url)
		{
			m_sopiuid = sopiuid;
			m_url = url;
		}

		public String getSOPIUID()
		{
			return m_sopiuid;
		}

		/**
		 * @return the attachment's place: the object's file in the study's folder, or the file's name
		 */
		public String getURL()
		{
			return m_url;
		}

		/**
		 * @return the attachment's icon, showing it in the frame when clicked
		 */
		public String getThumbnailImage(String iframeId)
		{
			// The URL is HTML-encoded for the title attribute and JavaScript-encoded inside the
			// onclick string literal, where jsEncode escapes quotes as unicode escapes.
			return "<img class=thumbimage src=\"/art/img/attachment_icon.png\" title=\"" + Helper.htmlEncode(m_url) + "\" onclick=\"showAttachment('"
					+ Helper.jsEncode(iframeId) + "', '" + Helper.jsEncode(m_url) + "')\">";
		}
	}

	/** A picture: a frame of a DICOM image. */
	public static class JpegView extends AttachmentView
	{
		public final String m_frameNum;

		JpegView(String sopiuid, String url, String frameNum)
		{
			super(sopiuid, url);
			m_frameNum = frameNum;
		}
	}

	private final Vector<AttachmentView> m_visible = new Vector<AttachmentView>();
	private final Vector<AttachmentView> m_hidden = new Vector<AttachmentView>();

	/**
	 * @param location where the attachments are shown; every location shows the same
	 */
	public static ViewAttachments createAndCollectVA(IMSession session, String study, AttachmentManager.LOCATION location) throws SQLException
	{
		ViewAttachments va = new ViewAttachments();
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select SOPIUID, FNAME, SOPCLUID from " + IMEnvBase.getEnv("OBJECTTBL")
				+ " where STYIUID=? and SOPCLUID in (?, ?) order by FNAME");
		ps.setString(1, study);
		ps.setString(2, PDF_SOP_CLASS);
		ps.setString(3, SECONDARY_CAPTURE_SOP_CLASS);
		try (ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String url = study + "/" + rs.getString(2);
				// Secondary captures are shown as frame "1"; PDFs as plain attachments.
				va.m_visible.add(SECONDARY_CAPTURE_SOP_CLASS.equals(rs.getString(3)) ? new JpegView(rs.getString(1), url, "1")
						: new AttachmentView(rs.getString(1), url));
			}
		}
		// list() gives null when the study has no attachments folder, which leaves the hidden list
		// empty. The TreeSet sorts the names.
		String[] files = new File(IMEnvBase.getEnv("ATTACHMENTS_HOME") + "/study/" + study).list();
		if (files != null)
			for (String file : new java.util.TreeSet<String>(java.util.Arrays.asList(files)))
				va.m_hidden.add(new AttachmentView(null, file));
		return va;
	}

	public Vector<AttachmentView> getVisibleViews()
	{
		return m_visible;
	}

	public Vector<AttachmentView> getHiddenViews()
	{
		return m_hidden;
	}

}
