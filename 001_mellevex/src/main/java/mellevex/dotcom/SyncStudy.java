/*
 * Takes a peer's request to copy one study's database rows onto this db-only device, and keeps the
 * study's storestate record and STUDYDIR reference counter in step with it. callMe first uses
 * checkAndFixStorestate to decide, from the sender, the recorded owner and whether the peer sent
 * any data, whether rows are written (DO_SYNCDB) and whether ownership moves (DO_CHANGE_OWNER). It
 * then migrates the reference counter, adds one sender-prefixed reference per received unique
 * value and writes the rows with batched REPLACE statements. Under cForced it also deletes rows
 * and references the sender no longer has. Finally it updates NUMSRC and OWNERHUB and starts
 * follow-up tasks; reSyncToParent and sync2parent only start a sync towards a db-only parent or
 * hand the call on to the owning child.
 */
package mellevex.dotcom;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RedirectCallException;

import mellevex.dicom.RegisterDicomFile;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DicomToolbox;
import mellevex.jsputil.FolderToolbox;
import mellevex.jsputil.PriorToolbox;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.OperLogEntry;
import mellevex.util.ReferenceCounter;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class SyncStudy {

	/**
	 * Maps each combined datetime column sent by v8 senders to the comma-separated date and time
	 * columns that store it here. callMe reads it only when cServerVersion is "v8".
	 */
	static Properties m_datetimeConvertFields = new Properties();
	static Syslog logger = null;
	static Syslog operLogger = null;
	/**
	 * Passed as the comment on every STUDYDIR counter batch in this class. checkAndFixRefcounter
	 * reads it back through getComment and treats a counter carrying it as already migrated.
	 */
	static final String REFERENCE_COUNTER_COMMENT = "syncStudy-CW1";
	
	static {
		SyncStudy.m_datetimeConvertFields.setProperty("THEDATETIME", "THEDATE,THETIME");
		SyncStudy.m_datetimeConvertFields.setProperty("RCVDATETIME", "RCVDATE,RCVTIME");
		SyncStudy.m_datetimeConvertFields.setProperty("STYDATETIME", "STYDATE,STYTIME");
		SyncStudy.m_datetimeConvertFields.setProperty("SCHDATETIME", "SCHDATE,SCHTIME");
		SyncStudy.m_datetimeConvertFields.setProperty("REPDATETIME", "REPDATE,REPTIME");
		SyncStudy.m_datetimeConvertFields.setProperty("IRECDATETIME", "IRECDATE,IRECTIME");
		SyncStudy.m_datetimeConvertFields.setProperty("ITSCDATETIME", "ITSCDATE,ITSCTIME");
		SyncStudy.m_datetimeConvertFields.setProperty("IAPPDATETIME", "IAPPDATE,IAPPTIME");

		// logger takes diagnostics and operLogger takes the OperLogEntry records; each reads its
		// facility from the environment.
		SyncStudy.logger = new Syslog("SyncStudy"
				, 0
				, IMEnvBase.getEnv("LOG_FACILITY"));
		
		SyncStudy.operLogger = new Syslog("SyncStudy"
				, 0
				, IMEnvBase.getEnv("LOG_OPER_FACILITY"));
	}
	
	/**
	 * Removes at most one leading and one trailing single quote and does not collapse doubled
	 * quotes, so "'O''Neil'" gives "O''Neil" and a lone "'" gives an empty string. It reads single
	 * values for log entries and folder names; statement parameters go through setRowParameters
	 * instead.
	 */
	private static String stripQuotes( String parameter ) {
		if( null == parameter ) {
			return null;
		}
		
		if( parameter.startsWith("'") ) {
			parameter = parameter.substring( 1 );
		}
		
		if( parameter.endsWith("'") ) {
			parameter = parameter.substring( 0, parameter.length() - 1 );
		}
		
		return parameter;
	}

	/**
	 * Sets the parameters of the statement to the values of a row as sent: SQL literals separated by commas,
	 * each 'text' (encoded by Helper.sqlEncode), null or a bare value.
	 */
	private static void setRowParameters( PreparedStatement statement, String row ) throws SQLException {
		// Splits on commas outside quoted text, so literal k binds to placeholder k+1. For
		// example, "'O''Neil',null,5" binds "O'Neil", SQL NULL and "5". The row must hold as many
		// literals as the statement has placeholders.
		String[] literals = Helper.splitNotQuoted( row, ",", '\'' );
		for( int k = 0; k < literals.length; k++ ) {
			String literal = literals[ k ].trim();
			// The test ignores case, so NULL and Null also become SQL NULL, while a quoted 'null'
			// stays text.
			if( "null".equalsIgnoreCase( literal ) ) {
				statement.setString( k + 1, null );
			} else if( literal.length() > 1 && literal.startsWith( "'" ) && literal.endsWith( "'" ) ) {
				// Quotes come off only when the literal is at least two characters long and quoted
				// at both ends; doubled quotes and doubled backslashes inside are then collapsed
				// to single ones.
				statement.setString( k + 1, literal.substring( 1, literal.length() - 1 ).replace( "''", "'" ).replace( "\\\\", "\\" ) );
			} else {
				statement.setString( k + 1, literal );
			}
		}
	}

	/**
	 * Bit flags that checkAndFixStorestate returns and callMe tests with &. DO_SYNCDB means the
	 * sent rows are written; DO_CHANGE_OWNER means a SYNCHRONIZE_FROM_CHILD task is started at the
	 * end.
	 */
	static final int DO_NOTHING = 0;
	static final int DO_SYNCDB = 1;
	static final int DO_CHANGE_OWNER = 2;  

	/**
	 * Ensure that info about study originator is up-to-date.
	 * @param sender
	 * @param storeState
	 * @param justDeleted
	 * @return Composition of DO_... flags.
	 * @throws IMException
	 */
	private static int checkAndFixStorestate( String sender
			, StoreState storeState
			, boolean justDeleted ) throws IMException {

		// A missing OwnerDevice reads as "NULL", which the no-owner branch below tests for.
		String owner = storeState.getAttribute( "OwnerDevice", "NULL" );
		Set staged = storeState.getStagedDevices();
		int ret = DO_NOTHING;

		// Changes are collected as command-line style arguments and applied in one
		// StoreState.modify call at the end; each early return leaves the storestate file
		// untouched.
		Vector changingParams = new Vector();

		// The --processmode switch is queued first, but like every queued argument it is written
		// only when the method reaches modify.
		boolean update = !"Database".equals( storeState.getAttribute( "ProcessMode" ) );
		if( update ) {
			changingParams.add( "--processmode" );
			changingParams.add( "Database" );
		}

		// The owner's rows are always written. Example: owner D1, sender D1, study just deleted,
		// staged {D2} queues "--removedevice D1 --setowner D2" and returns
		// DO_SYNCDB|DO_CHANGE_OWNER = 3.
		if( sender.equals( owner ) ) {
			ret |= DO_SYNCDB;
			if( !justDeleted ) {
				return ret;
			}
			if( staged.isEmpty() ) {
				return ret;
			}
			changingParams.add( "--removedevice" );
			changingParams.add( sender );

			ret |= DO_CHANGE_OWNER;

			try {
				// Takes whichever staged device the set's iterator yields first. Any failure here
				// is swallowed, so the sender is still removed but no new owner is queued.
				String newOwner = (String)staged.iterator().next();
				if( newOwner != null ) {
					changingParams.add( "--setowner" );
					changingParams.add( newOwner );
				}
			} catch( Throwable ignored ) {
			}
		}
		else {
			// With no recorded owner the sender becomes owner and its rows are written. If it
			// reports the study deleted it must have been staged; it is then removed from the
			// staged devices and still set as owner.
			if( "NULL".equals( owner ) ) {
				if( justDeleted ) {
					// peer could not know the owner because it has deleted the study
					if( !staged.contains( sender ) ) {
						// sender was not a staged peer
						return ret;
					}
					changingParams.add( "--removedevice" );
					changingParams.add( sender );
				}
				changingParams.add( "--setowner" );
				changingParams.add( sender );
				ret |= DO_SYNCDB;		
			}
			else {
				// another device is the owner
				if( justDeleted ) {
					// Another device owns the study, so only the sender's staged membership
					// changes and the mask stays DO_NOTHING, meaning no rows are written.
					if( !staged.contains( sender ) ) {
						// sender was not a staged peer
						return ret;
					}
					changingParams.add( "--removedevice" );
					changingParams.add( sender );
				} else {
					if( staged.contains( sender ) ) {
						// already in staged
						return ret;
					}
					changingParams.add( "--setstaged" );
					changingParams.add( sender );
				}
			}
		}

		// A failed modify aborts callMe with IMException before any reference or row is touched.
		if( !storeState.modify( changingParams ) ) {
			throw( new IMException( "storestate.rec file could not be modified" ) );
		}

		return ret;
	}

	/**
	 * Migrate "old-style" references to "new-style" ones prefixed with the owner device.
	 * @param rc
	 * @param storeState
	 * @throws IOException
	 */
	private static boolean checkAndFixRefcounter( ReferenceCounter rc
			, StoreState storeState ) throws IOException {
		// Returns true when the counter can be used: already marked, empty, or migrated now. It
		// returns false when no owner is recorded or the batch fails.
		boolean fixed = true; // true if OK
		if( REFERENCE_COUNTER_COMMENT.equals( rc.getComment() ) ) {
			// marked fixed by SyncStudy
			return fixed;
		}
		if( !rc.referrers().hasMoreElements() ) {
			// No references, nothing to do
			return fixed;
		}
		// No owner prefix can be chosen without OwnerDevice, so false is returned and callMe
		// raises a RuntimeException.
		String owner = storeState.getAttribute( "OwnerDevice", "NULL" );
		if( "NULL".equals( owner ) ) {
			// Cannot fix it because ownerDevice is not set.
			// StoreState corrupted, log the problem and exit from sync (refcount is not corrupted)
			logger.syslog( 3, "storestate.rec contains no valid ownerDevice" );
			return !fixed;
		}

		int initialSize = 256;
		Vector deleteReferrers = new Vector( initialSize, initialSize );
		Vector insertReferrers = new Vector( initialSize, initialSize );
		// Only FNAME_, FOLDER_ and PBRIUID_ references are rewritten; all others are kept. For
		// example, with owner D1, "FNAME_x" is deleted and "D1_FNAME_x" inserted.
		for( Enumeration enumReferrers = rc.referrers()
				; enumReferrers.hasMoreElements(); ) {
			String ref = (String)enumReferrers.nextElement();

			// FNAME_*, FOLDER_* and PBRIUID_* references are replaced by owner-prefixed ones
			if( ref.startsWith( "FNAME_" )
					|| ref.startsWith( "FOLDER_" )
					|| ref.startsWith( "PBRIUID_" ) ) {
				deleteReferrers.add( ref );
				insertReferrers.add( owner + "_" + ref );
			}
		}
		// The marker comment is passed with the batch so that the first check above stops later
		// calls from scanning again.
		fixed = rc.batch( null, insertReferrers, deleteReferrers, REFERENCE_COUNTER_COMMENT );

		// Reloads so that rc reflects what batch wrote before callMe copies and queries its
		// referrers.
		rc.load(); // synchronize loaded 

		return fixed;
	}

	// syncstudy is called with parameters of the following syntax:
	// study, tablename name, number of rows, atribute for tablename,
	// values of field atributes * table rows
	public static String callMe(RMIContext rmiContext
			, Properties props
			, IMScriptContext ctx) throws IMException
			, IOException
			, SQLException {

		long startTimeMillis = System.currentTimeMillis();

		// The peer device name is the candidate owner or staged device, and the prefix of every
		// reference this call adds or removes.
		String sender = rmiContext.getPeer();

		try {
			// Only db-only devices accept this call. The bare Throwable just jumps to the catch,
			// so a failing configuration lookup is reported the same way as a wrong device type.
			if( !DotcomConfig.selfDevice().isDbOnly() ) {
				// This DEVICE IS NOT CWL server; should not be here
				throw( new Throwable() );
			}
		}
		catch( Throwable t ) {
			throw( new IMException( "ERROR: Unauthorized peer" ) );
		}

		int noOfRows;
		String tableName;

		String styiuid = props.getProperty( "cStudy" );
		// cNumTables must be present and numeric. Each table i is then read from cTableName,
		// cUniqAttr, cUniqValues, cFields, cValues and cTableRows suffixed with i.
		int numberOfTables = Integer.parseInt( props.getProperty( "cNumTables" ) );
		boolean forced = "yes".equals( props.getProperty( "cForced" ) );

		logger.syslog( 6, "SyncStudy.java CALLED for study : " + styiuid + " Sender device : " + sender + " ,numSources: " + props.getProperty( "cNumSources" ) );
		logger.syslog( 6, "SyncStudy.java numTables: " + numberOfTables + ( forced ? " Forced " : "" ) );

		if( styiuid == null ) {
			throw( new IMException( "Styiuid is null." ) );
		} else if( StudyToolbox.isOrder( styiuid ) ) {
			// Orders are answered OK with nothing changed.
			logger.syslog( 6, "SyncStudy.java was called for order (" + styiuid + "); ignoring" );
			return "OK";
		}
		boolean autoretrieve = "true".equals( props.getProperty( "cAutoRetrieve" ) );

		// update mode and originator:
		int storestateMask = DO_NOTHING;
		StoreState storeState = new StoreState( styiuid );
		storeState.load();

		// Read before the storestate changes below; it decides the unstaging near the end.
		boolean staged = "Staged".equals( storeState.getAttribute( "StageState" ) );

		// With zero tables the storestate is not checked and the mask stays DO_NOTHING, so no rows
		// are written; NUMSRC, forced reference removal and the follow-up tasks still run.
		if( numberOfTables != 0 ) {
			boolean justDeleted = true;
			// The peer counts as having deleted the study only when every table has both
			// cUniqValues and cValues missing or empty. A single non-empty value in any table ends
			// the scan.
			for( int i = 0; i < numberOfTables; i++ ) {
				String uniqValuesString = props.getProperty( "cUniqValues" + i );
				if( null != uniqValuesString && !"".equals( uniqValuesString ) ) { // not empty, so the study is not deleted on the peer
					justDeleted = false;
					Helper.DEBUG( "SyncStudy.java valid unique value: " + uniqValuesString + " in table " + i );
					break;
				} else {
					String valuesString = props.getProperty( "cValues" + i );	
					if( null != valuesString && !"".equals( valuesString ) ) {
						justDeleted = false;
						Helper.DEBUG( "SyncStudy.java valid value: " + valuesString + " in table " + i );
						break;
					}
				}
			}
			if( justDeleted ) {
				logger.syslog( 6, "SyncStudy.java DELETED" );
			}
			// Runs before the reference counter is loaded, so a failed storestate update leaves
			// references alone.
			storestateMask = checkAndFixStorestate( sender, storeState, justDeleted );
		}

		// Immediately unmark and refresh referrers
		ReferenceCounter rc = new ReferenceCounter( "STUDYDIR", styiuid );
		// Loading and migrating come before copyReferrers below, so the copy holds owner-prefixed
		// names.
		rc.load();
		if( !checkAndFixRefcounter( rc, storeState ) ) {
			logger.syslog( 3, "Could not convert the STUDYDIR reference counter of study " + styiuid );
			throw( new RuntimeException( "Could not convert the STUDYDIR reference counter of study " + styiuid ) );
		}

		int initialSize = 256;
		Vector insertReferrers = new Vector( initialSize, initialSize );
		// Starts as every existing reference. Each reference the sender resends is taken out, so
		// what is left are references nobody resent, which are pruned later only under cForced.
		Map deleteReferrers = rc.copyReferrers();
		// Runs whether or not DO_SYNCDB is set, so a sender that only becomes staged still gets
		// its references. Example: sender D1, uniqAttr FNAME and values "a\nb" give "D1_FNAME_a"
		// and "D1_FNAME_b".
		for( int i = 0; i < numberOfTables; i++ ) {
			tableName = props.getProperty( "cTableName" + i );
			// The same Dcobject skip appears in the row-writing loop, keeping references and
			// written rows in step.
			if( DotcomConfig.selfDevice().isNoObjectTable() 
					&& "Dcobject".equals( tableName ) 
					) {
				// skip obviously unused table...
			} 				
			else {
				String uniqAttr = props.getProperty( "cUniqAttr" + i );
				String uniqValues[] = props.getProperty( "cUniqValues" + i ).split( "\n" );

				noOfRows = Integer.parseInt( props.getProperty( "cTableRows" + i ) );

				// A table with zero rows adds no references and unmarks nothing, so under cForced
				// its existing sender references are removed later.
				if( noOfRows > 0 ) {
					for( int j = 0; j < uniqValues.length; j++ ) {
						if( !rc.containsReferrer( sender + "_" + uniqAttr + "_" + uniqValues[ j ] ) ) {
							insertReferrers.add( sender + "_" + uniqAttr + "_" + uniqValues[ j ] );
							logger.syslog( 6, "SyncStudy.java add reference " + sender + "_" + uniqAttr + "_" + uniqValues[ j ] + " to study " + styiuid );
						}
						// unmark it even if already existing reference
						deleteReferrers.remove( sender + "_" + uniqAttr + "_" + uniqValues[ j ] );
					}
				}
			}
		}
		if( !insertReferrers.isEmpty() ) {
			logger.syslog( 6, "adding references to study " + styiuid );
			// Only additions happen here; removals wait until after the rows are written.
			if( !rc.batch( null, insertReferrers, null, REFERENCE_COUNTER_COMMENT ) ) {
				logger.syslog( 3, "Could not add references to study " + styiuid );
				throw( new RuntimeException( "Could not add new references" ) );
			}
		}
		
		// update data
		// Senders reporting version v8 send combined datetime fields,
		// which are split into separate date and time columns here.
		boolean mixedconvert = false;
		// Any other or missing version leaves every field unconverted.
		String serverVersion = props.getProperty("cServerVersion");
		if ("v8".equals(serverVersion)) {
			mixedconvert = true;
			Helper.DEBUG("mixedconvert is true");
		}
		
		if( (storestateMask & DO_SYNCDB) != 0 ) {
			String fields;

			String values[];
			String uniqValues[];
			// action, pname, mainStatus and oldStatus live across all tables and rows. Once a
			// RETRIEVED of yes is seen, later entries log "retrieve", and object entries carry the
			// pname and status of a Dcstudy table handled earlier in the same call, or null.
			String action = "acquire";
			String pname = null;
			String mainStatus = null;
			// Falls back to "no" when the storestate has no Derived attribute.
			String derived = storeState.getAttribute( "Derived", "no" );
			String oldStatus = null;		
			for( int i = 0; i < numberOfTables; i++ ) {
				tableName = props.getProperty( "cTableName" + i );
				if( DotcomConfig.selfDevice().isNoObjectTable() 
						&& "Dcobject".equals( tableName ) 
						) {
					// skip obviously unused table...
				} 				
				else {
					String uniqAttr = props.getProperty( "cUniqAttr" + i );
					// Only pairs listed in StudySynchronizer.TableNameWithUniqAttr pass; tableName
					// and uniqAttr are then placed directly in the SQL text below.
					if( !Arrays.asList( StudySynchronizer.TableNameWithUniqAttr ).contains( tableName + ":" + uniqAttr ) ) {
						throw( new IMException( "Unknown table or unique attribute: " + tableName + ", " + uniqAttr ) );
					}
					// Rows are counted by the number of unique values, while cTableRows only
					// decides whether any are written; cValues must hold one line per unique
					// value.
					uniqValues = props.getProperty( "cUniqValues" + i ).split( "\n" );
					fields = props.getProperty( "cFields" + i );
					values = props.getProperty( "cValues" + i ).split( "\n" );
					noOfRows = Integer.parseInt( props.getProperty( "cTableRows" + i ) );

					String[] fieldsArr = fields.split( "," );
					String newfields = "";
					boolean changedTableProps = false; 
					
					// Get the column names of the table
					HashSet columnNamesOfTheTable = new HashSet();
					// Column names come from JDBC metadata. A sent field that is neither a column
					// nor a datetime to split is dropped from the field list and from every row.
					ResultSet rs = IMEnv.getDB().getMetaData().getColumns( null, null, tableName, "%" );
					while(rs.next()) {
						columnNamesOfTheTable.add(rs.getString("COLUMN_NAME"));
					}
					rs.close();
					
					// Create the converters array
					SyncConvert[] converters = new SyncConvert[fieldsArr.length];
					
					// converters[k] lines up with sent field k, and null means the value is copied
					// unchanged. Example: v8 fields "STYIUID,STYDATETIME" become
					// "STYIUID,STYDATE,STYTIME" when STYIUID is a column.
					for (int fieldNum = 0; fieldNum < fieldsArr.length; fieldNum++) {
						// Convert the property values for this field
						String fieldName = fieldsArr[fieldNum].trim();
						String fieldNameConverted = null;
						if (mixedconvert && null != (fieldNameConverted = SyncStudy.m_datetimeConvertFields.getProperty(fieldName))) {
							changedTableProps = true;
							newfields += "," + fieldNameConverted;
							converters[fieldNum] = new SyncConvertDatetime();
						} else if (!columnNamesOfTheTable.contains(fieldName)) {
							// The column is really missing, better not to insert any data to this column
							changedTableProps = true;
							converters[fieldNum] = new SyncConvertNotExists();
							Helper.ERRORLOG("The field '" + fieldName + "' cannot be found in table '" + tableName + "'");
						} else {
							// Not changing the value, no converting
							converters[fieldNum] = null;
							newfields += "," + fieldName;
						}
					}
					
					// Does the table properties changed?
					if (changedTableProps) {
						if (newfields.length() > 0) 
							newfields = newfields.substring(1);
						fields = newfields;
						
						if (noOfRows > 0) {
							// Make up brand new values for all the rows and save it
							for (int j = 0; j < uniqValues.length; j++) {									
								// Each row must split into one value per sent field, matching the
								// converters array.
								String[] valueArr = Helper.splitNotQuoted(
										values[j]
										, ","
										, '\''
										);
								String newValuesForRow = "";
								for (int k = 0; k < valueArr.length; k++) {
									// Unconverted values get their comma here, but a converter's
									// output is appended as is. It must therefore carry its own
									// leading comma, or be empty to drop the value, to match
									// newfields; the first comma is stripped after the loop.
									if (converters[k] == null)
										newValuesForRow += "," + valueArr[k];
									else
										newValuesForRow += converters[k].convertValue(valueArr[k]);
								}
								if (newValuesForRow.length() > 0)
									newValuesForRow = newValuesForRow.substring(1);
								values[j] =  newValuesForRow;
							}
						}					
					}

					// When no field changed, the fields and rows are used exactly as sent. There
					// is one placeholder per final field, counting split datetime columns.
					StringBuffer querybuf = new StringBuffer( "replace " + tableName + "(" + fields + ") values " + " (" );
					for( int k = 0; k < fields.split( "," ).length; k++ ) {
						querybuf.append( k == 0 ? "?" : ",?" );
					}
					querybuf.append( ")" );
					StringBuffer buf = new StringBuffer();


					if( noOfRows > 0 ) {
						// j advances only inside the inner loop, and each pass prepares a new
						// statement holding up to 20 rows, so 45 rows run as batches of 20, 20 and
						// 5.
						for( int j = 0; j < uniqValues.length; ) {
							PreparedStatement statement = IMEnv.getDB().prepareStatement( querybuf.toString() );
							for( int n = 0; n < 20 && j < uniqValues.length; n++, j++ ) {
								setRowParameters( statement, values[ j ] );
								statement.addBatch();
								Helper.DEBUG( "syncupdatequery: " + querybuf + " " + values[ j ] ); 
								// Under cForced this adds one placeholder per written row for the
								// NOT IN list built below.
								if( forced ) {
									buf.append( ",?" );
								}

								// Each Dcobject row yields one image log entry built from
								// RETRIEVED, FNAME, OMODALITY and SIZE; SIZE keeps any quotes it
								// was sent with.
								if( "Dcobject".equals( tableName ) ) {
									String currentValues = values[ j ];
									String[] fieldsArray = fields.split( "," );
									String[] valuesArray = Helper.splitNotQuoted( currentValues
											, ","
											, '\''
											);

									String fName = null;
									String objModality = null;
									String host = null;
									String size = null;
									for( int k = 0; k < fieldsArray.length && k < valuesArray.length; k++ ) {
										String fieldName = fieldsArray[ k ].trim();
										String fieldValue = valuesArray[ k ].trim();
										if( "RETRIEVED".equals( fieldName ) ) {
											if( "yes".equals( stripQuotes( fieldValue ) ) ) {
												action = "retrieve";
											}
										} else if( "FNAME".equals( fieldName ) ) {
											fName = stripQuotes( fieldValue );
										} else if( "OMODALITY".equals( fieldName ) ) {
											objModality = stripQuotes( fieldValue );
										} else if( "SIZE".equals( fieldName ) ) {
											size = fieldValue;
										}
									}
									OperLogEntry operLogEntry = new OperLogEntry( OperLogEntry.LEVEL.OBJECT, action );
									operLogEntry.setField( OperLogEntry.FIELD.USER, "system" ); // In SyncStudy we don't know if user acquired or retrieved the image; so apply "system"
									operLogEntry.setField( OperLogEntry.FIELD.FNAME, fName );
									operLogEntry.setField( OperLogEntry.FIELD.STUDY, styiuid );
									operLogEntry.setField( OperLogEntry.FIELD.PNAME, pname );
									operLogEntry.setField( OperLogEntry.FIELD.MODALITY, objModality );
									operLogEntry.setField( OperLogEntry.FIELD.HOST, host );
									operLogEntry.setField( OperLogEntry.FIELD.SIZE, size );
									operLogEntry.setField( OperLogEntry.FIELD.MESSAGE, "image" );
									operLogEntry.setField( OperLogEntry.FIELD.MAINST, mainStatus );
									operLogEntry.setField( OperLogEntry.FIELD.DERIVED, derived );

									operLogEntry.log( SyncStudy.operLogger, 6 );
								} else if( "Dcstudy".equals( tableName ) ) {
									// MAINST is read before executeBatch, once per batched row, so
									// oldStatus holds the status stored before this batch replaces
									// the row.
									String statusQuery = new StringBuilder() 
									.append("select MAINST from Dcstudy where STYIUID=?")
									.toString();
									Helper.DEBUG("statusQuery:"+statusQuery);

									try( PreparedStatement psStatus = IMEnv.getDB().prepareStatement( statusQuery ) ) {
										psStatus.setString( 1, styiuid );
										ResultSet rsStatus = psStatus.executeQuery();
										while(rsStatus.next())
											oldStatus = rsStatus.getString( 1 );
									}


								}
							}
							
							logger.syslog( 7, "SyncStudy.java execute replace queries in batch for study " + styiuid + " [" + j + "]" );
							// Each count is read as one row. For Dcstudy, a count of 1 is taken as
							// a newly inserted study; any other count logs only when MAINST
							// differs from oldStatus.
							int[] affectedRows = statement.executeBatch();
							statement.close();
							if( "Dcstudy".equals( tableName ) ) {
								for( int n = 0; n < affectedRows.length; n++ ) {
									// j has already moved past the batch, so row n sits at j -
									// length + n. For the third batch of 45 rows, j=45, there are
									// 5 counts, and n=0 reads values[40].
									String currentValues = values[ j - affectedRows.length + n ];
									String[] fieldsArray = fields.split( "," );
									String[] valuesArray = Helper.splitNotQuoted(currentValues
											, ","
											, '\''
											);

									String modality = null;
									String host = null;
									String pid = null;
									String accNo = null;
									String studyDate = null;
									String institution = null;
									String studyDescr = null;
									for( int k = 0; k < fieldsArray.length && k < valuesArray.length; k++ ) {
										String fieldName = fieldsArray[ k ].trim();
										String fieldValue = valuesArray[ k ].trim();
										if( "RETRIEVED".equals( fieldName ) ) {
											if( "yes".equals( stripQuotes( fieldValue ) ) ) {
												action = "retrieve";
											}
										} else if( "PNAME".equals( fieldName ) ) {
											pname = stripQuotes( fieldValue );
										} else if( "MODALITY".equals( fieldName ) ) {
											modality = stripQuotes( fieldValue );
										} else if( "PID".equals( fieldName ) ) {
											pid = stripQuotes( fieldValue );
										} else if( "ACCNO".equals( fieldName ) ) {
											accNo = stripQuotes( fieldValue );
										} else if( "THEDATE".equals( fieldName ) ) {
											studyDate = stripQuotes( fieldValue );
										} else if( "INSTNAME".equals( fieldName ) ) {
											institution = stripQuotes( fieldValue );
										} else if( "STYDESCR".equals( fieldName ) ) {
											studyDescr = stripQuotes( fieldValue );
										} else if( "MAINST".equals( fieldName ) ) {
											mainStatus = stripQuotes( fieldValue );
										} else if( "FOLDER".equals( fieldName ) ) {
											// A non-empty FOLDER value has its folder created,
											// with the visible flag set to true.
											String folderName = stripQuotes( fieldValue );
											if( folderName != null && folderName.length() > 0 ) {
												// create folder if does not exist
												FolderToolbox.createFolder( IMSession.getSession()
												, folderName
												, true                         // setvisible
												);
											}
										}
									}
									if( affectedRows[ n ] == 1 ) {
										OperLogEntry operLogEntry = new OperLogEntry( OperLogEntry.LEVEL.STUDY, action );
										// The user comes from the study's user file, falling back
										// to "system".
										String user = RegisterDicomFile.checkAndReadUserFile( styiuid
												, "system" // default user
												);
										operLogEntry.setField( OperLogEntry.FIELD.USER, user );
										operLogEntry.setField( OperLogEntry.FIELD.STUDY, styiuid );
										operLogEntry.setField( OperLogEntry.FIELD.PNAME, pname );
										operLogEntry.setField( OperLogEntry.FIELD.MODALITY, modality );
										operLogEntry.setField( OperLogEntry.FIELD.HOST, host );
										operLogEntry.setField( OperLogEntry.FIELD.MESSAGE, "study_inserted" );
										operLogEntry.setField( OperLogEntry.FIELD.PID, pid );
										operLogEntry.setField( OperLogEntry.FIELD.ACCNO, accNo );
										operLogEntry.setField( OperLogEntry.FIELD.STUDYDATE, studyDate );
										operLogEntry.setField( OperLogEntry.FIELD.INSTITUTION, institution );
										operLogEntry.setField( OperLogEntry.FIELD.STUDYDESCR, studyDescr );
										operLogEntry.setField( OperLogEntry.FIELD.STATUS, mainStatus );
										operLogEntry.setField( OperLogEntry.FIELD.DERIVED, derived );
										operLogEntry.log( SyncStudy.operLogger, 6 );
									} else if( mainStatus != null && oldStatus != null && !oldStatus.equals(mainStatus) ) {
										OperLogEntry operLogEntry = new OperLogEntry( OperLogEntry.LEVEL.STUDY, "status" );
										operLogEntry.setField( OperLogEntry.FIELD.USER, "system" );
										operLogEntry.setField( OperLogEntry.FIELD.STUDY, styiuid );
										operLogEntry.setField( OperLogEntry.FIELD.PNAME, pname );
										operLogEntry.setField( OperLogEntry.FIELD.MODALITY, modality );
										operLogEntry.setField( OperLogEntry.FIELD.HOST, host );
										operLogEntry.setField( OperLogEntry.FIELD.MESSAGE, "Synchronized from HUB" );
										operLogEntry.setField( OperLogEntry.FIELD.PID, pid );
										operLogEntry.setField( OperLogEntry.FIELD.ACCNO, accNo );
										operLogEntry.setField( OperLogEntry.FIELD.STUDYDATE, studyDate );
										operLogEntry.setField( OperLogEntry.FIELD.INSTITUTION, institution );
										operLogEntry.setField( OperLogEntry.FIELD.STUDYDESCR, studyDescr );
										operLogEntry.setField( OperLogEntry.FIELD.STATUS, mainStatus );
										operLogEntry.setField( OperLogEntry.FIELD.DERIVED, derived );
										operLogEntry.log( SyncStudy.operLogger, 6 );
									}
								}
							}
						}
					}

					// Under cForced, rows of this study that the sender did not resend are
					// deleted. If no row was written, buf is empty, the NOT IN clause is left out,
					// and every row of the study in this table is deleted.
					if( forced ) {
						// The REPORTTBL table links rows to a study through SRCSTUDY; every other
						// table uses STYIUID.
						String uidsQuery = "select " + uniqAttr + " from " + tableName + " where " + ( IMEnvBase.getEnv("REPORTTBL").equals(tableName) ? "SRCSTUDY" : "STYIUID" ) + "=?" + (( buf.length() > 0 ) ? ( " and " + uniqAttr + " not in (" + buf.substring( 1 ) + ")" ) : "" );
						PreparedStatement psUids = IMEnv.getDB().prepareStatement( uidsQuery );
						psUids.setString( 1, styiuid );
						// Binds each sent unique value from parameter 2 onwards, matching the ",?"
						// placeholders in buf.
						for( int j = 0; buf.length() > 0 && j < uniqValues.length; j++ ) {
							psUids.setString( j + 2, uniqValues[ j ] );
						}
						ResultSet rsUids = psUids.executeQuery();
						Vector uidsToDelete = new Vector();
						while( rsUids.next() ) {
							uidsToDelete.add( rsUids.getString( 1 ) );
						}
						psUids.close();
						if( uidsToDelete.size() > 0 ) {
							String deleteQuery = "delete from " + tableName + " where " + ( IMEnvBase.getEnv("REPORTTBL").equals(tableName) ? "SRCSTUDY" : "STYIUID" ) + "=?" + " and " + uniqAttr + "=?";
							// Deletes in batches of up to 20, preparing a new statement for each
							// batch.
							for( Iterator it = uidsToDelete.iterator(); it.hasNext(); ) {
								PreparedStatement statement = IMEnv.getDB().prepareStatement( deleteQuery );
								for( int h = 0; h < 20 && it.hasNext(); h++ ) {
									String uid = (String)it.next();
									statement.setString( 1, styiuid );
									statement.setString( 2, uid );
									statement.addBatch();
								}

								logger.syslog( 7, "syncstudy execute delete queries in batch for study " + styiuid + " [" + uidsToDelete.size() + "]" );
								statement.executeBatch();
								statement.close();
							}
						}
					}
				}
			}
		}
		
		// Immediately update info about #sources for study
		{
			// Counts storestate devices other than this device's own parent and raises the count
			// to cNumSources if that is larger. Example: devices P, D1 and D2 with parent P give
			// 2, and cNumSources "3" gives 3; a non-numeric cNumSources is ignored.
			int numberOfLinks = 0;
			String[] parents = storeState.getDotcomDevices();
			String nativeParent = DotcomConfig.selfParent();
			for (int i = 0; i < parents.length; ++i) {
				if (!parents[i].equals(nativeParent)) {
					++numberOfLinks;
				}
			}
			// use the larger value
			String sNumSources = props.getProperty("cNumSources");
			if (sNumSources != null) {
				try {
					int iNumSources = Integer.parseInt(sNumSources);
					if (iNumSources > numberOfLinks) {
						numberOfLinks = iNumSources;
					}
				} catch (NumberFormatException nfe) {
					// ignore
				}
			}

			StringBuilder qbuf = new StringBuilder(256)
			.append("update ")
			.append(IMEnvBase.getEnv("STUDYTBL"))
			.append(" set NUMSRC=")
			.append(numberOfLinks);
			
			// Also update OWNERHUB, it can be empty or non-child...
			String ownerDevice = storeState.getAttribute("OwnerDevice", "");
			DotcomDevice dev = DotcomConfig.getConfig().getDevice(ownerDevice);
			// OWNERHUB is set only when the configuration knows the owner device and it is not
			// db-only; otherwise the column is left as it is.
			boolean ownerHub = null != dev && !dev.isDbOnly();
			if (ownerHub) {
				qbuf.append(",OWNERHUB=?");
			}
			
			qbuf.append(" where STYIUID=?");

			try (PreparedStatement ps = IMEnv.getDB().prepareStatement(qbuf.toString())) {
				if (ownerHub) {
					ps.setString(1, ownerDevice);
				}
				// The study placeholder moves to position 2 when OWNERHUB was added.
				ps.setString(ownerHub ? 2 : 1, styiuid);
				ps.executeUpdate();
			}
		}

		// Under cForced, references nobody resent are removed, but only those prefixed by this
		// sender. Removing through the keySet iterator also shrinks deleteReferrers.
		if( !deleteReferrers.isEmpty() && forced ) {
			Set referrersToRemove = deleteReferrers.keySet();
			for( Iterator it = referrersToRemove.iterator(); it.hasNext(); ) {
				String ref = (String)it.next();
				if( ref.startsWith( sender + "_" ) ) {
					logger.syslog( 7, "reference to be removed: " + ref + " from study " + styiuid );
				} else {
					it.remove();
				}
			}						
			if( !referrersToRemove.isEmpty() ) {
				if( !rc.batch( null, null, referrersToRemove, REFERENCE_COUNTER_COMMENT ) ) {
					logger.syslog( 3, "Could not remove references from study " + styiuid );
					throw( new RuntimeException( "Could not remove references from STUDYDIR reference counter" ) );
				}
			}			
		}

		// Set only when the owner reported the study deleted and a staged device took over.
		if( ( storestateMask & DO_CHANGE_OWNER ) == DO_CHANGE_OWNER ) {
			ctx.createChildTask( "SYNCHRONIZE_FROM_CHILD"
			                   , "dotcom.SyncFromChildTask -s \"" + styiuid + "\""
			                   , "class"
			                   );
		}

		// Also start autoretrieve task
		if( autoretrieve
				&& "yes".equals( IMEnv.getConfigProperty( IMEnvBase.getEnv("CONF") + "/self.rec", "AutoRetrieve", "yes" ) ) ) {
			// Runs only when the request sets cAutoRetrieve to "true" and self.rec's AutoRetrieve
			// is "yes", which is its default.
			logger.syslog( 7, "Start autoretrieve task for study " + styiuid );
			PriorToolbox.startAutoretrieving( ctx, styiuid, storeState );
		}

		// A study that was staged when this call began is made permanent: its archive_..._get
		// references are dropped, the mode is set to 1 and StageState is cleared.
		if( staged ) {
			// Permanently unstage study
			
			// Remove archive retrieval references
			for( Enumeration refs = rc.referrers(); refs.hasMoreElements(); ) {
				String ref = (String) refs.nextElement();
				if( ref.startsWith( "archive_" ) && ref.endsWith( "_get" ) ) {
					rc.removeReferrer( ref );
				}
			}
			
			storeState.setMode( 1 );
			
			Vector args = new Vector();
			// clear the stage state mark
			args.add( "--stagestate" );
			args.add( "" );
			storeState.modify( args );
		}			
		
		// The study is passed further up only when the parent is db-only too. A failure here
		// returns "ERROR" although every local change above remains.
		try {
			String cwlParent = DotcomConfig.selfParent();
			
			if( DotcomConfig.isParentDbOnly()
					&& cwlParent != null
					) {					
				logger.syslog( 7, "SyncStudy:: start synchronizing " + styiuid + " to " + cwlParent );
				
				StudySynchronizer.startTask( ctx, styiuid, forced, true );
			}
		}
		catch( Throwable t ) { 
			logger.syslog( 3, "SyncStudy EXCEPTION in synch to CWL parent: " + Helper.throwable2String( t ) );
			return "ERROR"; 
		}
		
		logger.syslog( 6, "SyncStudy OK for study : " + styiuid + " [" + sender  + "] (" + ( System.currentTimeMillis() - startTimeMillis ) + " msec"  );
		return "OK";
	}
	
	/**
	 * Only a PARENT caller, a db-only parent and a non-null study UID get through; every rejected
	 * request is logged and answered with TRUE, not an exception. A device that is not db-only
	 * starts StudySynchronizer itself.
	 */
	public static Boolean reSyncToParent(RMIContext rmiContext
			, IMScriptContext ctx
			, String studyUID
			)
					throws SQLException
					, IMException
					, RedirectCallException {	

		String sender = rmiContext.getCallerDevice();

		// Check the sender type
		DicomToolbox.DeviceType senderDeviceType = DicomToolbox.getType( sender );

		// Requests not sent by a parent are ignored
		if( DicomToolbox.DeviceType.PARENT != senderDeviceType) {
			Helper.ERRORLOG("reSyncToParent", "Ignoring unexpected 're-sync to parent' request received from " + sender + " for " + studyUID );
			return Boolean.TRUE;
		}

		// If the parent is not a cwl server, ignore the request
		if( ! DotcomConfig.isParentDbOnly() ) {
			Helper.ERRORLOG("reSyncToParent", "Ignoring unexpected 're-sync to parent' request received from non-cwl parent " + sender + " for " + studyUID );
			return Boolean.TRUE;
		}

		if( null == studyUID ) {
			Helper.ERRORLOG("reSyncToParent", "Ignoring missing study UID in 're-sync to parent' request received from " + sender );
			return Boolean.TRUE;
		}

		// A db only server redirects the request to the child owning the study
		if( DotcomConfig.selfDevice().isDbOnly() ) {
			// A db-only device does not sync the study itself; it throws RedirectCallException
			// naming the owner, which must be one of its children.
			StoreState ss = new StoreState( studyUID );
			ss.load();
			
			// Get OwnerDevice attribute
			String ownerDeviceName = ss.getOwnerDevice();
			
			if( null == ownerDeviceName ) {
				Helper.ERRORLOG("reSyncToParent", "OwnerDevice is not set for " + studyUID );
				return Boolean.TRUE;
			}
			
			if( !DotcomConfig.selfDevice().isChild( ownerDeviceName ) ) {
				// the owner must be a child of this device
				Helper.ERRORLOG("reSyncToParent", "OwnerDevice of " + studyUID + " (" + ownerDeviceName + ") is not a child" );
				return Boolean.TRUE;
			}
			
			// Redirect the request to the owner device
			throw new RedirectCallException( ownerDeviceName );
		}
		
		// Launches synchronizing to cwl parent
		StudySynchronizer.startTask( ctx, studyUID, true );
		
		return Boolean.TRUE;
	}
	
	/**
	 * The IMException thrown for a non-db-only parent is caught by the surrounding catch, so
	 * callers see "ERROR: Unauthorized peer" for that case as for any failure of the check.
	 */
	@Deprecated
	public static String sync2parent(RMIContext rmiContext
			, IMScriptContext ctx
			, String studyUID) throws IMException {

		try {
			if( !DotcomConfig.isParentDbOnly() ) {
				// Parent device is not CWL, should not be here
				Helper.ERRORLOG( "Parent is not s CWL server" );
				throw( new IMException( "Parent is not s CWL server" ) );
			}
		}
		catch( Throwable t ) { 
			throw( new IMException( "ERROR: Unauthorized peer" ) );
		}
		
		try {
			if( studyUID == null ) {
				throw( new IMException( "Null parameter: study" ) );
			}

			StudySynchronizer.startTask( ctx, studyUID, true );
			
			return "OK";
		}
		catch( Throwable t ) {
			// IMExceptions pass through unchanged; any other failure is wrapped with its text.
			if( t instanceof IMException ) {
				throw( (IMException)t );
			}
			throw( new IMException( "An error occured (" + Helper.throwable2String( t ) + ")" ) );
		}
	}
}
