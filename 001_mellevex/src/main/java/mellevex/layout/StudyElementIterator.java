/*
 * Renders a layout part that lists a study's attachments, reports or notes as clickable thumbnails
 * inside a panel, according to its elementType property. check() requires the iframe property to
 * name an Iframe descendant of the layout root, and the generated onclick handlers pass that
 * iframe id to page scripts. getNonXmlEditingHtml builds the panel markup, collects preview texts
 * keyed by element id, and ends with a script that fills textPreviewContent and calls initSei. Any
 * exception while gathering data becomes an inline message plus the exception text in an HTML
 * comment, so the rest of the panel still renders.
 */
package mellevex.layout;

import com.calretro.rmisubstitute.call.singlestudy.ParseReportCall;

import mellevex.dcprocessing.StudyNotes;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.ViewAttachments;
import mellevex.layout.datasource.DBLayoutFactory;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.datasource.pointer.FieldPointer;
import mellevex.types.IMType;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.io.BufferedReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class StudyElementIterator extends ChildlessLayoutPart {
	public static final String TAG = "studyElementIterator";

	private static final String ELEMENTTYPE = "elementType";
	private static final String REPORTELEMENT = "reports";
	private static final String ATTACHMENTELEMENT = "attachments";
	private static final String NOTEELEMENT = "notes";
	public static final String IFRAME = "iframe";
	
	/**
	 * Allowed properties: elementType is limited to the listed values, while the others map to an
	 * empty string.
	 */
	private static final Map<String, Object> VALIDPROPS = new HashMap<String, Object>();
	/**
	 * Gives the order in which properties appear in the properties form.
	 */
	private static final List<String> PROPSLIST = new ArrayList<String>();
	static {
		Vector<String> vt = new Vector<String>();
		vt.add(ATTACHMENTELEMENT);
		vt.add(NOTEELEMENT);
		vt.add(REPORTELEMENT);
		VALIDPROPS.put(ELEMENTTYPE, vt);
		PROPSLIST.add(ELEMENTTYPE);
		
		VALIDPROPS.put(IFRAME, "");
		PROPSLIST.add(IFRAME);
		
		VALIDPROPS.put("styleClass", "");
		PROPSLIST.add("styleClass");

		VALIDPROPS.put("id", "");
		PROPSLIST.add("id");
	}
	
	/**
	 * Only the notes type returns true; the same test also selects the notesPanel class and the
	 * flag passed to initSei.
	 */
	public boolean isVertical() {
		return NOTEELEMENT.equals(getProperty(ELEMENTTYPE, ""));
	}
	
	/**
	 * Rejects a missing iframe property, a reference that does not resolve to an Iframe under the
	 * root, and a missing elementType, in that order.
	 */
	@Override
	public void check() throws IMException {
		super.check();
		String iframeId = getProperty(IFRAME, "");
		if ("".equals(iframeId)) throw new IMException("A required property is not filled: " + IFRAME);
		LayoutPart iframe = getRoot().getDescendant(iframeId);
		if (iframe == null || ! (iframe instanceof Iframe)) throw new IMException("Invalid Iframe reference: " + iframeId);
		if ("".equals(getProperty(ELEMENTTYPE, ""))) throw new IMException("A required property is not filled: " + ELEMENTTYPE);
	}
	
	public StudyElementIterator(LayoutPart parent) {
		super(parent, VALIDPROPS); 
	}

	/**
	 * The element counter is shared by all branches, so anchor and note ids run
	 * getID()+"_element0", "_element1" and so on, and the note ids double as preview keys.
	 */
	@SuppressWarnings("unchecked")
	public String getNonXmlEditingHtml(String headTag, OperatingMode om, LayoutDataSource ds, String iframeTag) {
		StringBuilder sb = new StringBuilder();
		
		String elementType = getProperty(ELEMENTTYPE, "");
		boolean isNotes = NOTEELEMENT.equals(elementType);
		
		String styleC = getProperty("styleClass");
		// A non-empty styleClass is appended after the base panel class with a leading space.
		String classString = (styleC == null || styleC.length() == 0) ? "" : (" " + styleC);
		
		sb.append("<table cellspacing=0 cellpadding=0 class='iteratorWrapperTable'><tr><td>");
		sb.append("<div class='"+ (isNotes?"notesPanel":"iteratorPanel") + classString + "' id='" + getID() + "_contentPanel'>");
		String studyUID = ds.getValue(new FieldPointer(DBLayoutFactory.studyTable,"SYUI"));
		String iFrameID = getProperty(IFRAME, "");
		
		Map<String, String> texts = new HashMap<String, String>();
		
		// Compares the host references, not their text, to pick the scheme.
		boolean isHTTPS = ds.getSession().httpx_host == ds.getSession().https_host;
		String httpsURL = "erad" + (isHTTPS ? "s" : "") + "://" + ds.getSession().httpx_host.substring(isHTTPS ? 8 : 7);
		int elementCount=0;
		
		if (ATTACHMENTELEMENT.equals(elementType)) {
			try {
				ViewAttachments va = ViewAttachments.createAndCollectVA (
						ds.getSession(), 
						studyUID, 
						AttachmentManager.LOCATION.PATIENTFOLDER );
				
				
				// Hidden views are added after the visible ones, so both kinds are listed.
				Vector<ViewAttachments.AttachmentView> views = va.getVisibleViews();
				views.addAll( va.getHiddenViews());
				if( views.size() == 0 ) {
					sb.append("\tThere are no attachments for this study.\n");
				} else {
					for( ViewAttachments.AttachmentView av : views ) {
						String urlString;

						// The link target depends on the view: a view without an SOP instance UID
						// goes to the scheduler attachment servlet, a JpegView goes to the PACS
						// image servlet with its frame number, and any other view goes to the PACS
						// PDF servlet.
						if( av.getSOPIUID() == null ) {
							urlString = "/schedulerAttachment?cStudy=" + Helper.URLEncode(studyUID) + "&url=" + Helper.URLEncode( av.getURL());
						} else if( av instanceof ViewAttachments.JpegView ) {
							urlString = "/pacsImageAttachment?cStudy=" + Helper.URLEncode(studyUID)
							+ "&cSopiuid=" + av.getSOPIUID() + "&cFrameNum=" + ((ViewAttachments.JpegView) av ).m_frameNum
							+ "&url=" + Helper.URLEncode( av.getURL());
						} else {
							urlString = "/pacsPdfAttachment?cStudy=" + Helper.URLEncode(studyUID)
							+ "&cSopiuid=" + av.getSOPIUID()
							+ "&url=" + Helper.URLEncode( av.getURL()); 
						}

						String id = getID() + "_element" + elementCount++;
						sb.append("<a onclick=\"return false;\" id='" + id + "' " );
						// For Internet Explorer the anchor keeps href "#" and puts the full URL
						// into the drag data; other browsers get the URL as href.
						if (ds.getSession().bIsMSIE) sb.append("href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '" + httpsURL + urlString + "' )\">");
						else sb.append("href=\"" + httpsURL + urlString	+ "\" )\">");
						sb.append(av.getThumbnailImage(iFrameID));
						sb.append(" </a>\n");
					}
				}
			} catch (Throwable e) {
				// Errors are caught as Throwable so a failing lookup only replaces this panel's
				// content.
				sb.append("\tAn error occured while collecting attachments.");
				sb.append("\n<!--" + Helper.toString(e) + "-->\n");
			}
		} else if (REPORTELEMENT.equals(elementType)) {
			try {
				// The report is parsed for the session's sourceStudy variable, while the link URLs
				// use the layout's study UID.
				String srtStudy = ds.getSession().sessionVariables.getProperty("sourceStudy");
				ParseReportCall.Result res = RMISubstitute.invoke( ds.getSession(),
									new ParseReportCall(ParseReportCall.Mode.PROCESSED, srtStudy, false)
								);

				if (res.getInterpretations().size() == 0 && res.getExternals().size() == 0) {
					sb.append("\tThere is no report for this study.\n");					
				} else {
					for (int i=0; i<res.getInterpretations().size(); i++){
						Properties interpretation = res.getInterpretations().get(i);
						String intId = interpretation.getProperty("intid");					
						String reportText = interpretation.getProperty("text");
						
						String reportID = "srtDoc_Icon_" + intId;
						texts.put(reportID, reportText);
						
						// Interpretations use their list index 0, 1, 2 as cIndex.
						String urlString = "/reportInterpretation?cStudy=" + Helper.URLEncode(studyUID) + "&cIndex=" + i;

						String id = getID() + "_element" + elementCount++;
						sb.append("<a onclick=\"return false;\" id='" + id + "' " );
						if (ds.getSession().bIsMSIE) sb.append("href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '" + httpsURL + urlString + "' )\">");
						else sb.append("href=\"" + httpsURL + urlString	+ "\" )\">");
						
						boolean bLocked = false;
						// The report is shown with the locked icon if any newline-separated line
						// of its "figure" property starts with "ID".
						String figure = interpretation.getProperty("figure");
						if (figure != null) {
							ValTokenizer vt = new ValTokenizer(figure, '\n');
							while (vt.hasMoreTokens()) {
								if (vt.nextToken().startsWith("ID")) {
									bLocked = true;
									break;
								}
							}
						}
						
						sb.append(" <IMG src=\"/art/img/" + (bLocked?"locked_":"")+ "report_icon.png\" class='thumbimage2' id=\"" + reportID +"\"" );
						// jsString escapes each argument so it can sit inside the single-quoted
						// JavaScript string.
						sb.append(" onclick=\"showSrt( '" + jsString(srtStudy) + "', '" + i + "', '" + jsString(iFrameID) + "')\"");
						sb.append(" onmouseover=\"showTextualPreview( this )\"");
						sb.append(" onmouseout=\"hideTextualPreview()\"");
						sb.append("></a>\n");
					}

					for (int i=0; i<res.getExternals().size(); i++){
						String reportText = res.getExternals().get(i).getProperty("text");
						String reportID = "srExt_Icon_" + i;
						texts.put(reportID, reportText);
						// Externals use negative indexes so they cannot collide with
						// interpretation indexes on the same parameter: i=0 gives -1 and i=1 gives
						// -2.
						String urlString = "/reportInterpretation?cStudy=" + Helper.URLEncode(studyUID) + "&cIndex=" + (-1*i-1);

						String id = getID() + "_element" + elementCount++;
						sb.append("<a onclick=\"return false;\" id='" + id + "' " );
						if (ds.getSession().bIsMSIE) sb.append("href=\"#\" ondragstart=\"event.dataTransfer.setData('Text', '" + httpsURL + urlString + "' )\">");
						else sb.append("href=\"" + httpsURL + urlString	+ "\" )\">");
						sb.append(" <IMG src=\"/cases/art/srExt.gif\" class='thumbimage' id=\"" + reportID +"\"" );
						sb.append(" onclick=\"showSrt( '" + jsString(srtStudy) + "', '" + (-1 * i - 1) + "', '" + jsString(iFrameID) + "')\"");
						sb.append(" onmouseover=\"showTextualPreview( this )\"");
						sb.append(" onmouseout=\"hideTextualPreview()\"");
						sb.append("></a>\n");
					}
				}
			} catch (Throwable  e){
				sb.append("\tAn error occured while reading report.");
				sb.append("\n<!--" + Helper.toString(e) + "-->\n");				
			}
		} else if (isNotes) {
			try {
				Vector<StudyNotes.Note> notes = StudyNotes.getNotes(studyUID);
				// Notes are rendered from the last element of the vector to the first.
				for (int i=notes.size()-1; i>=0; --i) {
					StudyNotes.Note note = notes.get(i);

					String text = note.getText();
					String id = getID() + "_element" + elementCount++;
					// The full note text is stored for the hover preview before the display copy
					// is shortened below.
					texts.put(id, text);
					
					IMTypeDA_TM imtDaTm = ((IMTypeDA_TM) IMType.getTypeFor("DA_TM"));
					String date = imtDaTm.displayTextFromTypes(Helper.longToDate(note.getTimestamp().getTime()), Helper.longToTime(note.getTimestamp().getTime()) );
					String author = IMTypePN.displayOrdinaryText( note.getUserName() );
					if (author.length() == 0) author = "[" + note.getUserId() + "]";					
					
					// Cheat: just take the first line
					int indx = text.indexOf('\n'); 
					// Cuts at the first newline and also drops the character just before it.
					if (indx > -1) text = text.substring(0, indx - 1);
					// A first line of 60 characters is shown as its first 50 characters followed
					// by "...".
					if (text.length() > 50) text = text.substring(0, 50) + "...";
					
					sb.append( "<Div id=\"" + id + "\" class=note"); 
					sb.append( " onclick=\"showNote( '" + jsString(studyUID) + "', '" + jsString(String.valueOf(note.getId())) + "', '" + jsString(iFrameID) + "')\"");
					sb.append(" onmouseover=\"showTextualPreview( this )\"");
					sb.append(" onmouseout=\"hideTextualPreview()\"");
					// The header shows the formatted date and the HTML-encoded user id; the note
					// text is HTML-encoded as well.
					sb.append( "><span class='date'>" + date + " " + Helper.htmlEncode(String.valueOf(note.getUserId())) + "</span><br>" + Helper.htmlEncode(text) + "</div>");
				}
			} catch (Throwable e) {
				sb.append("\tAn error occured while gathering notes.");
				sb.append("\n<!--" + Helper.toString(e) + "-->\n");
			}			
		} else {
			// An elementType outside the known values produces placeholder text instead of
			// failing.
			sb.append("\tStudyElements of type \"" + getProperty(ELEMENTTYPE) + "\" will be here.\n");
		}
		sb.append("</div></td></tr></table>\n");

		// Each preview text is HTML-encoded before it is put into a single-quoted JavaScript
		// literal.
		sb.append("<SCRIPT>\n");
		if (texts.size() > 0) {
			for (String id : texts.keySet()) {
				sb.append("textPreviewContent[ '" + id + "' ] = '" + Helper.htmlEncode(texts.get(id),false,true) + "';\n");
			}
		}
		// initSei receives the part id and whether this is a notes panel.
		sb.append("initSei('" + getID() + "', " + isNotes + ");");
		sb.append("</SCRIPT>\n\n");
		return sb.toString();
	}
	
	public String generateXML(String indent) {
		return generateXML(indent, TAG);
	}

	public String getPropertiesForm(String iframeHead, IMSession ims) {
		return getPropertiesForm(iframeHead, ims, VALIDPROPS, PROPSLIST, null);
	}

	public void parseXML(String filename, BufferedReader reader) throws IMException {
		parseXML(filename, reader, TAG);
	}

	private static String jsString(String s) {
		String str = String.valueOf(s);
		StringBuilder b = new StringBuilder(str.length());
		for (char c : str.toCharArray()) {
			if ((c < 128 && Character.isLetterOrDigit(c)) || c == '.' || c == '-' || c == '_') b.append(c);
			else b.append(String.format("\\u%04x", (int) c));
		}
		return b.toString();
	}
	
}
