package mellevex.imtables;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.call.CollectRemoteLimitedResult;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Limited;
import mellevex.tables.Result;
import mellevex.tables.TableDescriptor;
import mellevex.tables.TableParams;
import mellevex.taskd.IMNetScript;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.util.Properties;

/**
 * Rows fetched from one peer server by a single remote call. Element 0 of the reply holds
 * ISCOMPLETE, and the data rows follow.
 */
public class RemoteLimitedResult extends Result implements Limited {
	
	/**
	 * If true than the result is not cut by limit
	 * ( it might be complete even in that case ).
	 */
	boolean m_isComplete;
	/**
	 * Current row number.
	 */
	int m_currentRow;
	
	/**
	 * full name of remote service
	 */
	String m_peer;
	
	/**
	 * Contains the result of remote call
	 */
	Properties [] m_result;

	/**
	 * imposed limit of the RemoteLimitedResult itself
	 */
	int m_limit;
	
	/**
	 * Is number of actually collected result rows.
	 * Might be less than m_limit.
	 */
	int m_numOfResults = 0;
	
	/**
	 * Collects the archives result requested by a remote client.
	 * 
	 * @param clientContext
	 * @param rmiParams
	 * @return the collected rows, or null if no valid afmMode was given
	 * @throws IMException
	 */
	public static Properties[] getResult( RMIContext clientContext, IMProperties rmiParams ) 
	throws IMException {

		// Server side of the remote call. The caller is passed in as the peer, so this server does
		// not query the caller back. A missing or unknown afmMode returns null.
		String peerDevice = clientContext.getPeer();
		IMEnv.debugLog( "RemoteLimitedResult.getResult(...) client is "
				+ peerDevice );
		
		Properties [] result = null;
		String afmModeStr = rmiParams.getProperty( "afmMode" );
		
		TableDescriptor td = new TableDescriptor( null );
		TableParams tp = new TableParams( rmiParams );

		if( afmModeStr != null ) {
			try {
				ArchivesFieldManager.MODE afmMode =	ArchivesFieldManager.MODE.valueOf( afmModeStr );
				ArchivesFieldManager afm = new ArchivesFieldManager(afmMode, ArchivesFieldManager.ISSUER.REMOTE);
				td.setTableParams( tp );
				td.setFieldManager( afm );
				ArchivesResult aResult = new ArchivesResult( td, peerDevice );
				result = aResult.getPropsArray();
			} catch( IllegalArgumentException e ) {
				Helper.ERRORLOG( "queryDotcom", "Invalid Archive Field Manager mode: "+afmModeStr );
			}
		}
		
		return result;
	}

	/**
	 * @param td
	 * @param peer
	 * @param overRetrieve
	 */
	public RemoteLimitedResult(TableDescriptor td,
			String peer, int overRetrieve) {
		super( td );
		// Row 0 is the ISCOMPLETE header; the first nextRow moves to row 1, the first data row.
		m_currentRow = 0;
		m_result = null;
		m_peer = peer;
		m_limit = overRetrieve;
		m_isComplete = false;
	}

	/**
	 * @param fieldManager
	 * @param tableParams
	 * @param requiredFields
	 * @param peer
	 * @param overRetrieve
	 */
	public RemoteLimitedResult(FieldManager fieldManager,
			TableParams tableParams, String[] requiredFields, String peer,
			int overRetrieve) {
		super( fieldManager, tableParams, requiredFields );
		m_currentRow = 0;
		m_result = null;
		m_peer = peer;
		m_limit = overRetrieve;
		m_isComplete = false;
	}

	public boolean isComplete() {
		return m_isComplete;
	}
	
	public int getLimit() {
		return m_limit;
	}
	
	/*
	 * @see Result#countAll()
	 */
	public int countAll() {
		return m_numOfResults;
	}
	
	/**
	 * Joins the fields with newlines and URL-encodes them: {"A","B"} gives "cFields=" +
	 * encode("A\nB"). No fields gives "".
	 */
	private String getPassFields() {
		String [] fields = getFields( m_tableParams.getFields() );
		String fieldsToSend = "";
		try {
		    for( int i=0; i<fields.length; i++ )
		    	fieldsToSend += "\n" + fields[i];
		} catch( Throwable t ) {}
		if( ! "".equals( fieldsToSend ))
			fieldsToSend = "cFields=" + Helper.URLEncode( fieldsToSend.substring( 1 ));
		return fieldsToSend;
	}
	/* 
	 * The first row holds ISCOMPLETE, the others are the result rows.
	 * 
	 * @param result
	 */
	void parseRemoteResult( Properties [] result ) {
		m_result = result;
		m_hasResult = true;
		// A reply of 4 elements means 3 data rows. An empty reply means 0 rows and incomplete.
		m_numOfResults = m_result.length > 0 ? m_result.length-1 : 0;
		m_isComplete = m_result.length > 0 ? 
			"true".equals( m_result[0].getProperty( "ISCOMPLETE", "false" )) : false;
	}
	
	/*
	 * @see Result#generateResult()
	 */
	public boolean generateResult() {
		
		TableParams tp = m_tableParams;
		tp.reCreatePassParams( m_requiredFields );
		Properties rmiParams = tp.getPassRmiParams( m_requiredFields );
		rmiParams.setProperty( "limit", ""+m_limit );
		
		if( m_fieldManager instanceof ArchivesFieldManager ) {
			ArchivesFieldManager afm = (ArchivesFieldManager) m_fieldManager;
			// The mode is sent by name because getResult rebuilds it with MODE.valueOf.
			rmiParams.setProperty( "afmMode", afm.getMode().name() );
		} else
			rmiParams.setProperty( "table", m_fieldManager.getTableName() );
		
		// peer is down: do not request
		if( IMNetScript.isPeerDown( m_peer ))
			return false;
		
		// A null reply fails inside parseRemoteResult and ends in the catch below.
		try {
			Properties[] result = RMISubstitute.invokeThere(
					RMISubstitute.getContext(), m_peer, new CollectRemoteLimitedResult( rmiParams ));

			parseRemoteResult(result);
			return true;
			
		} catch( Throwable t ) {
			Helper.defaultCatch( t );
			// Cleared so that nextRow and the value getters report no data after a failure.
			m_result = null;
			return false;
		}
	}
	
	/*
	 * @see Result#nextRow()
	 */
	protected boolean nextRow() {
		
		if( m_result == null )
			return false;
		
		// this protection of null pointer exception is not really useless
		// hopefully nextRow() will hold it's collect environment in 
		// spite of some kind of errors
		boolean status = false;
		try { 
			// Pre-increment skips the header row. Moving past the end throws, and that is caught
			// and reported as no more rows.
			status = (m_result[++m_currentRow] != null); 
		} catch( Throwable t ) {}
		
		return status;
	}

	/*
	 * @see Result#getFieldValue(String, String)
	 */
	protected String getFieldValue(String field, String defaultValue) {
		if( m_result == null )
			return null;
		
		// Before the first nextRow this reads the header row.
		String valuesStr = m_result[m_currentRow].getProperty( field );
		if( valuesStr == null )
			return defaultValue;
		return valuesStr;
	}

	/*
	 * @see Result#getFieldValues(String)
	 */
	protected String[] getFieldValues(String field) {
		if( m_result == null )
			return null;
		
		String valuesStr = m_result[m_currentRow].getProperty( field );
		if( valuesStr == null )
			return null;
		return new String[] { valuesStr };
	}

	public boolean isPostLimit() {
		return false;
	}
}
