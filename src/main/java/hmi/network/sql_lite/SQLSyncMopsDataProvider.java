/*
 * Runs SQL statements synchronously over a client channel by building NetconfRequest XML
 * documents, sending them and reading the replies. Every request text passes through validate
 * before it is sent, and every reply passes through it before it is used. Queries collect all
 * select statements into one request map, send a single request and fill the map from the reply;
 * each statement's result set is then built from that map. Updates with a filter and all deletes
 * first run such a query to find the matching rows, then send one indexed request per row, while
 * each insert goes out as one request. The public methods are synchronized on the provider, and
 * because Java locks are reentrant, the query an update or delete runs internally holds the same
 * lock and uses the same connection.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@GwtIncompatible
class SQLSyncMopsDataProvider extends SQLMopsDataProvider
{	
	SQLSyncMopsDataProvider(ClientChannel connection,XmlDocHelper xmlDocHelper,Map<String,Object> propInfo)
	{
		super(connection, xmlDocHelper, propInfo);
	}
	
	@Override
	public synchronized List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException
	{
	
		// A TreeMap keeps the request entries in key order; createSingleQueryRequest adds to it
		// for every statement before anything is sent.
		Map<Key, RequestData> requestMap=new TreeMap<>();
		List<NavigableResultSet> l=new ArrayList<>();
		
		for(SelectStmt selectStmt:selectList)
		{
			createSingleQueryRequest(selectStmt, requestMap);
		}
		
	
		// Only a map recognized by isMopsRequest is sent to the remote side; an empty map is
		// answered locally.
		if(isMopsRequest(requestMap))
		{	
			NetconfRequest xmlRequest=transformToMopRequest(requestMap);
			String data=xmlHelper.transformToString(xmlRequest.getDocument());
				
			validate(data);
			String received=convert2String(sendAndReceive(connection, data));
			
			validate(received);
			transferToInternalData(received, requestMap, xmlRequest);
		
			// With write-on-commit logging on, every request entry is copied into commitTableList,
			// so each key must be a NamedKey here or the cast throws.
			if(isLogWriteOnCommitEnabled())
			{
				requestMap.forEach((t,u)->{
					commitTableList.put((NamedKey) t, u);
				});
			}
			for(SelectStmt selectStmt:selectList)
			{
				// The results are built in input order from the shared map, so result i belongs to
				// select statement i.
				l.add(evaluateSingleQueryResponse(0,selectStmt,null,requestMap));
			}
		}		
		else if(requestMap.isEmpty())
		{
			// In this branch the whole statement list yields one locally computed result set, not
			// one per statement.
			l.add(processLocalRequest(requestMap, selectList));
		}

		return l;	
	}
	
	/**
	 * The reply bytes are decoded to text and logged at FINE, and an IOException from decoding
	 * becomes an SQLException so callers handle only SQL errors.
	 */
	private String convert2String(MibMessage rcvMsg) throws SQLException
	{
		try 
		{
			String received=convertXMLByte2String(rcvMsg.getData());
			LOGGER.fine("Received: "+received);
			return received;
		}
		catch (IOException ex) 
		{
			throw new SQLException("Error on unzip the data",ex);
		}
	}
	
	/**
	 * Statements run one at a time in list order, and each adds one count. An unsupported
	 * statement type throws after the earlier statements have already been sent.
	 */
	@Override
	public synchronized List<Integer> executeSync(List<DMLStmt> dmlStatementList) throws SQLException 
	{
		
		List<Integer> l=new ArrayList<>();
		
		for(DMLStmt dmlStmt:dmlStatementList)
		{
			if(dmlStmt instanceof InsertIntoStmt)
			{	
				l.add(executeInsertInto((InsertIntoStmt)dmlStmt));
			}
			else if(dmlStmt instanceof DeleteFromStmt)
			{
				l.add(executeDeleteWithoutFilterSupport((DeleteFromStmt)dmlStmt));
			}		
			else if(dmlStmt instanceof UpdateStmt)
			{
				l.add(executeUpdateWithoutFilterSupport((UpdateStmt)dmlStmt));
			}
			else 
			{
				throw new SQLFeatureNotSupportedException("Unsupported DML Statement");
			}
		}
		
		return l;
	}

	@Override
	public synchronized boolean supportsSyncAccess()
	{
		return true;
	}
	
	/**
	 * An update with no WHERE clause on an attribute for which isEntry is false is sent once with
	 * an empty index array; every other update first queries for the matching rows.
	 */
	private int executeUpdateWithoutFilterSupport(UpdateStmt updateStmt) throws SQLException
	{
		MibAttribute attr=getMibAttribute(updateStmt.getTableName());

		SQLsearch_condition whereNode=updateStmt.getWhere();
		if(!attr.isEntry()&&whereNode==null)
		{
			return executeSingleUpdateWithIndex(updateStmt, new AbstractStmt.Value[0]);
		}
		else 
		{
			return executeSingleUpdateWithoutIndex(updateStmt); 
		}		
	}
	
	private int executeSingleUpdateWithoutIndex(UpdateStmt updateStmt) throws SQLException 
	{
		// The update's table and WHERE clause become a select, so the rows to change can be found
		// before anything is written.
		SelectStmt selectStmt=generateSelectStmtFromWhere(updateStmt.getTableName(), updateStmt.getWhere(),true);


		int updateCount=0;
	
		for(NavigableResultSet rs:executeQuerySync(Arrays.asList(selectStmt)))
		{
			// getEntryList applies the WHERE clause to the returned rows, and the cast requires
			// the result set to be a NavigableResultSetImpl.
			for(NavigableResultSet.Entry entry:((NavigableResultSetImpl)rs).getEntryList(updateStmt.getWhere(), null))
			{
				// the returned value already contains the previous count
				updateCount=executeUpdateFromIndexResult(updateStmt,entry,updateCount);
			}		
		}
		
		return updateCount;
		
	}
	
	/**
	 * Two requests are sent on the row-status path, but only the second is counted: with
	 * updateCount 3 coming in, the NOT_IN_SERVICE write adds nothing, the ACTIVE write adds 1, and
	 * 4 is returned.
	 */
	private int executeUpdateFromIndexResult(UpdateStmt updateStmt,NavigableResultSet.Entry entry, int updateCount) throws SQLException 
	{
		// Some rows must be set to NOT_IN_SERVICE before they can be changed; then the values are
		// written with the row status set ACTIVE again, as in the async provider.
		if(isWriteRowStatusInactiveRequired(updateStmt, entry))
		{
			ObjectType rowStatus=getObjectType(updateStmt.getTableName()).getRowStatusAttribute();
			// The statement text is assembled by concatenation and parsed by the processor; it
			// sets only the row status column.
			UpdateStmt updateStmtWithRowStatusNotInService=processor.computeSingle("update  "+updateStmt.getTableName().getName()+" set "+rowStatus.getName()+" = "+SNMPv2_TC.RowStatus.NOT_IN_SERVICE.getValue(), UpdateStmt.class);
			executeSingleUpdateWithIndex(updateStmtWithRowStatusNotInService, buildIndexVariables(updateStmt.getTableName(), entry));
			// The copied update gets an extra value that sets the row status back to ACTIVE, so
			// the new values and the reactivation go out in one request.
			updateCount+=executeSingleUpdateWithIndex(createUpdateStatement(updateStmt).set(new AbstractStmt.Value(rowStatus.getName(), SNMPv2_TC.RowStatus.ACTIVE.getValue())), buildIndexVariables(updateStmt.getTableName(), entry));
		}
		else
		{
			UpdateStmt updateStmtWithIndex=createUpdateStatement(updateStmt);
			updateCount+=executeSingleUpdateWithIndex(updateStmtWithIndex, buildIndexVariables(updateStmt.getTableName(), entry));			
			
		}
		return updateCount;
	}

	/**
	 * Deletes always take the query path, whether or not a WHERE clause is present.
	 */
	private int executeDeleteWithoutFilterSupport(DeleteFromStmt deleteStmt) throws SQLException
	{
		return executeSingleDeleteWithoutIndex(deleteStmt);
	}
	
	private int executeSingleDeleteWithoutIndex(DeleteFromStmt deleteStmt) throws SQLException 
	{
		SelectStmt selectStmt=generateSelectStmtFromWhere(deleteStmt.getTableName(), deleteStmt.getWhere(),false);
		int updateCount=0;
		// Only one select is passed, so only the first result set is read.
		NavigableResultSet rs=executeQuerySync(Arrays.asList(selectStmt)).get(0);
				
		for(NavigableResultSet.Entry entry:((NavigableResultSetImpl)rs).getEntryList(deleteStmt.getWhere(), null))
		{
			updateCount+=executeSingleDeleteWithIndex(deleteStmt.getTableName(), buildIndexVariables(deleteStmt.getTableName(), entry));
		}
		return updateCount;
				
	}

	/**
	 * Each call sends exactly one request for one row, checks the reply against an expected count
	 * of 1 and returns 1.
	 */
	private int executeSingleUpdateWithIndex(UpdateStmt updateStmt,AbstractStmt.Value[] indexValues) throws SQLException
	{
		NetconfRequest xmlRequest=createUpdateRequest(updateStmt,indexValues);
		String data=xmlHelper.transformToString(xmlRequest.getDocument());
		validate(data);
		String received=convert2String(sendAndReceive(connection, data));
		validate(received);
				
		evaluateDMLResponse(1, received, xmlRequest);
		
		return 1;	
	}
	
	private int executeSingleDeleteWithIndex(ObjectName tableName,AbstractStmt.Value[] indexValues) throws SQLException
	{
		NetconfRequest xmlRequest=createDeleteRequest(tableName,indexValues);
		String data=xmlHelper.transformToString(xmlRequest.getDocument());
		validate(data);
		String received=convert2String(sendAndReceive(connection, data));
		validate(received);
				
		evaluateDMLResponse(1, received, xmlRequest);
		
		return 1;
	}
	
	private int executeInsertInto(InsertIntoStmt stmt) throws SQLException 
	{
		NetconfRequest xmlRequest=createInsertIntoRequest(stmt);
		String data=xmlHelper.transformToString(xmlRequest.getDocument());
		validate(data);
		String received=convert2String(sendAndReceive(connection, data));			
		validate(received);
			
		// For inserts the expected count is the number of value rows in the statement, and
		// evaluateDMLResponse's result becomes the insert's count.
		return evaluateDMLResponse(stmt.getValueList().size(), received, xmlRequest);
		
	}

	
	@Override
	public synchronized void close() throws Exception
	{
		// Closing the provider closes the client channel given to the constructor.
		connection.close();
	}

}
