/*
 * Answers SQL statements from MIB tables held in memory rather than over a connection. A table is
 * found by the name of its parent attribute, ignoring the namespace. A query fills a request map;
 * it then rebuilds a plain select for each table entry and reads that table's rows, while entries
 * with an empty attribute list are answered from stored HTTP response texts keyed by URL. Inserts,
 * updates and deletes change table entries directly and call the installed handlers when rows are
 * created or deleted. The async methods run the sync ones later on the scheduler and report
 * through callbacks.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.common.concurrent.Scheduler;
import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.ASN1Class;
import hmi.network.base.asn1.Integer32;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.constants.SNMPv2_TC;
import hmi.network.mib.table.MibTable;
import hmi.network.mib.table.MibTableEntry;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

class SQLTableDataProvider extends SQLDataProviderAdapter
{

	/**
	 * A new list filled from the constructor argument, so later changes to the caller's list or
	 * array do not change which tables are searched.
	 */
	private final List<MibTable> tableList;
	private OnNewEntryHandler onNewEntryHandler;
	private OnDeleteHandler onDeleteHandler;
	private final static Logger LOGGER = Logger.getLogger("SQL.Table");
	/**
	 * Stays null until setHttpResponseMap is called; a query that has an HTTP request entry needs
	 * it set, with the entry's URL present.
	 */
	private Map<String,String> httpResponseMap;
	
	void setOnDeleteEntryHandler(OnDeleteHandler onDeleteHandler)
	{
		this.onDeleteHandler=onDeleteHandler;
	}
	
	void setHttpResponseMap(Map<String,String> httpResponseMap)
	{
		this.httpResponseMap=httpResponseMap;
	}
	
	/**
	 * The default handler does nothing. It is called for a matching row before the row status is
	 * set to DESTROY and before the row is removed, so the row still holds its values.
	 */
	public static class OnDeleteHandler
	{
		public void deleteEntry(SQLTableDataProvider model,MibTableEntry entry)
		{
			
		}
	}
	
	void setOnNewEntryHandler(OnNewEntryHandler onNewEntryHandler)
	{
		this.onNewEntryHandler=onNewEntryHandler;
	}
	
	/**
	 * newInactiveEntry is called after an entry is created from its index values, but before it is
	 * added to the table and before its row status and other values are set.
	 */
	static class OnNewEntryHandler
	{
		
		public void newInactiveEntry(SQLTableDataProvider model,MibTableEntry entry)
		{
			
		}
		
		public void newActiveEntry(SQLTableDataProvider model,MibTableEntry entry)
		{
			
		}
	}
	
	/**
	 * Both constructors install no-op handlers, so inserts and deletes can call them even when no
	 * setter has been used.
	 */
	SQLTableDataProvider(XmlDocHelper xmlDocHelper,MibTable ... tables)
	{
		super(xmlDocHelper,null);
		onNewEntryHandler=new OnNewEntryHandler();
		onDeleteHandler=new OnDeleteHandler();
		this.tableList=new ArrayList<>();
		tableList.addAll(Arrays.asList(tables));
	}
	
	public SQLTableDataProvider(XmlDocHelper xmlDocHelper,List<MibTable> tableList)
	{
		super(xmlDocHelper,null);
		onNewEntryHandler=new OnNewEntryHandler();
		onDeleteHandler=new OnDeleteHandler();
		this.tableList=new ArrayList<>();
		this.tableList.addAll(tableList);
	}

	@Override
	public void execute(final List<DMLStmt> dmlStmtList,final MibStatement.DmlCB cb)
	{
		// The statements run deferred on the scheduler. The counts reach onOk as an array, and an
		// SQLException reaches onFailure.
		Scheduler.get().scheduleDeferred(()->{
		try
		{
			cb.onOk(executeSync(dmlStmtList).toArray(new Integer[0]));
		}
		catch (SQLException e)
		{
			cb.onFailure(e);
		}			
		});
		
	}
	
	@Override
	public void executeQuery(final List<SelectStmt> selectList,final MibStatement.SelectCB cb)
	{
		Scheduler.get().scheduleDeferred(()->{
		try 
		{	
			cb.onOk(executeQuerySync(selectList));
		} 
		catch (SQLException e)
		{
			cb.onFailure(e);
		}
		catch (Exception e)
		{
			// Exceptions other than SQLException are passed to callOnFailure instead of straight
			// to the callback.
			callOnFailure(e, cb);
		}
		});
	
	}


	@Override
	public List<Integer> executeSync(List<DMLStmt> dmlStmtList) throws SQLException
	{
		try 
		{	   
			List<Integer> updateCount=new ArrayList<>();
			// A statement of any other type adds no count, so the returned list can be shorter
			// than the input.
			for(DMLStmt dmlStmt:dmlStmtList)
			{
				if(dmlStmt instanceof UpdateStmt)
				{
					updateCount.add(executeUpdate(dmlStmt));
				}
				else if(dmlStmt instanceof DeleteFromStmt)
				{
					updateCount.add(executeDelete(dmlStmt));
				}
				else if(dmlStmt instanceof InsertIntoStmt)
				{
					updateCount.add(executeInsert(dmlStmt));
				}			
			}
			return updateCount;	
		}
		catch(SQLException e) 
		{
			throw e;
		}
		catch (Exception e)
		{
			// An SQLException is rethrown as it is; any other exception is converted by
			// castException.
			throw castException(e);
		}
		
	}

	@Override
	public boolean supportsSyncAccess()
	{
		return true;
	}
	
	@Override
	@GwtIncompatible
	public void close() throws SQLException
	{

	}
	
	@Override
	public List<NavigableResultSet> executeQuerySync(List<SelectStmt> selectList) throws SQLException 
	{
		
		Map<Key,RequestData> requestMap=new TreeMap<>();
		
		for(SelectStmt selectStmt:selectList)
		{
			createSingleQueryRequest(selectStmt, requestMap);
		}
		
		// The log text is built only when FINE is enabled, so the string work is skipped
		// otherwise.
		if(LOGGER.isLoggable(Level.FINE))
		{
			StringBuilder sb=new StringBuilder("Request");
			for(Map.Entry<Key, RequestData> entry:requestMap.entrySet())
			{				
				sb.append("\nKey: ").append(entry.getKey().toString());
				sb.append("\nValue: ").append(Arrays.deepToString(entry.getValue().attributeList.toArray()));
			}
			LOGGER.fine(sb.toString());
		}
		
	
		for(Map.Entry<? extends Key,RequestData> entry:requestMap.entrySet())
		{
			Key key=entry.getKey();
		
			// A non-empty attribute list marks a table request with a NamedKey; an empty one marks
			// an HTTP request whose key must be an HTTPRequestKey.
			if(!entry.getValue().attributeList.isEmpty())
			{
				MibTable table=getTable(((NamedKey)key).getObjectName());
	  			RequestData requestData=entry.getValue();
	  			
	  			// The requested attributes are joined into plain select text. For example,
	  			// attributes a and b on table T give "select a, b from T", which is parsed again
	  			// to obtain getAttributesForBaseTable.
	  			String selectString="select ";
	  			for(int i=0;i<requestData.attributeList.toArray().length;i++)
	  			{
	  				ObjectName n=(ObjectName) requestData.attributeList.toArray()[i];
	  				if(i>0)
	  				{
	  					selectString+=", ";
	  				}
	  				selectString+=n.getName();
	  			}
	  			selectString+=" from "+((NamedKey)key).getName();
	  			
		  		SelectStmt select=(SelectStmt) processor.computeChecked(selectString).get(0);
	
				if(table==null)
				{
					throw new SQLException("Table not found: "+((NamedKey)key).getName());
				}
			
		  		requestData.resultSet=getResultSet(table, select.getAttributesForBaseTable());
			}
			else
			{
	  			// The stored response text for the key's URL is turned into bytes in the platform
	  			// default charset and wrapped as an HttpTunnelMessage.
	  			entry.getValue().resultSet=new HTTPResultSet(new HttpTunnelMessage(httpResponseMap.get(((HTTPRequestKey)key).url).getBytes()));
			}
		}
		
  		// buildResultList matches the filled request map to the original statements.
  		return buildResultList(requestMap, selectList);
	}

	/**
	 * For each value row, the index columns alone create the entry; the handler is called, the
	 * entry is added, its row status is set from the statement and then the other columns are set.
	 * The result is the number of rows processed, so two value rows return 2. Rows added before a
	 * failing row stay in the table.
	 */
	private int executeInsert(DMLStmt dmlStmt) throws SQLException,IllegalArgumentException
	{
		int consumedList=0;
		
		InsertIntoStmt insertStmt=(InsertIntoStmt)dmlStmt;
		
		try 
		{
			MibTable sourceTable=getTable(insertStmt.getFullyQualifiedTableName());
			ObjectType parent=(ObjectType) sourceTable.getParentAttribute();
			String rowStatusAttribute=parent.getRowStatusAttribute().getName();
			for(final HashMap<String,AbstractStmt.Value> values: insertStmt.getValueList())
			{

				List<ASN1Class> l=new ArrayList<>();
				for(AbstractStmt.Value v:values.values())
				{					
					if(parent.isPartOfIndex(v.getName()))
					{
						l.add(SQLUtils.convert2ASN1(v.getName(),v.getValue(), sourceTable));
					}
				}
				
				MibTableEntry entry=sourceTable.createTableEntry(l.toArray(new ASN1Class[0]));
				onNewEntryHandler.newInactiveEntry(this,entry);
				sourceTable.addEntry(entry);
				
				entry.setValue(rowStatusAttribute,Integer32.valueOf(insertStmt.getRowStatusValue().intValue()));
				
				for(AbstractStmt.Value v:values.values())
				{
					if(!parent.isPartOfIndex(v.getName()))
					{
						entry.setValue(v.getName(),SQLUtils.convert2ASN1(v.getName(),v.getValue(), sourceTable));
					}
				}
				
				consumedList++;
			}
		} 
		catch (MibTableEntry.InvalidValueException e) 
		{	
			// An InvalidValueException is rethrown unchanged instead of being turned into a
			// wrong-data-type error.
			throw e;
		} 
		catch (IllegalArgumentException ex)
		{

			throw new SQLDataException("","",VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
		}
		return consumedList;
	}
	
	/**
	 * Each call removes only the first matching entry and then calls itself to scan again from the
	 * start, because the entry list has changed; the break ends the old loop. With three matching
	 * rows the counts add up as 1+1+1+0 = 3, and the recursion depth grows with the number of
	 * matches.
	 */
	private int executeDelete(DMLStmt dmlStmt) throws SQLException
	{	
		int updateCount=0;
		
		DeleteFromStmt deleteStmt=(DeleteFromStmt)dmlStmt;			
		MibTable sourceTable=getTable(deleteStmt.getTableName().toString());

		for(MibTableEntry entry:sourceTable.getEntryList())
		{
			Expression e=new Expression(entry);
			if(e.evaluateSearchCondition(deleteStmt.getWhere()))
			{
				onDeleteHandler.deleteEntry(this, entry);
				ObjectType parent=(ObjectType) entry.getMibTable().getParentAttribute();
				ObjectType rowStatusAttribute=parent.getRowStatusAttribute();
				entry.setValue(rowStatusAttribute.getName(), Integer32.valueOf(SNMPv2_TC.RowStatus.DESTROY.getValue().intValue()));
				sourceTable.removeEntry(entry);
				updateCount++;
				updateCount+=executeDelete(dmlStmt);
				break;
			}
		}
		
		return updateCount;

	}
	
	/**
	 * Each matching entry is counted once, before its values are written. An error in one value
	 * leaves the values already set in earlier rows in place.
	 */
	private int executeUpdate(DMLStmt dmlStmt) throws SQLException
	{
		UpdateStmt updateStmt=(UpdateStmt)dmlStmt;
		
	
		MibTable sourceTable=getTable(updateStmt.getFullyQualifiedTableName());
		int updateCount=0;
		for(MibTableEntry entry:sourceTable.getEntryList())
		{
			Expression e=new Expression(entry);
			if(e.evaluateSearchCondition(updateStmt.getWhere()))
			{	
				updateCount++;
				for (AbstractStmt.Value value : updateStmt.getValues())
				{
					try
					{	
						ASN1Class asn1Value=SQLUtils.convert2ASN1(value.getName(), value.getValue(),entry.getMibTable());
						entry.setValue(value.getName(), asn1Value);
					} 
					catch (MibTableEntry.InvalidValueException e1) 
					{
						// The failing column name is attached to the exception before it is
						// rethrown.
						e1.setVariableName(value.getName());
						throw e1;
					}
					catch (IllegalArgumentException ex)
					{
						throw new SQLDataException("","",VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
					}
				}
			}
		}
		return updateCount;
	}
	
	private MibTable getTable(String name)
	{
		return getTable(new ObjectName(name));
	}
	
	/**
	 * A linear search that returns the first table whose parent attribute name matches, ignoring
	 * namespace, or null if none matches.
	 */
	private MibTable getTable(ObjectName name)
	{
		for(MibTable table:tableList)
		{
			ObjectName parentName=new ObjectName(table.getParentAttribute().getName(),table.getParentAttribute().getNamespace());
			if(parentName.equalsIgnoreNamespace(name))
			{
				return table;
			}
		}
		
		return null;
	}
}
