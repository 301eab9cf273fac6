/*
 * Implements the MIB-backed side of the SQL layer's metadata checks. Table and column names from
 * parsed statements are looked up in a loaded Mib, their namespaces are filled in or verified, and
 * column lists, join conditions and request maps are built from the leaf objects of the matching
 * MIB attributes. Failed lookups become SQLSyntaxErrorException or SQLDataException carrying a
 * VendorCodeError code. The Mib is shared by every method, and MIB modules must be loaded through
 * load, directly or through loadRequiredMib, before names in them resolve.
 */
package hmi.network.sql_lite;

import hmi.network.mib.Mib;
import hmi.network.mib.MibAttribute;
import hmi.network.mib.MibDefinition;
import hmi.network.mib.MibException;
import hmi.network.mib.MibUtils;
import hmi.network.mib.MissingNamespaceException;
import hmi.network.mib.ObjectIdentifier;
import hmi.network.mib.ObjectName;
import hmi.network.mib.ObjectType;
import hmi.network.mib.Syntax;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adapter between the SQL statement classes and a Mib: mib is the lookup source for every
 * override, and mibStreamResource is where load reads MIB modules from.
 */
class MibMetaData extends MetaData {
	private final Mib mib;
	private final MibUtils.DataResource mibStreamResource;

	MibMetaData(Mib mib, MibUtils.DataResource mibStreamResource) {
		this.mib = mib;
		this.mibStreamResource = mibStreamResource;
	}

	/**
	 * Loads the named MIB modules from mibStreamResource into mib. Any MibException becomes an
	 * SQLSyntaxErrorException with INVALID_TABLE that keeps the MIB error text as its message.
	 */
	@Override
	void load(String ... namespace) throws SQLException {
		try {
			MibUtils.load(mib, mibStreamResource, namespace);
		} catch (MibException ex) {
			throw new SQLSyntaxErrorException(ex.toString(), "",
					VendorCodeError.Error.INVALID_TABLE.getCode());
		}
	}
	
	/**
	 * Only checks that the name resolves to a MIB attribute; a null lookup raises TABLE_NOT_FOUND.
	 */
	@Override
	void checkTableAttribute(ObjectName tableName) throws SQLException {
		MibAttribute parentAttribute = mib.getMibAttribute(tableName);
		checkTableAttribute(parentAttribute, tableName.getFullyQualifiedName());
	}

	/**
	 * Insert is accepted only for a table that exists, is an ObjectType, has a RowStatus column
	 * and has its index columns covered by columnList. The checks run in that order, so an unknown
	 * table reports TABLE_NOT_FOUND before any type check.
	 */
	@Override
	void checkInsert(String fullyQualifiedTableName, List<String> columnList) throws SQLException {				
		MibAttribute parentAttribute = mib.getMibAttribute(fullyQualifiedTableName);
		checkTableAttribute(parentAttribute, fullyQualifiedTableName);

		// Attributes that are not ObjectType cannot receive rows.
		if (!(parentAttribute instanceof ObjectType)) {
			throw new SQLSyntaxErrorException("", "",
					VendorCodeError.Error.INVALID_TABLE.getCode());
		}
		ObjectType tableAttribute = (ObjectType) parentAttribute;
		if (!tableAttribute.containsRowStatus()) {
			throw new SQLSyntaxErrorException("", "",
					VendorCodeError.Error.INVALID_TABLE.getCode());
		}
		
		// Missing index columns get their own code, MISSING_INDEX_VARS, which callers can tell
		// apart from an invalid table.
		if (!tableAttribute.containsIndexAttributes(columnList)) {
			throw new SQLSyntaxErrorException("", "",
					VendorCodeError.Error.MISSING_INDEX_VARS.getCode());
		}
	}

	/**
	 * Runs the same existence, ObjectType and RowStatus checks as checkInsert, without the index
	 * column check.
	 */
	@Override
	void checkDelete(ObjectName tableName) throws SQLException {
		MibAttribute parentAttribute = mib.getMibAttribute(tableName); 
		checkTableAttribute(parentAttribute, tableName.getFullyQualifiedName());
		if (!(parentAttribute instanceof ObjectType)) {
			throw new SQLSyntaxErrorException("", "",
					VendorCodeError.Error.INVALID_TABLE.getCode());
		}
		ObjectType tableAttribute = (ObjectType) parentAttribute; 
		if (!tableAttribute.containsRowStatus()) {
			throw new SQLSyntaxErrorException(
					"DeleteStatement only implemented for tables with RowStatus.",
					"", VendorCodeError.Error.INVALID_TABLE.getCode());
		}
		
	}

	/**
	 * Converts the literal under an ASN.1 value node into the Java value for the column's MIB
	 * syntax. TruthValue gives Boolean, gauge gives Long and integer gives Integer; IP address or
	 * OID given as a char string gives String; octet strings give byte[] or String. A literal kind
	 * that does not fit the syntax raises WRONG_DATA_TYPE.
	 */
	@Override
	Object checkAndConvert2SQLType(SQLasn1Value asn1Node, String namespace, String columnName) throws SQLException {
		// Only the first child is read. The true and false keyword nodes are mapped to the strings
		// "true" and "false", so every branch below works on text.
		SimpleNode asn1Value = (SimpleNode) asn1Node.jjtGetChild(0);
		String value;
		if (asn1Value instanceof SQLfalse_para) {
			value = Boolean.FALSE.toString();
		} else if (asn1Value instanceof SQLtrue_para) {
			value = Boolean.TRUE.toString();
		} else if (asn1Value == null) {
			throw new SQLException("Value from ASN.1 value is null");
		} else {
			value = asn1Value.jjtGetValue().toString();
		}

		try {
			// A namespace the Mib cannot find surfaces as MissingNamespaceException, which is
			// reported below as COLUMN_CANNOT_BE_RESOLVED.
			ObjectType ot = mib.resolveObjectType(namespace, columnName);
			Syntax syntax = ot.getSyntax();
			Object sqlValue;
			if (syntax.isTruthValue()) {
				// Only the text is compared, so any literal whose text is true or false, in any
				// letter case, is accepted for a TruthValue column.
				if (value.equalsIgnoreCase("true")
						|| value.equalsIgnoreCase("false")) {
					sqlValue = Boolean.parseBoolean(value);
				} else {
					throw new SQLDataException(
							"",
							MibConnection.STATE_22001,
							VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
				}
			} else if (syntax.isEncodedAsGauge()) {
				if (asn1Value instanceof SQLinteger) {
					// Gauge values are parsed as long, so values up to the 32-bit unsigned maximum
					// fit.
					sqlValue = Long.parseLong(value);
				} else {
					throw new SQLDataException(
							"",
							MibConnection.STATE_22002,
							VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
				}
			} else if (syntax.isEncodedAsInteger()) {
				if (asn1Value instanceof SQLinteger) {
					// Integer syntaxes are parsed as int. A literal beyond the int range makes
					// parseInt throw NumberFormatException rather than an SQLException.
					sqlValue = Integer.parseInt(value);
				} else {
					throw new SQLDataException(
							"",
							MibConnection.STATE_22002,
							VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
				}
			} else if ((syntax.isEncodedAsIpAddress() || syntax.isEncodedAsObjectIdentifier())
					&& asn1Value instanceof SQLCharString) {
				//TODO: check if this is safe !!!
				sqlValue = value;
			} else if (syntax.isEncodedAsOctetString()) {
				if (asn1Value instanceof SQLbytea) {
					// A bytea literal is read as hex after its first three characters are skipped,
					// and each pair of digits becomes one byte. For example, if the remaining text
					// is a0ff, ret has length 2 and holds (byte)0xA0 and (byte)0xFF. Because of
					// the integer division, an odd digit count drops the last digit.
					String data = value.substring(3);
					byte[] ret = new byte[data.length() / 2];
					for (int i = 0; i < ret.length; i++) {
						ret[i] = (byte) Integer.parseInt(
								data.substring(i * 2, i * 2 + 2), 16);
					}
					sqlValue = ret;
				} else if (asn1Value instanceof SQLCharString || asn1Value instanceof SQLwildcard) {
					sqlValue = value;
				} else {
					throw new SQLDataException(
							"",
							"",
							VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
				}
			} else {
				// Syntaxes not handled by any branch above end here with WRONG_DATA_TYPE.
				throw new SQLDataException(
						"",
						"",
						VendorCodeError.Error.WRONG_DATA_TYPE.getCode());
			}
			return sqlValue;
		} catch (MissingNamespaceException e) {
			throw new SQLSyntaxErrorException(
					"",
					"",
					VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
		}
	}
	
	@Override
	Mib getMib() {
		return mib;
	}

	/**
	 * Wraps the leaf object names of the attribute in a fixed-size list view.
	 */
	@Override
	Collection<? extends ObjectName> getAllChilds(ObjectName objectName) {
		return Arrays.asList(mib.getMibAttribute(objectName).getAllLeafObjectNames());
	}

	/**
	 * Appends one Attribute per leaf of the table, tagged with the leaf's own namespace and the
	 * table's short name. Syntax, writability and default value come from the resolved ObjectType.
	 */
	@Override
	void addAttributes(TableName tableName, List<Attribute> attrList) throws SQLException {
		for (ObjectName leafName : mib.getMibAttribute(tableName.getFullyQualifiedName()).getAllLeafObjectNames()) {
			Attribute leafAttribute = Attribute.createWithNamespace(leafName.getName(), leafName.getNamespace(), tableName.getName());
			ObjectType leafObjectType = mib.resolveObjectType(leafName);
			leafAttribute.setSyntax(leafObjectType.getSyntax());
			// The SQL type is derived from the syntax just set, so this line must follow
			// setSyntax.
			leafAttribute.setType(SQLUtils.getSQLType(leafAttribute.getSyntax()));
			leafAttribute.setWritable(leafObjectType.isWriteable());
			leafAttribute.setDefaultValue(leafObjectType.getDefaultValue());
			attrList.add(leafAttribute);
		}
	}

	/**
	 * For a table that augments another, adds one attribute per augmented index column, named with
	 * the joined table's short name and given its namespace. Attributes that are not ObjectType
	 * add nothing.
	 */
	@Override
	void addAugmentedAttributes(TableName cjName,
			List<Attribute> al) throws SQLException {
		MibAttribute mibAttr = mib.getMibAttribute(cjName.getObjectName());		
		if (mibAttr instanceof ObjectType) {
			ObjectType ot = (ObjectType) mibAttr;
			for (String s : ot.getAugmentedIndexList()) {
				Attribute attr = Attribute.createWithTableName(s, cjName.getObjectName().getName());
				attr.setNamespace(mib.getObjectType(cjName.getObjectName()).getNamespace());
				al.add(attr);
			}
		}		
	}

	/**
	 * Collects the namespaces named by the FROM table and by each join, skipping null ones, then
	 * loads those MIB modules in one call so later lookups can resolve the tables.
	 */
	@Override
	void loadRequiredMib(SelectStmt selectStmt) throws SQLException {
		List<String> requiredMibs = new ArrayList<>();

		TableName baseTable = selectStmt.getFromWithoutCheck();
		if (baseTable != null && baseTable.getNamespace() != null)
			requiredMibs.add(baseTable.getNamespace());
		for (TableName j : selectStmt.getJoins()) {
			if (j.getObjectName().getNamespace() != null)
				requiredMibs.add(j.getObjectName().getNamespace());
		}
		for (SQLselect columnSelect : selectStmt.getColumnSelectWrapperList()) {
			new SelectStmt(null, selectStmt.xmlHelper, selectStmt.sqlTransformer, selectStmt.viewMap, columnSelect, null);
		}
		// When no namespace was found, load is still called, with an empty array.
		load(requiredMibs.toArray(new String[requiredMibs.size()]));		
	}

	/**
	 * Turns the table name node directly under the given node into an ObjectName, and returns null
	 * when there is no such child. Without a Mib, the parsed name and namespace are used as given.
	 */
	@Override
	ObjectName resolveTableName(SimpleNode tableOrQueryName) throws SQLException {
		SQLtable_name tableNameNode = SQLUtils.getDirectChild(tableOrQueryName, SQLtable_name.class);
		ObjectName objectName = null;
		if (tableNameNode != null) {
			NIdentifier tableName = SQLUtils.getNIdentifier(tableNameNode);			
			if (mib == null) {
				objectName = new ObjectName(tableName.getName(), tableName.getNamespace());				
			} else {				
				objectName = new ObjectName(SQLUtils.convert2ObjectName(tableName.toString()));			
				// An unqualified name takes the namespace of the first MIB definition, in
				// getMibDefinitionList order, that contains the name.
				if (!objectName.isNamespaceSet()) {
					MibAttribute attribute = null;
					for (MibDefinition mibDef : mib.getMibDefinitionList()) {
						attribute = mibDef.getMibAttribute(objectName.getName());
						if (attribute != null) {
							objectName = new ObjectName(objectName.getName(), attribute.getNamespace());
							break;
						}
					}
					// When no definition holds the name, the parsed name and namespace from the
					// node are used instead.
					if (attribute == null) {
						objectName = new ObjectName(tableName.getName(), tableName.getNamespace());
					}
					return objectName;
				}
			}
		}

		return objectName;
	}

	/**
	 * Builds per-leaf attributes the same way as addAttributes, but the attributes take the short
	 * name of the statement's FROM table and the leaves come from objectName.
	 */
	@Override
	void addAllLeafObjects(SelectStmt selectStmt, ObjectName objectName, List<Attribute> l) throws SQLException {
		MibAttribute m = mib.getMibAttribute(objectName);
		for (ObjectName on : m.getAllLeafObjectNames()) {
			Attribute attr = Attribute.createWithNamespace(on.getName(), on.getNamespace(), selectStmt.getFrom().getName());
			ObjectType ot = mib.resolveObjectType(on);
			attr.setSyntax(ot.getSyntax());
			attr.setType(SQLUtils.getSQLType(attr.getSyntax()));
			attr.setDefaultValue(ot.getDefaultValue());
			attr.setWritable(ot.isWriteable());
			l.add(attr);
		}
	}

	@Override
	void addAttributesFromNaturalJoin(SelectStmt selectStmt,
			TableName tableName, List<Attribute> attrList) throws SQLException {
		// For each unqualified join, the joined table is found through the join node's parent. Its
		// augmented index columns are added under tableName's name with only a type set, and
		// contains, relying on Attribute equality, skips columns already listed.
		for (SQLunqualified_join jNode : selectStmt.getUnqualifiedJoins()) {					
			TableName cjName = selectStmt.getName((SQLjoined_table) jNode.jjtGetParent());
			MibAttribute mibAttr = mib.getMibAttribute(cjName.getObjectName());		
			if (mibAttr instanceof ObjectType) {
				ObjectType ot = (ObjectType) mibAttr;
				for (String s : ot.getAugmentedIndexList()) {
					Attribute attr = Attribute.createWithName(s);
					attr.setTableName(tableName.getName());
					attr.setType(SQLUtils.getSQLType(mib.getObjectType(new ObjectName(s)).getSyntax()));
					if (!attrList.contains(attr))
						attrList.add(attr);
				}
			}
		}		
	}
	
	/**
	 * Checks that the statement's FROM table exists, using m as its looked-up attribute.
	 */
	private void initTableAttributes(SelectStmt selectStmt, MibAttribute m) throws SQLException {
		checkTableAttribute(m, selectStmt.getFrom().getFullyQualifiedName());
	}

	/**
	 * Shared existence test: a null attribute means the name did not resolve in the Mib.
	 */
	private void checkTableAttribute(MibAttribute m,
			String tableName) throws SQLSyntaxErrorException {
		if (m == null) {
			throw new SQLSyntaxErrorException("Table not found: " + tableName, "",
					VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
		}
	}

	/**
	 * Adds the column, in the table's namespace, only when it is one of the table's leaf objects;
	 * the set drops duplicates.
	 */
	@Override
	void add2AttributeListIfChild(TableName tableName, ColumnName columnName, Set<ObjectName> attributeList) {
		MibAttribute tableAttribute = mib.getMibAttribute(tableName.getFullyQualifiedName());
		if (isChild(columnName.getColumnName(), Arrays.asList(tableAttribute.getAllLeafObjects()))) {
			attributeList.add(new ObjectName(columnName.getColumnName(), tableName.getObjectName().getNamespace()));
		}		
	}

	/**
	 * For explicit column lists, a qualified variable takes its namespace from the FROM table,
	 * derived table or join that carries its table name, and later matches overwrite earlier ones.
	 * An unqualified variable is searched across all tables by setupVariable.
	 */
	@Override	
	void checkAndInitColumns(SelectStmt selectStmt, ObjectName objectName) throws SQLException {
		MibAttribute tableAttribute = mib.getMibAttribute(objectName);

		if (selectStmt.isStarRequest()) {
			//for a star request only the existence of the table is checked
			initTableAttributes(selectStmt, tableAttribute);
		} else {
			for (Column column : selectStmt.getColumns()) {
				for (Column.Variable variable : column.getVariableList()) {					
					if (variable.getTableName() != null) {						
						if (selectStmt.getFrom()!= null && selectStmt.getFrom().hasName(variable.getTableName())) {
							variable.setNamespace(tableAttribute.getNamespace());
						}
						if (selectStmt.getDerivedTableSelectStmt() != null && selectStmt.getDerivedTableName().hasName(variable.getTableName())) {
							variable.setNamespace(tableAttribute.getNamespace());
						}
						// Each join is looked up by its own fully qualified name, since joins may
						// come from different MIBs.
						for (TableName j : selectStmt.getJoins()) {
							if (j.hasName(variable.getTableName())) {
								MibAttribute lfParent = mib.getMibAttribute(j.getFullyQualifiedName());
								variable.setNamespace(lfParent.getNamespace());
							}
						}
					} else {
						setupVariable(selectStmt, variable, tableAttribute);
					}
				}
			}
		}		
	}

	/**
	 * Resolves an unqualified column by checking the FROM table and then each join in order. found
	 * is passed along, so a second match raises AMBIGOUS_COLUMN, and no match raises
	 * COLUMN_CANNOT_BE_RESOLVED. Nothing happens when there is no FROM table.
	 */
	private void setupVariable(SelectStmt selectStmt, Column.Variable variable, MibAttribute tableAttribute) throws SQLException {
		if (selectStmt.getFrom() != null) {
			checkTableAttribute(tableAttribute, selectStmt.getFrom().getFullyQualifiedName());

			boolean found = setupVariable(selectStmt.getFrom(), variable, false);
			for (TableName j : selectStmt.getJoins()) {				
				found = setupVariable(j, variable, found);
			}
			if (!found) {
				throw new SQLSyntaxErrorException(variable.getName(), "",
						VendorCodeError.Error.COLUMN_CANNOT_BE_RESOLVED.getCode());
			}
		}
	}

	/**
	 * Returns found unchanged when this table lacks the column. On a match it binds the variable
	 * to this table's name and namespace and returns true.
	 */
	private boolean setupVariable(TableName tableName, Column.Variable variable, boolean found)
			throws SQLSyntaxErrorException {
		MibAttribute tableAttribute = mib.getMibAttribute(tableName.getFullyQualifiedName());
		// A table name that does not resolve returns false, whatever found was.
		if (tableAttribute == null)
			return false;
		
		// An aliased table is skipped for a variable with no table qualifier, and false is
		// returned here rather than the incoming found.
		if (tableName.isAliasSet() && variable.getTableName() == null) {
			return false;
		}
		
		if (isChild(variable.getName(),
				Arrays.asList(tableAttribute.getAllLeafObjects()))) {
			if (found)
				throw new SQLSyntaxErrorException("Column is ambigous: "
						+ variable.getName(), "", VendorCodeError.Error.AMBIGOUS_COLUMN.getCode());
			variable.setTableName(tableName.getName());
			variable.setNamespace(tableAttribute.getNamespace());
			found = true;
		}
		return found;
	}

	/**
	 * Membership test on a table's leaf names that treats a null list as having no children.
	 */
	private static boolean isChild(String name, List<String> children) {
		if (children == null)
			return false;
		return children.contains(name);
	}

	/**
	 * Validates a table name and returns it with its namespace filled in. An unqualified name is
	 * rejected when the Mib reports it ambiguous, and otherwise takes the namespace of the first
	 * definition that holds it. A qualified name that is not ambiguous is returned without a
	 * lookup.
	 */
	@Override
	ObjectName checkAndSetupObjectName(ObjectName objectName, String fullyQualifiedName) throws SQLSyntaxErrorException {
		if (!objectName.isNamespaceSet()) {
			if (mib.isAmbiguousName(objectName.getName()))
				throw new SQLSyntaxErrorException("Table not found: " + fullyQualifiedName, "",
						VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
			MibAttribute attribute = null;
			for (MibDefinition mibDef : mib.getMibDefinitionList()) {
				attribute = mibDef.getMibAttribute(objectName.getName());
				if (attribute != null) {
					objectName = new ObjectName(objectName.getName(), attribute.getNamespace());
					break;
				}
			}
			if (attribute == null) {
				throw new SQLSyntaxErrorException("Table not found: " + fullyQualifiedName 
						+ "(MIB name: " 
						+ objectName + ")", "",
						VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
			}
		} else if (mib.isAmbiguousName(objectName.getName()) && mib.getMibAttribute(objectName) == null) {
			// A qualified name picks its MIB; it is only not found when that MIB lacks it.
			throw new SQLSyntaxErrorException("Table not found: " + fullyQualifiedName, "",
					VendorCodeError.Error.TABLE_NOT_FOUND.getCode());
		}
		return objectName;
	}

	/**
	 * A joined table entry must have an on-clause whose columns pass checkColumns, unless it
	 * augments the FROM table. A joined table that is not an entry must have no on-clause.
	 */
	@Override
	void checkConditionalJoin(SelectStmt selectStmt, String fullyQualifiedName, SQLsearch_condition onCondition) throws SQLException {
		MibAttribute lfParent = mib.getMibAttribute(fullyQualifiedName);
		if (lfParent.isEntry()) {			
			// The cast relies on isEntry being true only for ObjectType attributes.
			ObjectType ot = (ObjectType) lfParent;
			
			//a table augmenting the base table needs no on-clause
			if (!ot.isAugmented(selectStmt.getFrom().getName())) {
				if (onCondition == null) {
					throw new SQLSyntaxErrorException(
							"Conditional Join does not contain a on-clause for the table  <" + fullyQualifiedName+">",
							"", VendorCodeError.Error.INVALID_CONDITIONAL_JOIN.getCode());
				}				
				
				Collection<ColumnName> variables = SQLUtils.getVariables(onCondition);
				selectStmt.checkColumns(variables);
			}
		} else {
			if (onCondition != null) {
				throw new SQLSyntaxErrorException(
						"An on-clause is not allowed for the scalar table <" + fullyQualifiedName+">",
						"", VendorCodeError.Error.INVALID_CONDITIONAL_JOIN.getCode());
			}
		}		
	}

	/**
	 * Copies syntax, writability and default value onto the variable from the object type found by
	 * the variable's own name and namespace, so its namespace must already be set.
	 */
	@Override
	void setupVariable(Column.Variable variable, ObjectName objectName) {
		ObjectType ot = mib.resolveObjectType(new ObjectName(variable.getName(), variable.namespace));
		variable.syntax = ot.getSyntax();
		variable.writable = ot.isWriteable();
		variable.setDefaultValue(ot.getDefaultValue());
	}

	/**
	 * The result is Types.OTHER when there is no Mib or identifier is not an object type in it;
	 * otherwise it is the SQL type mapped from the object type's syntax.
	 */
	@Override
	Column.TypeResult getTypeResult(String identifier, Column column) {
		Column.TypeResult result = new Column.TypeResult(Types.OTHER);
		if (mib != null) {
			ObjectType ot = mib.getObjectType(identifier);
			if (ot != null) {
				result = new Column.TypeResult(SQLUtils.getSQLType(ot.getSyntax()));
			}
		}
		return result;
	}

	/**
	 * True when the column is among the table's sorted leaf object names and either its table
	 * qualifier equals the table identifier or the qualifier is ignored.
	 */
	@Override
	boolean hasColumn(TableName tableName, ColumnName columnName, boolean ignoreColumnTableName) {						
		return (ignoreColumnTableName || tableName.getIdentifier().equals(columnName.getTableName())) 
				&& mib.getMibAttribute(tableName.getFullyQualifiedName()).getAllLeafObjectsSorted().contains(columnName.getColumnName());
	}
	
	/**
	 * Queues each leaf object of the table for the data request, in the table's namespace; an
	 * attribute that is not found gives SQLFeatureNotSupportedException.
	 */
	@Override
	void addAttributes2Map(TableName n,
			Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) throws SQLException {
		hmi.network.mib.Attribute attribute = mib.getAttribute(n.getObjectName());
		if (attribute == null) {
			throw new SQLFeatureNotSupportedException();
		}
		// An attribute that is not an ObjectIdentifier is cast to ObjectType to read its leaves.
		String[] leafObjects = (attribute instanceof ObjectIdentifier) ? ((ObjectIdentifier) attribute).getAllLeafObjects() : ((ObjectType) attribute).getAllLeafObjects();
		for (String s : leafObjects) {
			getAttributeList(n, requestMap).add(new ObjectName(s, n.getObjectName().getNamespace()));
		}
	}

	/**
	 * Each augmented index column is requested on both tables, each under its own namespace,
	 * matching the equalities that createExpressionStatement builds.
	 */
	@Override
	void addNaturalJoinAttributes2Map(TableName tableName, TableName baseName,
			Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
		hmi.network.mib.Attribute attribute = mib.getAttribute(tableName.getObjectName());
		if (attribute instanceof ObjectType) {
			ObjectType ot = (ObjectType) attribute;
			for (String s : ot.getAugmentedIndexList()) {
				getAttributeList(tableName, requestMap).add(new ObjectName(s, ot.getNamespace()));
				getAttributeList(baseName, requestMap).add(new ObjectName(s, baseName.getObjectName().getNamespace()));
			}
		}		
	}

	/**
	 * Appends one equality per augmented index column between the joined table and the FROM table.
	 * For example, index column i, joined table b and FROM table a give "b.i = a.i".
	 */
	@Override
	void createExpressionStatement(TableName cjName, StringBuilder augment,
			SelectStmt selectStmt) throws SQLException {
		MibAttribute mibAttr = mib.getMibAttribute(cjName.getObjectName());		
		if (mibAttr instanceof ObjectType) {
			ObjectType ot = (ObjectType) mibAttr;
			for (String s : ot.getAugmentedIndexList()) {
				// The " and " separator is added whenever augment already holds text, including
				// text from earlier calls.
				if (!augment.toString().isEmpty()) {
					augment.append(" and ");
				}
				augment.append(cjName.getObjectName().getName()).append(".").append(s);
				augment.append(" = ");									
				augment.append(selectStmt.getFrom().getName()).append(".").append(s);
			}
		}		
	}
	
	/**
	 * Returns the live attribute set of the table's request entry, which callers add to directly.
	 * On first use an entry with an empty HashSet is created and stored through addToMap.
	 */
	@Override
	Set<ObjectName> getAttributeList(TableName tableName,
			Map<SQLDataProviderAdapter.Key, SQLDataProviderAdapter.RequestData> requestMap) {
		ObjectName name = tableName.getObjectName();
		// The lookup builds a fresh NamedKey, so it finds an earlier entry only through NamedKey's
		// equals and hashCode.
		SQLDataProviderAdapter.RequestData requestData = requestMap.get(new SQLDataProviderAdapter.NamedKey(name));
		if (requestData == null) {
			requestData = new SQLDataProviderAdapter.RequestData();
			requestData.attributeList = new HashSet<>();
			SQLDataProviderAdapter.addToMap(requestMap, new SQLDataProviderAdapter.NamedKey(name), requestData);
		}
		return requestData.attributeList;
	}
}
