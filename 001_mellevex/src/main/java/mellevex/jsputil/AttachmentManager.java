package mellevex.jsputil;

/**
 * The attachments of studies and orders.
 */
public class AttachmentManager
{
	/** Where attachments are shown. */
	public enum LOCATION
	{
		PATIENTFOLDER
	}
}
