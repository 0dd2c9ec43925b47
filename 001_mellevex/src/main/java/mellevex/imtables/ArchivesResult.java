/*
 * Gathers archive query rows from several sources (local archive tables, query/retrieve providers
 * and other servers) and merges them into one result keyed on SYUI. collect() builds the list of
 * sub-results; which sources it picks depends on whether a Dotcom configuration exists.
 * createTextFile, writeFor and getPropsArray each call collect() again, read the merge to its end
 * and close it. The completeness flag comes from the merge and is written to the metadata as
 * IsComplete, so readContent can restore it from a cached file.
 */
package mellevex.imtables;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.util.DeviceConfig;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class ArchivesResult extends TextFileResult implements Limited {

	/**
	 * device that has issued the getPropsArray method
	 */
	String m_peer;

	/* 
	 * if true than the limit is not reached
	 */
	boolean m_isComplete;

	/**
	 * Passed as the unique fields to every LimitedMergeResult built in this class.
	 */
	private static String [] m_uniqueFields = { 
		"SYUI"
	};
	
	/**
	 * Shared by all instances; collect() asks it for the list of source IDs the query may reach.
	 */
	static final IMTypeRSRC m_sources = new IMTypeRSRC();
	
	public ArchivesResult( TableDescriptor table, String peer ) 
	throws IMException {
		super( table );
		
		m_peer = peer;
		// This constructor serves requests from another device, so it keeps m_peer and never sets
		// cleanup on close.
		m_isComplete = false;
		m_cleanupOnClose = false;
		
		// Later code casts m_fieldManager to ArchivesFieldManager, so any other manager is refused
		// here before that cast can fail.
		if( !(m_fieldManager instanceof ArchivesFieldManager) ) 
			throw new IMException( "ArchivesResult requires ArchivesFieldManager to be assigned!!" );
		
		// Runs before objectInit() so the required fields already hold SYUI when the object is set
		// up.
		setSYUIRequired();
		objectInit();
		Helper.DEBUG( "ArchivesResult::ArchivesResult objectInit() returned" );
	}

	/**
	 * Local variant with no requesting peer, so no server is excluded; isFirstHandIssuer is passed
	 * on to the QRResults that collect() creates.
	 */
	public ArchivesResult( ArchivesFieldManager fm, TableParams tp, 
			String[] requiredFields, boolean isFirstHandIssuer ) {
		super( fm, tp, requiredFields );
		m_peer = null;
		m_isComplete = false;
		m_cleanupOnClose = isFirstHandIssuer;
		
		Helper.DEBUG( "ArchivesResult::ArchivesResult(fieldManager, tableParams, requiredFields)" );
		setSYUIRequired();
		objectInit();
	}

	/**
	 * Adds SYUI once: null gives {"SYUI"}, {"PATN"} becomes {"PATN","SYUI"}, and an array that
	 * already holds SYUI is left unchanged.
	 */
	private void setSYUIRequired() {
		if( m_requiredFields == null ) {
			m_requiredFields = new String[] { "SYUI" };
		} else {
			List srf = new Vector( Arrays.asList( m_requiredFields ));
			if( ! srf.contains( "SYUI" )) {
				srf.add( "SYUI" );
				m_requiredFields = (String [])srf.toArray( new String[ srf.size() ]);
			}
		}
	}

	/**
	 * @return true if unlimited collect phases occurred
	 * or there are unlimited collect results 
	 */
	public boolean isComplete() {
		return m_isComplete;
	}
	
	public int getLimit() {
		return -1;
	}

	/**
	 * A cached file is reused only if the base check passes and its filters and sort still match
	 * the current parameters.
	 */
	protected boolean checkTextFile() {
		return super.checkTextFile() 		
			&& isFilteredCorrectly()
			&& isSortedCorrectly();
	}

	protected boolean createTextFile() {

		// Reset first, so a failed collect leaves the flag false.
		m_isComplete = false;
		
		Helper.DEBUG( "ArchivesResult::createTextFile()" );
		
		LimitedMergeResult mergeResult = collect();
		if( mergeResult == null ) {
			Helper.DEBUG( "ArchivesResult::createTextFile() mergeResult is null" );
			return false;
		}
			
		Vector content = new Vector();
		// Each row follows the order of m_fields; fields that a source lacks are stored as
		// whatever getValue returns.
		while( mergeResult.next() ) {
			String [] row = new String[ m_fields.length ];
			for( int i=0; i<m_fields.length; i++ )
				row[i] = mergeResult.getValue( m_fields[i] );
			content.add( row );
		}

		// Read before close(), while the merge still holds its sub-results.
		m_isComplete = mergeResult.isComplete();
		Helper.DEBUG( "MergeResult::DEBUG: \n" + mergeResult.getDebug() );
		mergeResult.close();
		
		m_content = (String[][])content.toArray( new String[0][] );
		
		// setup metaData
		m_metaData.setMetaValue( "IsComplete", ""+m_isComplete );
		// The fields, sort and filters written here are what isFilteredCorrectly and
		// isSortedCorrectly check against later.
		m_metaData.setFields( m_fields );
		if( null != m_tableParams.getSort() )
			m_metaData.setSorts( m_tableParams.getSort() );
		if( null != m_tableParams.getFilters() )
			m_metaData.setFilters( m_tableParams.getFilters() );
		
		writeContent();
		return true;
	}
	
	protected void readContent()
	{
		super.readContent();
		
		if( null == m_metaData ) return;

		// A missing key or any value other than "true" gives false.
		m_isComplete = "true".equals( m_metaData.getMetaValue( "IsComplete" ));
	}
	
	public void writeFor( Writer writer ) throws IOException {
		LimitedMergeResult result = collect();
		if( result == null )
			return;

		String[] fields = getFields(m_tableParams.getFields());
		// next() runs before the header is written, so isComplete() is read after the merge has
		// fetched its first row.
		boolean status = result.next();
		writer.write( "&ISCOMPLETE=" + result.isComplete() + "\n" );
		while( status ) {
			for (int k = 0; k < fields.length; k++) {
				String value = result.getValue(fields[k]);
				if (value == null) {
					Helper
							.DEBUG("SKIPPING null value for field "
									+ fields[k]);
					continue;
				}
				// Output lines look like "&SYUI=1.2.3&PATN=X"; a null value is skipped, so that
				// key is missing from the line.
				writer.write("&" + fields[k] + "="+ Helper.URLEncodeUTF8(value) );
			}
			writer.write("\n");
			status = result.next();
		}
		
		Helper.DEBUG( result.getDebug() );
		result.close();
	}

	/**
	 * The first element holds ISCOMPLETE, the others are the result rows.
	 */
	public Properties[] getPropsArray() {
		// On a failed collect the array is empty and has no ISCOMPLETE element;
		// RemoteLimitedResult.parseRemoteResult reads an empty array as incomplete with zero rows.
		LimitedMergeResult result = collect();
		if( result == null )
			return new Properties[0];
		List collection = new Vector();
		
		String[] fields = getFields(m_tableParams.getFields());
		boolean status = result.next();
		Properties prop = new Properties();
		
		prop.setProperty( "ISCOMPLETE", ""+result.isComplete() );
		collection.add( prop );
		// Each row gets its own Properties, so element 0 holds only ISCOMPLETE.
		prop = new Properties();
		while( status ) {
			for (int k = 0; k < fields.length; k++) {
				String value = result.getValue(fields[k]);
				if (value == null) {
					Helper
							.DEBUG("SKIPPING null value for field "
									+ fields[k]);
					continue;
				}
				prop.setProperty( fields[k], value );
			}
			collection.add( prop );
			prop = new Properties();
			status = result.next();
		}
		
		Helper.DEBUG( result.getDebug() );
		result.close();
		return (Properties[])collection.toArray( new Properties[collection.size()] );		
	}
	
	/**
	 * Used only when there is no Dotcom configuration; SQL errors go up to collect(), which logs
	 * them and returns null.
	 */
	LimitedMergeResult collectWithoutDotcomConfig() 
	throws SQLException {
	    	
		Helper.DEBUG( "ArchivesResult::collectWithoutDotcomConfig()" );
		Vector resultVector = new Vector();

		ArchivesFieldManager.MODE afmMode = ((ArchivesFieldManager)m_fieldManager).getMode();
		
		//
		// 1. self QRResult
		
		if( afmMode == ArchivesFieldManager.MODE.QR_ARCHIVES ) {
		}
		// EP_ARCHIVES skips the provider step. AUTORETRIEVES takes only devices that have both
		// ARtv and QR_P, through the self-join; every other mode takes every QR_P device.
		if( afmMode != ArchivesFieldManager.MODE.EP_ARCHIVES ) {
			String sql;
			if( afmMode == ArchivesFieldManager.MODE.AUTORETRIEVES )
				sql = "select distinct a.DEVICE as DEVICE from " + IMEnvBase.getEnv( "DEVSERVTBL" ) + " as a, " + 
					IMEnvBase.getEnv( "DEVSERVTBL" ) + " as b " +
					"where a.SERVICE='ARtv' " +
					"AND a.DEVICE=b.DEVICE and b.SERVICE='QR_P'";
			else
				sql = "select distinct DEVICE from " + IMEnvBase.getEnv( "DEVSERVTBL" ) + " where SERVICE='QR_P'";
			try( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql ); ResultSet rs = ps.executeQuery() ) {
				while( rs.next() ) {
					String providerID = rs.getString( "DEVICE" );
					DeviceConfig deviceConfig = new DeviceConfig( providerID );
					int overRetrieve = deviceConfig.getQueryRetrieveLimit();
					
					resultVector.add( new QRResult( m_fieldManager, m_tableParams, m_requiredFields, providerID, overRetrieve ));
				}
			}
		}
		
		//
		// 2. All local called Targets 
		
		String skipPeerFilterSQL = "";
		// Leaves out the device that sent the request, so the query is not sent back to it.
		if( m_peer != null ) 
			skipPeerFilterSQL = " and ID != ?";
		String sql = "select ID from Target where (TYPE='C' or TYPE='P')" + skipPeerFilterSQL;
		try( PreparedStatement ps = IMEnv.getDB().prepareStatement( sql )) {
			if( m_peer != null )
				ps.setString( 1, m_peer );
			ResultSet rs = ps.executeQuery();

			while( rs.next() ) {
				DeviceConfig deviceConfig = new DeviceConfig( rs.getString( "ID" ) );
				int overRetrieve = deviceConfig.getQueryRetrieveLimit();
				resultVector.add( new RemoteLimitedResult( m_fieldManager, m_tableParams, m_requiredFields, rs.getString( "ID" ), overRetrieve ));
			}
			rs.close();
		}

		Result[] resultArray = (Result[]) resultVector.toArray( new Result[ 0 ] );
		Helper.DEBUG( "DotcomResult::collectWithoutDotcomConfig()  RemoteLimitedResult creates LimitedMergeResult(" + resultArray.length + ")" );
		LimitedMergeResult mergeResult = new LimitedMergeResult( resultArray, m_fieldManager, m_tableParams, m_uniqueFields, m_requiredFields );
		// Set after the merge is built, in the same way as at the end of collect().
		m_tableParams.setResultID( m_resultID );
		
		Helper.DEBUG( "MergeResult::DEBUG: \n" + mergeResult.getDebug() );
		return mergeResult; 
	}
	
	protected List<String> getHiddenFields() {
		List<String> result = super.getHiddenFields();
		result.add( "RSRC" );
		return result;
	}
	
	/**
	 * Every exception, including the SQLException from the fallback path, is logged and turned
	 * into null; each caller treats null as "no result".
	 */
	LimitedMergeResult collect() {
		Vector resultVector = new Vector();
		DotcomConfig config = DotcomConfig.getConfig();
		Helper.DEBUG( "ArchivesResult::collect()" );
		
		try {
			if( config == null ) {
				Helper.DEBUG( "ArchivesResult::collect()   There is no Dotcom Configuration" );
				return collectWithoutDotcomConfig();
			}

			Helper.DEBUG( "ArchivesResult::collect()   Dotcom Configuration exists" );
			HashSet peers = new HashSet();
			String selfId = config.getSelfId();
			String afmRsrcPattern = null;
			
			// If there are no filters, the NullPointerException is swallowed and the pattern stays
			// null, which means every source is queried.
			try {
				afmRsrcPattern = m_tableParams.getFilters().getProperty( "RSRC" );
			} catch( Throwable t ) {}
			
			Helper.DEBUG( "ArchivesResult::collect()   Source Pattern: " + afmRsrcPattern );
	
			String[] peerServerIds = m_sources.enumValues( (IMFieldManager) m_fieldManager );
	
			// archive status (no, yes, readonly)
			DotcomDevice selfDevice = DotcomConfig.selfDevice();
			IMProperties archiveSettings = selfDevice.getArchiveSettings();
			String PROP_ARCHIVE	= "Archive";
			// A missing settings object or a missing Archive key both count as "no".
			String archiveStatus = ( null == archiveSettings ) ?"no" :archiveSettings.getProperty( PROP_ARCHIVE, "no" );
			
			ArchivesFieldManager fm;
			
			// A source ID takes one of five forms: selfId, "@"+selfId, a bare server name,
			// device@selfId, or device@otherServer.
			for( int i=0; i<peerServerIds.length; i++ ) {
				Helper.DEBUG( "ArchivesResult::collect()   Archive #" + i + " : " + peerServerIds[i] );
				if(( afmRsrcPattern == null ) || ((IMFieldManager)
						m_fieldManager).isMatching( "RSRC", afmRsrcPattern, peerServerIds[i], false )) {
	
					if( peerServerIds[i].equals( selfId )) {
						// enterprise archive 
						Helper.DEBUG( "ArchivesResult::collect()   Local Worklist (enterprise archive)" );
						DeviceConfig deviceConfig = new DeviceConfig( selfId );
						int overRetrieve = deviceConfig.getQueryRetrieveLimit();
						String PROP_NO_DELETE = "NO_DELETE";
						
						// NO_DELETE defaults to "true"; if it is set to anything else, the local
						// enterprise archive is not queried.
						if( !"true".equals( selfDevice.getLimitSettings().getProperty( PROP_NO_DELETE, "true" ))) {
							Helper.DEBUG( "ArchivesResult::collect()   NO_DELETE is not set to server supposed to be an enterprise archive" );
							continue;
						}

						// "readonly" matches both this branch and the old-style one, so both local
						// archives are queried; "no" gives enterprise only and "yes" gives
						// old-style only.
						if( "no".equals( archiveStatus )
								|| "readonly".equals( archiveStatus )) {
							Helper.DEBUG( "ArchivesResult::collect()   Enterprise Archive" );
							fm = new ArchivesFieldManager( ArchivesFieldManager.MODE.ENTERPRISE_ONLY, ArchivesFieldManager.ISSUER.LOCAL );
							resultVector.add( new LimitedSQLResult( fm, m_tableParams, getFields( m_fields ), overRetrieve, selfId ) );
						}
					} else if( peerServerIds[i].equals( "@" + selfId )) {
						// old-style archive
						Helper.DEBUG( "ArchivesResult::collect()   Local EP Archive" );
						DeviceConfig deviceConfig = new DeviceConfig( selfId );
						int overRetrieve = deviceConfig.getQueryRetrieveLimit();
						if( "yes".equals( archiveStatus )
								|| "readonly".equals( archiveStatus )) {
							Helper.DEBUG( "ArchivesResult::collect()   Old Style Archive" );
							fm = new ArchivesFieldManager( ArchivesFieldManager.MODE.OLD_STYLE_ONLY, ArchivesFieldManager.ISSUER.LOCAL );
							resultVector.add( new LimitedSQLResult( fm, m_tableParams, getFields( m_fields ), overRetrieve, "@" + selfId ) );
						}
					} else {
						// For "DEV1@SRV2", atIndex is 4; the branches below either keep "DEV1" as
						// a local provider or resolve "SRV2" to a peer server.
						int atIndex = peerServerIds[i].indexOf( "@" );
						if( atIndex == -1 ) {
							// Only Server Name
							String serverName = config.getServerNameTowards(peerServerIds[i]);
							Helper.DEBUG( "ArchivesResult::collect()   Add peer" + serverName );
							// Skipping m_peer here, and in the DEV@SERVER branch, keeps a remote
							// request from being passed back to the server that made it.
							if((m_peer == null) || (! m_peer.equals( serverName )))
								peers.add( serverName );
						} else if( peerServerIds[i].endsWith( "@" + selfId )) {
							Helper.DEBUG( "ArchivesResult::collect()   connected to the local server" );
							// For "DEV1@SELF" this yields "DEV1", which is queried directly
							// through QRResult.
							String providerId = peerServerIds[i].substring( 0, atIndex );
							DeviceConfig deviceConfig = new DeviceConfig( providerId );
							int overRetrieve = deviceConfig.getQueryRetrieveLimit();
							QRResult result = new QRResult( m_fieldManager, m_tableParams, m_requiredFields, providerId, overRetrieve );
							result.setCleanupOnClose( m_cleanupOnClose );
							resultVector.add( result );
						} else {
							// OldStyle (DeviceID@ServerName) extracted server name
							Helper.DEBUG( "ArchivesResult::collect()   connected to other dotcom server" );
							String serverName = config.getServerNameTowards(peerServerIds[i].substring(atIndex + 1));
							if((m_peer == null) || (! m_peer.equals( serverName )))
								peers.add( serverName );
						}
					}
				} else {
					Helper.DEBUG( "ArchivesResult::collect()   Is not queried" );
				}
			}
	
			// peers is a set, so several devices behind the same server produce one
			// RemoteLimitedResult. These are added after the local results, and
			// LimitedMergeResult.getMinIndex stops once the leftmost incomplete result that comes
			// before every valid one has run out.
			Iterator it = peers.iterator();
			while( it.hasNext() ) {
				String serverName = (String) it.next();
				
				DeviceConfig deviceConfig = new DeviceConfig( serverName );
				int overRetrieve = deviceConfig.getQueryRetrieveLimit();
				resultVector.add( new RemoteLimitedResult( m_fieldManager, m_tableParams, m_requiredFields, serverName, overRetrieve ));
			}
	
		} catch( SQLException e ) {
			Helper.ERRORLOG( "ArchivesResult", Helper.throwable2String( e ));
			return null;
		} catch( IMException e ) {
			Helper.ERRORLOG( "ArchivesResult", Helper.throwable2String( e ));
			return null;
		} catch( Throwable t ) {
			Helper.ERRORLOG( "ArchivesResult", Helper.throwable2String( t ));
			return null;
		}
		
		Result[] resultArray = (Result[]) resultVector.toArray( new Result[ 0 ] );
		Helper.DEBUG( "DotcomResult::collect()  RemoteLimitedResult creates LimitedMergeResult(" + resultArray.length + ")" );
		LimitedMergeResult mergeResult = new LimitedMergeResult( resultArray, m_fieldManager, m_tableParams, m_uniqueFields, m_requiredFields );
		Helper.DEBUG( "MergeResult::DEBUG: \n" + mergeResult.getDebug() );
		m_tableParams.setResultID( m_resultID );
		
		return mergeResult;
	}

	/**
	 * SYUI is the only ID field, matching the field that setSYUIRequired forces into every
	 * request.
	 */
	public String[] getIDFields() {
		return new String[] { "SYUI" };
	}

	public boolean isPostLimit() {
		return false;
	}
	
	

}
