/*
 * Turns SQL text into Statement objects. One parser instance is shared by every transformer; it is
 * created once under a static lock, and every parse method re-initializes it with the new text
 * while holding that lock. computeChecked parses the whole text, then getStmtList pairs each
 * top-level parse node with its slice of the source text and wraps it in a statement class chosen
 * by the node's type. The compute variants differ only in how failures reach the caller, either as
 * unchecked exceptions or as SQLException.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.mib.Mib;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SQLTransformer
{
	private final MetaData metaData;
	private final Map<String, SQLselect> viewMap;
	/**
	 * init and sqLParser are static and guarded by LOCK, so the parser is built at most once and
	 * then shared.
	 */
	private static boolean init = false;
	private static final Object LOCK=new Object();
	private static final Logger LOGGER = Logger.getLogger("SQL.parser");
	/** a ';' followed only by whole comments, strings, [names] and other text */
	private static final String STATEMENT_SEPARATOR=";(?=(?:--[^\\r\\n]*+|\"[^\"]*+\"|'[^']*+'|\\[[^\\]]*+\\]|[^\"'\\[-]++|-)*+$)";
	private final XmlDocHelper xmlHelper;
	private static SQLParser sqLParser;
	
	/**
	 * Only xmlHelper is checked for null; the parser is set up before that check runs.
	 */
	SQLTransformer(MetaData metaData,Map<String, SQLselect> viewMap,XmlDocHelper xmlHelper)
	{
		initSQLParser();
		this.metaData=metaData;
		this.viewMap = viewMap;	
		if (xmlHelper == null)
		{
			throw new IllegalArgumentException();
		}
		this.xmlHelper = xmlHelper;
	}
	
	private void initSQLParser()
	{
		synchronized(LOCK)
		{
			if(!init)
			{
				// Shared parser on an empty stream; it is re-initialized with the actual input before each use
				sqLParser=new SQLParser(new InputStream()
				{
					
					@Override
					public int read() throws IOException
					{
						return -1;
					}
				}, Charset.defaultCharset());
				
				init=true;
			}
		}
	}
	
	/**
	 * Any failure, including a syntax error, comes back wrapped in a RuntimeException.
	 */
	public List<Statement> compute(String sql)
	{
		try
		{
			return computeChecked(sql);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * More than one statement throws IllegalArgumentException directly, while a statement of the
	 * wrong type throws a RuntimeException wrapping the ClassCastException.
	 */
	public <T> T computeSingle(String sql,Class<T> type)
	{
		try
		{
			List<Statement> stmts=compute(sql);
			if(stmts.size()>1)
			{
				throw new IllegalArgumentException(sql+" contains more than one sql statement");
			}
			// An empty input gives an empty list and get(0) then throws.
			return type.cast(stmts.get(0));
		}
		catch(ClassCastException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Both more than one statement and a statement of the wrong type give an
	 * SQLSyntaxErrorException; an empty string still reaches get(0) on an empty list.
	 */
	public <T> T computeSingleChecked(String sql,Class<T> type) throws SQLException
	{
		try
		{
			List<Statement> stmts=computeChecked(sql);
			if(stmts.size()>1)
			{
				throw new SQLSyntaxErrorException(sql+" contains more than one sql statement");
			}
			return type.cast(stmts.get(0));
		}
		catch(ClassCastException ex)
		{
			throw new SQLSyntaxErrorException(sql+" is not of type: "+type);
		}
	}

	public List<Statement> computeChecked(String sql) throws SQLException 
	{
		// Only an exactly empty string skips parsing; text made of whitespace is still parsed.
		if (sql.isEmpty())
		{
			return Collections.emptyList();
		}
		SQLStart n = parse(sql);
		
		return getStmtList(n, sql);
	}
	
	/**
	 * The re-initialization and the parse run under the same lock, so two callers cannot feed text
	 * into the shared parser at the same time. Token and parse errors become an
	 * SQLSyntaxErrorException that carries the text.
	 */
	public SQLStart parse(String sql) throws SQLSyntaxErrorException
	{
		synchronized(LOCK)
		{ // TODO Do we need to synch?
			sqLParser.ReInit(new StringReader(sql));
			try
			{
				return sqLParser.Start();
			}
			catch (TokenMgrException | ParseException error)
			{
				throw new SQLSyntaxErrorException("Parse error in statement: " + sql, error);
			}
		}
	}
	
	/**
	 * Parses the text with the search-condition rule alone, and wraps any failure in an
	 * SQLException.
	 */
	public SQLsearch_condition parseSearchCondition(String sql) throws SQLException
	{
		try
		{
			synchronized(LOCK)
			{ // TODO Do we need to synch?
		        sqLParser.ReInit(new StringReader(sql));	
		        return sqLParser.search_condition();
			}
		}
        catch (Exception e)
        {
        	throw new SQLException(e);
        }
	}
	
	public List<Statement> getStmtList(SQLStart n, String statements) throws SQLException
	{
		List<Statement> stmtList=new ArrayList<>();
		
		// The limit -1 keeps trailing empty pieces, so "a;b;" gives three items and statement i
		// lines up with parse child i. A ';' inside a string, a [name] or a -- comment does not split.
		String[] statementArray=statements.split(STATEMENT_SEPARATOR, -1); // Last ; is termination and omitted
	    
	    // statementArray[i] expects the split to yield at least as many pieces as there are parse
	    // children.
	    for(int i=0;i<n.jjtGetNumChildren();i++)
	    {
	    	Node node=n.jjtGetChild(i);
	    	// At FINE the parse tree is dumped to standard output rather than to the logger.
	    	if(LOGGER.isLoggable(Level.FINE))
	    	{
				SimpleNode sn = (SimpleNode) node;
				sn.dump("");
				System.out.println();
	    	}

	    	String statement=statementArray[i];

	  		Statement stmt;
			// Only a select gets the XML helper, this transformer and the view map; a create view
			// gets just its node. Any other node type throws SQLFeatureNotSupportedException.
			if(node instanceof SQLselect)
			{
				stmt = new SelectStmt(getMetaData(),xmlHelper,this,viewMap,(SQLselect)node,statement);
			}
			else if(node instanceof SQLupdate)
			{
				stmt = new UpdateStmt(getMetaData(),(SQLupdate)node,statement);
			}
			else if(node instanceof SQLcall)
			{
				stmt = new CallStmt(getMetaData(),(SQLcall)node,statement);
			}
			else if(node instanceof SQLinsert)
			{
				stmt = new InsertIntoStmt(getMetaData(),(SQLinsert)node,statement);
			}
			else if(node instanceof SQLdelete)
			{
				stmt = new DeleteFromStmt(getMetaData(),(SQLdelete)node,statement);
			}
			else if (node instanceof SQLcreateView)
			{
				stmt = new ViewStmt((SQLcreateView)node);
			}
			else
			{
				throw new SQLFeatureNotSupportedException(node==null?"NULL":node.toString());
			}
		
			stmtList.add(stmt);
	    }    
	    
		return stmtList;
	}
	
	/**
	 * metaData must be a MibMetaData here, or the cast throws.
	 */
	Mib getMib()
	{
		return ((MibMetaData) metaData).getMib();
	}
	
	MetaData getMetaData()
	{
		return metaData;
	}
	
	/**
	 * Parses the text as a single ASN.1 value and wraps any failure in an SQLException.
	 */
	public SQLasn1Value parseValue(String sql) throws SQLException
	{
		try
		{
			synchronized(LOCK)
			{ // TODO Do we need to synch?
		        sqLParser.ReInit(new StringReader(sql));	
		        return sqLParser.asn1Value();
			}
		}
        catch (Exception e)
        {
        	throw new SQLException(e);
        }
	}
}
