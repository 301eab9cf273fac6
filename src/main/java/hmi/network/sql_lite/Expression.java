/*
 * Evaluates parsed SQL expression trees against one row at a time and returns plain Java values
 * such as Integer, Long, String, byte[], JSON values, IPv4 or MAC addresses, Boolean, dates and
 * lists. The row comes either from a result-set entry, with an optional outer entry for names the
 * row lacks, or from a MIB table entry. Evaluation descends the tree from a search condition or
 * derived column, through boolean primaries, predicates and value expressions, then relational,
 * additive, multiplicative and unary nodes, down to constants and column references. Operators
 * pick their behaviour from the runtime types of their operands. Unsupported nodes or type
 * combinations raise SQLFeatureNotSupportedException.
 */
package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.types.MacAddress;
import hmi.network.base.utils.BitSetUtils;
import hmi.network.mib.table.MibTableEntry;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParsingException;

import org.w3c.dom.Document;

/**
 * Holds the row context for evaluation, which is fixed at construction; the evaluate methods read
 * it but never change it, so one instance can evaluate many nodes against the same row.
 */
public class Expression {

	/**
	 * Row whose result-set metadata is checked first when a column name is resolved; it must be a
	 * NavigableResultSetImpl.EntryImpl, because name lookups cast it to reach that metadata.
	 */
	private final NavigableResultSet.Entry sourceEntry;
	/**
	 * Fallback row for names that the source row's metadata does not contain; only the public
	 * two-entry constructor sets it, and it is null in every other case.
	 */
	private final NavigableResultSet.Entry outerEntry;
	/**
	 * Consulted by column references only when sourceEntry is null; it is not final, because the
	 * constructors that leave it out rely on its default null.
	 */
	private MibTableEntry sourceMibTableEntry;

	/**
	 * Used only by the "xml" cast; only the two constructors that take an XmlDocHelper set it.
	 */
	private final XmlDocHelper xmlHelper;

	/**
	 * With no row, only constant expressions can be evaluated; a column reference would
	 * dereference the null MIB entry.
	 */
	Expression() {
		this.sourceEntry = null;
		this.outerEntry = null;
		this.xmlHelper = null;
	}
	
	/**
	 * Row-only context: column names missing from this row fall through to the null outer entry.
	 */
	Expression(NavigableResultSet.Entry sourceEntry) {
		this.sourceEntry = sourceEntry;
		this.outerEntry = null;
		this.xmlHelper = null;
	}
	
	public Expression(final NavigableResultSet.Entry sourceEntry, final NavigableResultSet.Entry outerEntry) {
		this.sourceEntry = sourceEntry;
		this.outerEntry = outerEntry;
		this.xmlHelper = null;
	}

	/**
	 * MIB context: column references go to the MIB branch of evaluateColumnReference, which
	 * converts values using the table attribute's syntax.
	 */
	Expression(final MibTableEntry entry) {
		this.sourceMibTableEntry = entry;
		this.sourceEntry = null;
		this.outerEntry = null;
		this.xmlHelper = null;
	}

	Expression(XmlDocHelper xmlHelper) {
		this.xmlHelper = xmlHelper;
		this.sourceEntry = null;
		this.outerEntry = null;
	}

	/**
	 * Row context plus XML support; this is the only constructor that sets both a row and an
	 * XmlDocHelper.
	 */
	Expression(XmlDocHelper xmlHelper, NavigableResultSet.Entry entry) {
		this.sourceEntry = entry;
		this.sourceMibTableEntry = null;
		this.outerEntry = null;
		this.xmlHelper = xmlHelper;
	}
	
	/**
	 * The row count of a select list is the largest count produced by any of its columns: each
	 * scalar column counts as one row and each List as its size, so a 3-element list next to a
	 * String gives 3.
	 */
	int evaluateRowCount(SQLselect_list selectListNode) throws SQLException {
		int rowCount = 0;
		SimpleNode selectSubList;
		for(int i = 0; i < selectListNode.jjtGetNumChildren(); i++) {
			selectSubList = (SimpleNode)selectListNode.jjtGetChild(i);
			// Each select sublist carries its derived column as its first child; each column is
			// evaluated once here only to size the output.
			Object result = evaluateDerivedColumn((SQLderived_column)selectSubList.jjtGetChild(0));

			if(result instanceof Boolean ||
					result instanceof Integer ||
					result instanceof String ||
					result instanceof JsonArray ||
					result instanceof SelectStmt ||
					result instanceof JsonObject
					|| result instanceof IPv4InterfaceAddress
					|| result instanceof Long
					|| result instanceof MacAddress
					|| result instanceof java.sql.Timestamp
					|| result instanceof java.sql.Date
					) {
				rowCount = Math.max(rowCount, 1);
			}
			else if(result instanceof List) {
				rowCount = Math.max(rowCount, ((List<?>)result).size());
			}
			else if(result != null) {
				// Any other non-null result type (byte[], BigDecimal, BitSet and so on) is
				// rejected, so a new value type has to be added to the list above before it can
				// appear in a select list.
				throw new SQLFeatureNotSupportedException(result.getClass().getName());
			}
			// A null column adds no rows; the count stays the maximum of the other columns.

		}

		return rowCount;
	}

	@SuppressWarnings("rawtypes")
	Object evaluateDerivedColumn(SQLderived_column derivedColumn) throws SQLException {
		Node childNode = derivedColumn.jjtGetChild(0);
		if(childNode instanceof SQLboolean_primary) {
			return evaluateBooleanPrimary((SQLboolean_primary)childNode);
		}
		else if(childNode instanceof SQLLogical) {
			return evaluateLogical((SQLLogical)childNode);
		}
		else {
			throw new SQLFeatureNotSupportedException();
		}
	}

	/**
	 * Dispatches on the single child: arithmetic, bitwise operations on longs, or a comparison.
	 */
	Object evaluateValueExpression(SQLvalue_expression valueExpressionNode) throws SQLException {
		Node childNode = valueExpressionNode.jjtGetChild(0);
		if(childNode instanceof SQLAdditiveExpression) {
			return evaluateAdditive((SQLAdditiveExpression)childNode);
		}
		else if(childNode instanceof SQLLogicalExpression) {
			return evaluateLogicalExpression((SQLLogicalExpression)childNode);
		}
		else if(childNode instanceof SQLRelational) {
			return evaluateRelational((SQLRelational)childNode);
		}
		else {
			throw new SQLFeatureNotSupportedException();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Object evaluateRelational(SQLRelational node) throws SQLException {
		Object ret = null;
		Object o1 = evaluateAdditive((SQLAdditiveExpression)node.jjtGetChild(0));
		Object o2 = evaluateAdditive((SQLAdditiveExpression)node.jjtGetChild(1));
		String op = node.jjtGetValue().toString();
		switch(op) {

		case "<>": {
			if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
				ret = !o1.equals(o2);
			} else if (o1 instanceof Number && o2 instanceof Number) {
				// Numbers are compared by longValue, so fractions are truncated first: BigDecimal
				// 1.5 and Integer 1 count as equal, and "<>" gives false.
				ret = ((Number) o1).longValue() != ((Number) o2).longValue();
			} else if (o1 instanceof String && o2 instanceof String) {
				ret = !o1.equals(o2);
			} else if (o1 instanceof Boolean && o2 instanceof Boolean) {
				ret = !((Boolean) o1).equals(o2);
			} else if (o1 != null && (o2 == null)) {
				return true;
			} else if (o1 == null && o2 != null) {
				return true;
			} else if (o1 == null && o2 == null) {
				return false;
			} else {
				throw new SQLFeatureNotSupportedException("Not equal operator with unknown arguments " + getClassName(o1) + " " + getClassName(o2));
			}
		}
		break;
		case "=": {
			// The null checks come before any type check: one null gives false and two nulls give
			// true, whatever the other operand's type.
			if (o1 == null && o2 != null || o1 != null && o2 == null) {
				return false;
			} else if (o1 == null && o2 == null) {
				return true;
			} else if (o1 instanceof String && o2 instanceof String) {
				ret = o1.equals(o2);
			} else if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
				ret = o1.equals(o2);
			} else if (o1 instanceof MacAddress && o2 instanceof MacAddress) {
				ret = o1.equals(o2);
			} else if (o1 instanceof Number && o2 instanceof Number) {
				// Mixed numeric types compare by long value, so Integer 5 equals Long 5.
				ret = ((Number) o1).longValue() == ((Number) o2).longValue();
			} else if (o1 instanceof byte[] && o2 instanceof byte[]) {
				// Byte arrays are compared by content and not by reference.
				ret = Arrays.equals((byte[])o1, (byte[])o2);
			} else if ((o1 == null) && (o2 instanceof Number)) {
				ret = false;
			} else if ((o1 instanceof Number) && (o2 == null)) {
				ret = false;
			} else if (o1 instanceof Boolean && o2 instanceof Boolean) {
				ret = ((Boolean) o1).equals(o2);
			} else {
				throw new SQLFeatureNotSupportedException("Equal operator with unknown arguments " + getClassName(o1) + " " + getClassName(o2));
			}
		}
		break;
		case "<=": {
			// "<=" and ">=" accept only IPv4 addresses; numbers are rejected here, although "<"
			// and ">" accept them.
			if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
				ret = ((IPv4InterfaceAddress) o1).lessOrEqual((IPv4InterfaceAddress) o2);
			} else {
				throw new SQLFeatureNotSupportedException("Less-Than or Equal To operator with unknown arguments " + getClassName(o1) + " " + getClassName(o2));
			}
		}
		break;
		case ">=": {
			if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
				ret = ((IPv4InterfaceAddress) o1).greatorOrEqual((IPv4InterfaceAddress) o2);
			} else {
				throw new SQLFeatureNotSupportedException("Greater-Than or Equal To operator with unknown arguments " + getClassName(o1) + " " + getClassName(o2));
			}
		}
		break;
		case "<": {
			if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
				ret = ((IPv4InterfaceAddress) o1).lessThen((IPv4InterfaceAddress) o2);
			} else if (o1 instanceof Number && o2 instanceof Number) {
				// As with "=", the longValue comparison truncates: 1.9 < 1 is false because both
				// sides become 1.
				ret = ((Number) o1).longValue() < ((Number) o2).longValue();
			} else {
				throw new SQLFeatureNotSupportedException("Less-Than operator with unknown arguments " + getClassName(o1) + " " + getClassName(o2));
			}
		}
		break;
		case ">": {
			if (o1 instanceof IPv4InterfaceAddress && o2 instanceof IPv4InterfaceAddress) {
				ret = ((IPv4InterfaceAddress) o1).greatorThen((IPv4InterfaceAddress) o2);
			} else if(o1 instanceof Number && o2 instanceof Number) {
				ret = ((Number) o1).longValue() > ((Number) o2).longValue();
			} else {
				throw new SQLFeatureNotSupportedException("Greater-Than operator with unknown arguments " + getClassName(o1) + " " + getClassName(o2));
			}
		}
		break;
		case "@>": {

			if(o1 instanceof JsonObject && o2 instanceof JsonObject) {
				JsonObject jsonObject = (JsonObject)o1;
				JsonObject containsObject = (JsonObject)o2;
				// Left contains right when every key of the right object appears in the left
				// object with an equal value: {"a":1,"b":2} @> {"a":1} is true, while {"a":1} @>
				// {"a":2} is false.
				ret = jsonObject.keySet().containsAll(containsObject.keySet());
				if((Boolean)ret) {
					for (Iterator iterator = containsObject.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<String, JsonValue> containsEntry = (Map.Entry<String, JsonValue>) iterator.next();
						JsonValue containsValue = containsObject.get(containsEntry.getKey());
						JsonValue jsonValue = jsonObject.get(containsEntry.getKey());
						// jsonValue cannot be null here, because the key check above has already
						// passed for every key of containsObject.
						if(!jsonValue.equals(containsValue)) {
							ret = false;
							break;
						}

					}
				}
			} 
			else {
				throw new SQLFeatureNotSupportedException("Contains range operator with unknown arguments " + getClassName(o1) + " " + getClassName(o2));
			}
		}
		break;
		case "<@": {
			if(o1 instanceof JsonObject && o2 instanceof JsonObject) {
				JsonObject jsonObject = (JsonObject)o1;
				JsonObject containsObject = (JsonObject)o2;
				// The mirror of "@>": the left object is contained by the right when all of its
				// keys appear in the right object with equal values, so {"a":1} <@ {"a":1,"b":2}
				// is true.
				ret = containsObject.keySet().containsAll(jsonObject.keySet());
				if((Boolean)ret) {
					for (Iterator iterator = jsonObject.entrySet().iterator(); iterator.hasNext();) {
						Map.Entry<String, JsonValue> containsEntry = (Map.Entry<String, JsonValue>) iterator.next();
						JsonValue containsValue = containsObject.get(containsEntry.getKey());
						JsonValue jsonValue = jsonObject.get(containsEntry.getKey());
						if(!jsonValue.equals(containsValue)) {
							ret = false;
							break;
						}

					}
				}
			} 
			else {
				throw new SQLFeatureNotSupportedException("Range is contained by operator with unknown arguments " + getClassName(o1) + " " + getClassName(o2));
			}
		}
		break;

		// Only the ten operator strings above are known, and any other text fails.
		default: throw new SQLFeatureNotSupportedException("Operator not supported: " + op);
		}
		return ret;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	/**
	 * evaluateAdditive evaluates child nodes and perform basic algorithm.
	 * - +,- 
	 * 
	 * IPv4InterfaceAddress + Integer => IPv4InterfaceAddress
	 * IPv4InterfaceAddress - Integer => IPv4InterfaceAddress
	 * IPv4InterfaceAddress - IPv4InterfaceAddress => difference of the two addresses
	 *
	 * 
	 * @param node
	 * 			Node of the expression.
	 * @return result of the opration.
	 * @throws SQLException
	 * 			if operator is not supported.
	 */
	private Object evaluateAdditive(SQLAdditiveExpression node) throws SQLException {
		// Children alternate operand, operator, operand, and the expression is folded left to
		// right: for 1 + 2 - 3 the result is 1, then 3, then 0.
		Object result = evaluateMultiplicative((SQLMultiplicativeExpression)node.jjtGetChild(0));
		for (int i = 1; i < node.jjtGetNumChildren(); i = i + 2) {
			Node operatorNode = node.jjtGetChild(i);
			Object rightValue = evaluateMultiplicative((SQLMultiplicativeExpression)node.jjtGetChild(i + 1));
			if(operatorNode instanceof SQLplus) {
				
				if(result instanceof IPv4InterfaceAddress && rightValue instanceof Integer) {
					// An address plus an Integer gives an address, computed by
					// IPv4InterfaceAddress.plus.
					result = ((IPv4InterfaceAddress)result).plus((Integer)rightValue);
				}
				else if(result instanceof Integer && rightValue instanceof Integer) {
					// Integer addition wraps on overflow: Integer.MAX_VALUE + 1 gives
					// Integer.MIN_VALUE, not a Long.
					result = (((Integer)result).intValue() + ((Integer)rightValue).intValue());
				}
				else if(result instanceof Long && rightValue instanceof Long) {
					// Addition needs both operands to have the same numeric type; Integer + Long
					// or Long + BigDecimal falls through to the exception.
					result = (Long)result + (Long)rightValue;
				}
				else if(result instanceof BigDecimal && rightValue instanceof BigDecimal) {
					result = ((BigDecimal)result).add((BigDecimal)rightValue);
				}
				else if(result instanceof BigInteger && rightValue instanceof BigInteger) {
					result = ((BigInteger)result).add((BigInteger)rightValue);
				}
				else if((result == null) && (rightValue)==null) {
					result = null;
				}
				else {
					throw new SQLFeatureNotSupportedException(operatorNode.getClass().getName());
				}

			}
			else if(operatorNode instanceof SQLminus) {

				if(result instanceof IPv4InterfaceAddress && rightValue instanceof Integer) {
					result = ((IPv4InterfaceAddress)result).minus((Integer)rightValue);
				}
				else if(result instanceof IPv4InterfaceAddress && rightValue instanceof IPv4InterfaceAddress) {
					// The difference of two addresses is whatever IPv4InterfaceAddress.minus
					// returns for that pair.
					result = ((IPv4InterfaceAddress)result).minus((IPv4InterfaceAddress)rightValue);
				}
 				else if(result instanceof Integer && rightValue instanceof Integer) {
					result = (((Integer)result).intValue() - ((Integer)rightValue).intValue());
				}				
				else if(result instanceof Long && rightValue instanceof Integer) {
					// Long minus Integer gives a Long; the reverse order, Integer minus Long, is
					// rejected.
					result = (Long)result - ((Integer)rightValue).intValue();
				}
				else {
					throw new SQLFeatureNotSupportedException(operatorNode.getClass().getName());
				}

			}
			else {
				throw new SQLFeatureNotSupportedException(getClassName(operatorNode));
			}

		}
		return result;
	}

	/**
	 * evaluateMultiplicative evaluates MultiplicativeExpression nodes.
	 * 
	 * MultiplicativeExpression nodes are: 
	 * - /,*,% 
	 * 
	 * @param node
	 * 			Node of the expression.
	 * @return result of the opration.
	 * @throws SQLException
	 * 			if operator is not supported.
	 */
	private Object evaluateMultiplicative(SQLMultiplicativeExpression node) throws SQLException {
		//Do not remove cast to SimpleNode
		Object result = evaluateUnaryExpression((SimpleNode)node.jjtGetChild(0));
		// Same alternating operand/operator layout as evaluateAdditive; each operand is taken
		// through its toString and parsed as an int, so the String "6" times Integer 7 gives 42.
		for (int i = 1; i < node.jjtGetNumChildren(); i = i + 2) {
			Node operatorNode = node.jjtGetChild(i);
			Object rightValue = evaluateUnaryExpression((SimpleNode)node.jjtGetChild(i + 1));
			if(operatorNode instanceof SQLdivide) {
			// Integer division truncates toward zero, so 7 / 2 = 3 and -7 / 2 = -3; a zero divisor
			// raises ArithmeticException, not SQLException.
			result = (Integer.parseInt(result.toString()) / Integer.parseInt(rightValue.toString()));
			}
			else if(operatorNode instanceof SQLasterisk) {
				result = (Integer.parseInt(result.toString()) * Integer.parseInt(rightValue.toString()));			}
			else if(operatorNode instanceof SQLmodulo) {
				result = (Integer.parseInt(result.toString()) % Integer.parseInt(rightValue.toString()));
			}
			else {
				throw new SQLFeatureNotSupportedException(getClassName(operatorNode));
			}
		}
		return result;
	}

	/**
	 * evaluateUnaryExpression evaluates a unary expression node: numeric primaries,
	 * function calls, sub-selects, nested value expressions and boolean primaries.
	 * 
	 * @param node
	 * 			Node of the expression.
	 * @return result of the operation.
	 * @throws SQLException
	 * 			if node is not supported.
	 */
	private Object evaluateUnaryExpression(SimpleNode childNode) throws SQLException {
		Object result;
		// Each branch handles one kind of leaf or function node; order matters only where one node
		// class could match several of the listed types.
		if(childNode instanceof SQLnumeric_primary) {
			result = evaluateNumericPrimary((SQLnumeric_primary)childNode);
		} else if(childNode instanceof SQLtoString_function) {
			result = evaluateToStringFunction((SQLtoString_function)childNode);
		} else if(childNode instanceof SQLtoLong_function) {
			result = evaluateToLongFunction((SQLtoLong_function)childNode);
		} else if(childNode instanceof SQLcoalesce_function) {
			result = evaluateCoalesceFunction((SQLcoalesce_function)childNode);
		} else if(childNode instanceof SQLjson_array_length_function) {
			// The argument must evaluate to a JsonArray or to null; any other type fails the cast.
			result = evaluateValueExpression((SQLvalue_expression)childNode.jjtGetChild(0));
			
			//a missing array counts as length 0
			result = (result==null) ? 0 : ((JsonArray)result).size();
		} else if(childNode instanceof SQLjson_array_elements_function) {
			// For both json_array_elements variants the JSON path is the second child and the
			// value is the first; the path is built before the value is evaluated.
			JsonPath jsonPath = new JsonPath((SQLjsonPath)childNode.jjtGetChild(1));
			result = evaluateValueExpression((SQLvalue_expression)childNode.jjtGetChild(0));
			
			//a missing value yields null
			result = (result==null) ? null : jsonPath.getChilds(result);
		} else if(childNode instanceof SQLjson_array_elements_text_function) {
			JsonPath jsonPath = new JsonPath((SQLjsonPath)childNode.jjtGetChild(1));
			result = evaluateValueExpression((SQLvalue_expression)childNode.jjtGetChild(0));

			//a missing value yields null
			result = (result==null) ? null : jsonPath.getChildsAsText(result);
		} else if(childNode instanceof SQLarray_to_string_function) {
			result = evaluateArrayToStringFunction((SQLarray_to_string_function)childNode);
		} else if(childNode instanceof SQLposition_function) {
			result = evaluatePositionFunction((SQLposition_function)childNode);
		} else if(childNode instanceof SQLarray_function) {
			// The array literal is carried as one comma-separated string in the node value, and it
			// is split into String elements.
			result = evaluateArrayFunction(((SQLarray_function)childNode).value.toString());
		} else if(childNode instanceof SQLjson_pretty_function) {
			result = evaluateJsonPrettyFunction((SQLjson_pretty_function)childNode);
		} else if(childNode instanceof SQLjson_object_keys) {
			JsonObject value = (JsonObject)evaluateValueExpression((SQLvalue_expression)childNode.jjtGetChild(0));
			// Keys are copied into a new list, so the result does not share the object's key set;
			// the argument must be a non-null JsonObject.
			result = new ArrayList<String>(value.keySet());
		} else if(childNode instanceof SQLselect) {
			// A sub-select node carries its value already set on the node; no evaluation happens
			// here.
			result = childNode.jjtGetValue();
		} else if(childNode instanceof SQLadd_function) {
			result = evaluateAddFunction((SQLadd_function)childNode);
		}else if(childNode instanceof SQLtrunc_function) {
			MacAddress address = (MacAddress) evaluateValueExpression((SQLvalue_expression)childNode.jjtGetChild(0));
			// Truncation keeps the first nine characters of the address's formatted string and
			// pads the rest with zero octets.
			result = MacAddress.create(address.toFormattedString().substring(0,9) + ":00:00:00");
		}
		else if(childNode instanceof SQLis_bit_set_function) {
			result = evaluateIsBitSet((SQLis_bit_set_function)childNode);
		}
		 else if(childNode instanceof SQLhttp) {
			// This branch reads sourceEntry directly, so it needs a constructor that supplies a
			// row.
			result = sourceEntry.getObject(1);		//first column
		}
		else if(childNode instanceof SQLis_not_function) {
			// The operand must evaluate to a non-null Boolean.
			result = !(Boolean)evaluateValueExpression((SQLvalue_expression)childNode.jjtGetChild(0));
		}
		else if(childNode instanceof SQLvalue_expression) {
			result = evaluateValueExpression((SQLvalue_expression)childNode);
		}
		else if(childNode instanceof SQLcontains_function) {
			result = evaluateContainsFunction((SQLcontains_function)childNode);
		}
		else if(childNode instanceof SQLbit_set_or_function) {
			result = evaluateBitSetOrFunction((SQLbit_set_or_function)childNode);
		}
		else if(childNode instanceof SQLin_function) {
			result = evaluateInFunction((SQLin_function)childNode);
		}
		else if(childNode instanceof SQLbit_set_count_function) {
			result = evaluateBitSetCountFunction((SQLbit_set_count_function)childNode);
		}
		else if(childNode instanceof SQLis_null_function) {
			result = evaluateIsNullFunction((SQLis_null_function)childNode);
		}
		else if(childNode instanceof SQLLogical) {
			result = evaluateLogical((SQLLogical)childNode);
		}
		else if(childNode instanceof SQLboolean_primary) {
			result = evaluateBooleanPrimary((SQLboolean_primary)childNode);
		}
		else {
			throw new SQLFeatureNotSupportedException(getClassName(childNode));
		}
		return result;
	}

	/**
	 * The result is 1-based, and 0 means not found, because indexOf's -1 is incremented: "b" in
	 * "abc" gives 2 and "z" gives 0.
	 */
	private int evaluatePositionFunction(SQLposition_function positionNode) throws SQLException {
		SQLvalue_expression value1 = (SQLvalue_expression)positionNode.jjtGetChild(0);
		SQLvalue_expression value2 = (SQLvalue_expression)positionNode.jjtGetChild(1);
		String subString = (String)evaluateValueExpression(value1);
		String string = (String)evaluateValueExpression(value2);
		int i = string.indexOf(subString);
		return ++i;
		}
	
	
	/**
	 * The first child is the list and the second the separator literal; a null list gives an empty
	 * string rather than null, and the separator goes only between items.
	 */
	private String evaluateArrayToStringFunction(SQLarray_to_string_function arrayToStringNode) throws SQLException {
		SQLvalue_expression expr = (SQLvalue_expression) arrayToStringNode.jjtGetChild(0);
		List o = (List) evaluateValueExpression(expr);
		SimpleNode nodeName = (SimpleNode) arrayToStringNode.jjtGetChild(1);
		String sep = nodeName.jjtGetValue().toString();
		StringBuilder sb = new StringBuilder();

		if(o != null) {
			for (Object item : o) {
				if (sb.toString().isEmpty() == false) {
					sb.append(sep);
				}

				sb.append(item.toString());
			}
		}

		return sb.toString();
	}

	private List evaluateArrayFunction(String stringResult) {
			// StringTokenizer skips empty tokens, so "a,,b" gives the two-element list [a, b], and
			// an empty string gives an empty list.
			StringTokenizer st = new StringTokenizer (stringResult,",");
			List lst = new ArrayList<Object>();
			while(st.hasMoreElements()) {
			    lst.add(st.nextToken());
			}
			
		return lst;
	}
	
	/**
	 * Only an Integer column value can be widened to Long; any other type, null included, is
	 * rejected.
	 */
	private Long evaluateToLongFunction(SQLtoLong_function toLongNode) throws SQLException {
		Object value = evaluateColumnName((SQLcolumn_name) toLongNode.jjtGetChild(0));
		Long returnValue;
		if(value instanceof Integer) {
			returnValue = (long)(Integer)value;
		}
		else {
			throw new SQLFeatureNotSupportedException();
		}
		return returnValue;
	}

	/**
	 * Byte arrays become lowercase hex pairs separated by single spaces, so the bytes 0x0A 0xFF
	 * give "0a ff"; Strings and Integers pass through their toString.
	 */
	private String evaluateToStringFunction(SQLtoString_function toStringNode) throws SQLException {
		Object value = evaluateColumnName((SQLcolumn_name) toStringNode.jjtGetChild(0));
		String returnValue;
		if(value instanceof byte[]) {
			
			StringBuilder ret = new StringBuilder();
			
			for(int i=0;i<((byte[])value).length;i++) {
				if(ret.toString().isEmpty() == false) {
					ret.append(" ");
				}
				// The byte is taken unsigned, so 0xF0 comes out as "f0"; values 0..15 get a
				// leading zero.
				String s = Integer.toHexString(((byte[])value)[i] & 0xff);
				if(s.length() == 1) {
					ret.append("0");
				}
				ret.append(s);
			}
			returnValue = ret.toString();
		}
		else if(value instanceof String) {
			returnValue = value.toString();
		}
		else if(value instanceof Integer) {
			returnValue = value.toString();
		}
		else {
			throw new SQLFeatureNotSupportedException();
		}
		return returnValue;
	}
	
	/**
	 * Arguments are evaluated left to right and evaluation stops at the first non-null value, so
	 * later arguments are never evaluated; null comes back only when all of them are null.
	 */
	private Object evaluateCoalesceFunction(SQLcoalesce_function coalesceNode) throws SQLException {
		for(int i = 0; i < coalesceNode.jjtGetNumChildren(); i++) {
			Object value = evaluateBooleanPrimary((SQLboolean_primary)coalesceNode.jjtGetChild(i));
			if(value != null) {
				return value;
			}
		}
		return null;
	}

	/**
	 * The first child is either an integer literal, which must be in hex form to yield a byte[],
	 * or a column holding a byte[]; the second child is the bit index.
	 */
	private Object evaluateIsBitSet(SQLis_bit_set_function childNode) throws SQLException {
		
		byte[] data;
		Node subNode = childNode.jjtGetChild(0);
		if(subNode instanceof SQLinteger) {
			data = (byte []) evaluateInteger((SQLinteger)subNode);
		}
		else {
			data = (byte [])evaluateColumnName((SQLcolumn_name) subNode);
		}
		Number index =  (Number)evaluateValueExpression((SQLvalue_expression)childNode.jjtGetChild(1));
		// The index must fit in an int before it is narrowed; larger values are rejected instead
		// of wrapping.
		if(index.longValue() > Integer.MAX_VALUE) {
			throw new SQLFeatureNotSupportedException();
		}
		// Null data or a negative index gives false instead of an error; an index past the last
		// bit also reads false, since BitSet returns false for unset positions.
		return data != null && index.intValue() >= 0 ? BitSetUtils.toBitSet(data).get(index.intValue()) : false;
	}

	/**
	 * For Strings this is substring containment and for byte arrays contiguous byte containment;
	 * mixed or null arguments are rejected, with the runtime types named in the message.
	 */
	private Object evaluateContainsFunction(SQLcontains_function containsNode) throws SQLException {
		Node childNode1 = containsNode.jjtGetChild(0);
		Node childNode2 = containsNode.jjtGetChild(1);
		Object value1 = evaluateValueExpression((SQLvalue_expression)childNode1);
		Object value2 = evaluateValueExpression((SQLvalue_expression)childNode2);
		if(value1 instanceof String && value2 instanceof String) {
			return value1.toString().contains(value2.toString());
		}
		else if(value1 instanceof byte[] && value2 instanceof byte[]) {
			return contains((byte [])value1, (byte [])value2);
		}
		else {
			throw new SQLFeatureNotSupportedException("contains operator with unsupported arguments, "
					+ "arg1: " + (value1 == null ? "null" : value1.getClass().getName()) + ", "
							+ "arg2: " + (value2 == null ? "null" : value2.getClass().getName()));
		}
	}

	/**
	 * Checks whether pattern occurs as a contiguous run of bytes in data.
	 * 
	 * @param data
	 * @param pattern
	 * @return boolean
	 */
	private static boolean contains(final byte[] data, final byte[] pattern) {
	    int i = 0, j = 0;
	    // An empty pattern is contained in any data, including empty data.
	    if (pattern.length == 0) return true;
	    // Example: data {1,2,1,3} and pattern {1,3}. At i=0 the 1 matches and j becomes 1; at i=1
	    // the 2 fails, so i goes back by j to 0 and the loop moves to 1; at i=2 the 1 matches
	    // again; at i=3 the 3 matches and j becomes 2; the loop ends and the final check returns
	    // true.
	    while (i + 1 <= data.length) {
	        if (j == pattern.length) return true;
	        if (data[i] == pattern[j]) {
	            j += 1;
	            if (j > pattern.length) return false;
	        } else {
	            // restart one byte after the start of the failed match
	            i -= j;
	            j = 0;
	        }
	        i += 1;
	    }
	    // This check catches a match that ends on the last byte of data, after which the loop
	    // exits before testing j.
	    if (j == pattern.length) return true;
	    return false;
	}

	/**
	 * Returns true when any of the listed bit positions is set in the value: set bits {1,3} tested
	 * against positions 2 and 3 give true. A null value gives false.
	 */
	private Object evaluateBitSetOrFunction(SQLbit_set_or_function bitSetOrNode) throws SQLException
	{
		Node subNode = bitSetOrNode.jjtGetChild(0);
		BitSet bits = new BitSet();
		if(subNode instanceof SQLvalue_expression) {
			Object v = evaluateValueExpression((SQLvalue_expression)subNode);

			if(v instanceof String) {
				String stringValue = v.toString();
				// The first three characters of a String value are skipped before the rest is
				// parsed as an OctetString.
				OctetString os = OctetString.create(stringValue.substring(3));
				bits = os.toBitSet();				
			}
			else if(v instanceof byte[]) {
				bits = BitSetUtils.toBitSet((byte[])v);
			}
			else {
				if(v==null) {
					return false;
				}
				else {
					throw new SQLFeatureNotSupportedException();
				}
			}
			BitSet mask = new BitSet();
			SQLinteger integerNode;
			for(int i = 1; i < bitSetOrNode.jjtGetNumChildren(); i++) {
				 integerNode =  (SQLinteger)bitSetOrNode.jjtGetChild(i);
				// Every child after the first is an integer literal naming one bit position to
				// test; a hex literal fails parseInt.
				mask.set(Integer.parseInt(integerNode.jjtGetValue().toString()));
			}

			return bits.intersects(mask);

		}
		else {
			throw new SQLFeatureNotSupportedException();
		}
	}

	private Object evaluateInFunction(SQLin_function inNode) throws SQLException
	{
		Node subNode = inNode.jjtGetChild(0);
		if(subNode instanceof SQLvalue_expression) {
			// The tested value must be a non-null Integer; it is compared with each decimal
			// integer literal in order, and the first match returns true.
			int para1 = (Integer)evaluateValueExpression((SQLvalue_expression)subNode);
			for(int i = 1; i < inNode.jjtGetNumChildren(); i++) {
				SQLinteger integerNode =  (SQLinteger)inNode.jjtGetChild(i);
				int v = Integer.parseInt(integerNode.jjtGetValue().toString());
				if(v==para1) {
					return true;
				}
			}
			return false;
		}
		
		else {
			throw new SQLFeatureNotSupportedException();
		}
	}

	
	/**
	 * Counts the set bits of a String value (first three characters skipped, the rest parsed as an
	 * OctetString) or of a byte array; null or any other type is rejected.
	 */
	private Object evaluateBitSetCountFunction(SQLbit_set_count_function bitSetCountNode) throws SQLException
	{
		Node subNode = bitSetCountNode.jjtGetChild(0);
		if(subNode instanceof SQLvalue_expression) {
			Object v =  evaluateValueExpression((SQLvalue_expression)subNode);
			int bitSetCount;
			if(v instanceof String) {
				bitSetCount = OctetString.create(v.toString().substring(3)).toBitSet().cardinality();
			}
			else if(v instanceof byte[]) {
				bitSetCount = BitSetUtils.toBitSet((byte[])v).cardinality();
			}
			else {
				throw new SQLFeatureNotSupportedException();
			}
			return bitSetCount;
		}
		
		else {
			throw new SQLFeatureNotSupportedException();
		}
	}

	
	@SuppressWarnings("rawtypes")
	private Object evaluateIsNullFunction(SQLis_null_function isNullNode) throws SQLException
	{
		// Only a plain column name is accepted; an expression argument is rejected even if it
		// could be null.
		Node subNode = isNullNode.jjtGetChild(0);
		if(subNode instanceof SQLcolumn_name) {
			Object value = evaluateColumnName((SQLcolumn_name)subNode);
			return value == null;
		}
		
		else {
			throw new SQLFeatureNotSupportedException();
		}
	}

	private static Object evaluateCharString(SQLCharString charStringNode) {
		return charStringNode.jjtGetValue();
	}

	/**
	 * Evaluates the primary value, then applies an optional cast from the second child; the cast
	 * name picks the conversion, and any cast name not listed is rejected.
	 */
	private Object evaluateNumericPrimary(SQLnumeric_primary node) throws SQLException {
		Object value = evaluateValueExpressionPrimary((SQLvalue_expression_primary)node.jjtGetChild(0));
		if(node.jjtGetNumChildren() > 1) {
			SQLcast castNode = (SQLcast)node.jjtGetChild(1);
			SQLnewTypeVar newTypeVarNode = (SQLnewTypeVar)castNode.jjtGetChild(0);
			String newType = newTypeVarNode.jjtGetValue().toString();

			switch(newType) {
			case "json":
				// JSON casts parse the value's text; text that the reader rejects falls back to an
				// Integer if it parses as one, and otherwise stays plain text.
				try (JsonReader jsonReader = Json.createReader(new StringReader(value.toString()))) {
					value = jsonReader.read();
				}
				catch(JsonParsingException e) {
					try {
						value = Integer.parseInt(value.toString());
					} catch (NumberFormatException e1) {
						value = value.toString();
					}
				}
				break;
			case "text":
				value = value.toString();
				break;
			case "inet":
				// The inet, macAddr, timestamp and date casts all parse the value's toString, so
				// their accepted text formats are those of the target type's parser.
				value = new IPv4InterfaceAddress(value.toString()); 
				break;
			case "macAddr":
				value = new MacAddress(value.toString());
				break;
			case "timestamp":
				value = java.sql.Timestamp.valueOf(value.toString());
				break;
			case "date":
				value = java.sql.Date.valueOf(value.toString());
				break;
			case "xml":
				// A value that is already a Document passes through; null is rejected; other
				// values are parsed with xmlHelper, which is set only by the XmlDocHelper
				// constructors, and parse errors come back wrapped in SQLException.
				if(! (value instanceof Document)) {
					try {
						if(value == null) { 
							throw new SQLException();
						}
						value = xmlHelper.parseDocument(value.toString());
					} catch (hmi.dom.base.ParseException e) {
						throw new SQLException(e);
					}
				}
				break;
			default:
				throw new SQLFeatureNotSupportedException(newType);				
			}
			//TODO: braucht man eine Prüfung, ob JSONPath für einen Long-Wert überhaupt funktioniert?

			if(castNode.jjtGetNumChildren() > 0) {
				// When the cast carries a JSON path, it is applied to the converted value, so a
				// path is always evaluated on the result of the cast.
				value = new JsonPath((SQLjsonPath)castNode.jjtGetChild(1)).getResult(value);
			}
		}

		return value;
	}

	private Object evaluateValueExpressionPrimary(SQLvalue_expression_primary valueExpressionPrimaryNode) throws SQLException {
		Object result;
		Node childNode = valueExpressionPrimaryNode.jjtGetChild(0);
		// The primary is either a literal or a column reference; any other child throws an
		// unchecked UnsupportedOperationException instead of an SQLException.
		if(childNode instanceof SQLasn1Value) {
			result = evaluateAsn1Value((SQLasn1Value)childNode);
		} else if(childNode instanceof SQLcolumn_reference) {
			result = evaluateColumnReference((SQLcolumn_reference)(childNode));
		} else {
			throw new UnsupportedOperationException(getClassName(childNode));
		}
		return result;
	}

	private static Object evaluateAsn1Value(SQLasn1Value node) throws SQLException {
		Object result;
		result = node.jjtGetValue(); //Ausprogrammierte Werte in Grammatik, z.B. true, false
		// The child node is inspected only when the node carries no value of its own.
		if(result == null) {
			SimpleNode childNode = (SimpleNode)node.jjtGetChild(0);
			if(childNode instanceof SQLinteger) {
				result = evaluateInteger((SQLinteger)childNode);
			}
			else if(childNode instanceof SQLCharString) {
				result = evaluateCharString((SQLCharString)childNode);
			}
			else if(childNode instanceof SQLtrue_para) {
				result = true;
			}
			else if(childNode instanceof SQLwildcard) {
				// A wildcard yields the node's own stored value, which is not interpreted here.
				result = childNode.jjtGetValue(); //instanceof String, evtl 'null'
			}
			else if(childNode instanceof SQLfalse_para) {
				result = false;
			}
			else if(childNode instanceof SQLnullValue) {
				result = null;
			}
			else if(childNode instanceof SQLbytea) {
				
				
				// A bytea literal skips its first three characters and reads the rest as hex
				// pairs: a 7-character literal yields 2 bytes, taken from characters 3-4 and 5-6.
				String s = ((SQLbytea)childNode).jjtGetValue().toString();
				byte [] data = new byte[(s.length()-3) /2];
				int pos = 0;
				for(int i=3;i<s.length();i+=2) {
					data[pos] = (byte)Integer.parseInt(s.substring(i, i+2), 16);
					++pos;
				}
				result = data;
			}
			else {
				throw new SQLFeatureNotSupportedException(getClassName(childNode));
			}
		}
		return result;
	}

	private static Object evaluateInteger(SQLinteger integerNode) {
		String value = integerNode.jjtGetValue().toString();
		Object result;
		// A literal starting with "x" becomes a byte array with one byte per hex pair after the x:
		// "x0aff" (length 5) gives 5/2 = 2 bytes, 0x0A and 0xFF.
		if(value.startsWith("x")) {
			byte [] data = new byte[value.length() / 2];
			for(int i=0;i<data.length;i++) {
				byte v = (byte)Integer.parseInt(value.substring((i*2)+1, (i*2)+3), 16);
				data[i] = (byte)(v < 0 ? v + 256 : v);
			}
			result = data;
		}
		else {
			// Anything else is parsed as a decimal int; a value outside the int range throws
			// NumberFormatException.
			result = Integer.parseInt(value);
		}
		return result;
	}
	/**
	 * Widens an Integer to long and passes a Long through; any other type fails the Integer cast.
	 */
	private long getLongValue(final Object value) {
		return value instanceof Long ? (Long)value : ((Integer)value).longValue();
	}

	/**
	 * Bitwise operations on both operands widened to long, so Integer and Long operands mix
	 * freely: 6 & 3 = 2, 6 | 3 = 7, 6 ^ 3 = 5; the result is always a Long.
	 */
	private Object evaluateLogicalExpression(SQLLogicalExpression node) throws SQLException {
		Object op1 = evaluateLogical(node.jjtGetChild(0));
		Object op2 = evaluateLogical(node.jjtGetChild(1));
		String op = node.jjtGetValue().toString();
		Object result;
		switch(op) {
		case "&": result = getLongValue(op1) & getLongValue(op2); break;
		case "|": result = getLongValue(op1) | getLongValue(op2); break;
		case "^": result = getLongValue(op1) ^ getLongValue(op2); break;
		default:
			throw new SQLFeatureNotSupportedException();
		}
		return result;
	}

	/**
	 * Operand evaluation for bitwise expressions, where each side is either arithmetic or a
	 * comparison.
	 */
	private Object evaluateLogical(Node node) throws SQLException {
		Object result;
		if(node instanceof SQLAdditiveExpression) {
			result = evaluateAdditive((SQLAdditiveExpression)node);
		}
		else if(node instanceof SQLRelational) {
			result = evaluateRelational((SQLRelational)node);
		}
		else {
			throw new SQLFeatureNotSupportedException(getClassName(node));
		}
		return result;
	}

	/**
	 * AND and OR are applied strictly left to right with equal precedence, so true OR x AND false
	 * is (true OR x) AND false, which is false.
	 */
	private Object evaluateLogical(SQLLogical node) throws SQLException {
		Node op;
		SQLboolean_primary childNode1 = (SQLboolean_primary)node.jjtGetChild(0);
		Boolean result = (Boolean)evaluateBooleanPrimary(childNode1);
		for(int i = 1; i < node.jjtGetNumChildren(); i = i + 2) {
			op = node.jjtGetChild(i);
			SQLboolean_primary childNode2 = (SQLboolean_primary)node.jjtGetChild(i + 1);
			if(op instanceof SQLand) {
				// && and || short-circuit, so the right operand is not evaluated once the result
				// is decided; each operand must evaluate to a Boolean.
				result = result && (Boolean)evaluateBooleanPrimary(childNode2);
			}
			else if(op instanceof SQLor) {
				result = result || (Boolean)evaluateBooleanPrimary(childNode2);
			}
			else {
				throw new SQLFeatureNotSupportedException(getClassName(op));
			}
		}
		return result;
	}

	/**
	 * The condition's first child must yield a Boolean; a bitwise expression passes only if its
	 * result casts to Boolean.
	 */
	public boolean evaluateSearchCondition(final SQLsearch_condition searchConditionNode) throws SQLException {
		if (searchConditionNode != null) {
			Node n = searchConditionNode.jjtGetChild(0);
			if (n instanceof SQLboolean_primary) {
				return (Boolean) evaluateBooleanPrimary((SQLboolean_primary) n);
			} else if (n instanceof SQLLogicalExpression) {
				return (Boolean) evaluateLogicalExpression((SQLLogicalExpression) n);
			} else if (n instanceof SQLLogical) {
				return (Boolean) evaluateLogical((SQLLogical) n);
			}
			throw new SQLException(getClassName(n));
		}
		// A missing condition, such as a query without a filter, accepts every row.
		return true;
	}

	/**
	 * A boolean primary, a predicate and a comparison predicate each forward to their first child,
	 * so all three amount to evaluating one value expression.
	 */
	private Object evaluateBooleanPrimary(SQLboolean_primary booleanPrimaryNode) throws SQLException {
		return evaluatePredicate((SQLpredicate)booleanPrimaryNode.jjtGetChild(0));
	}

	private Object evaluatePredicate(SQLpredicate predicateNode) throws SQLException {
		return evaluateComparisonPredicate((SQLcomparison_predicate)predicateNode.jjtGetChild(0));
	}

	private Object evaluateComparisonPredicate(SQLcomparison_predicate comparisonPredicateNode) throws SQLException {
		return evaluateValueExpression((SQLvalue_expression)comparisonPredicateNode.jjtGetChild(0));
	}

	private Object evaluateAddFunction(SQLadd_function addNode) throws SQLException {
		String returnValue;
		String charStringValue = evaluateCharString((SQLCharString) addNode.jjtGetChild(0)).toString();
		String addValue = null;
		Node childNode = addNode.jjtGetChild(1);
		if(childNode instanceof SQLinteger) {
			addValue = evaluateInteger((SQLinteger)childNode).toString();
		}
		else if(childNode instanceof SQLcolumn_name) {
			addValue = evaluateColumnName((SQLcolumn_name) childNode).toString();
		}
		else {
			throw new SQLFeatureNotSupportedException(getClassName(childNode));
		}
		returnValue = charStringValue + "." + addValue;

		return returnValue; 
	}

	/**
	 * Column names resolve through an actual identifier to a regular identifier; any other child
	 * is rejected.
	 */
	private Object evaluateColumnName(SQLcolumn_name columnNameNode) throws SQLException {
		Object returnValue;
		Node childNode = columnNameNode.jjtGetChild(0);
		if(childNode instanceof SQLactual_identifier) {
			returnValue = evaluateActualIdentifier((SQLactual_identifier)childNode);
		}
		else {
			throw new SQLFeatureNotSupportedException(getClassName(childNode));
		}
		return returnValue;
	}

	private Object evaluateActualIdentifier(SQLactual_identifier actualIdentifierNode) throws SQLException {
		Object returnValue;
		Node childNode = actualIdentifierNode.jjtGetChild(0);
		if(childNode instanceof SQLregular_identifier) {
			returnValue = evaluateRegularIdentifier((SQLregular_identifier)childNode);
		}
		else {
			throw new SQLFeatureNotSupportedException(getClassName(childNode));
		}
		return returnValue;
	}

	/**
	 * Gives "null" for a null argument, so error messages can name the operand types safely.
	 */
	private static String getClassName(final Object object) {
		return object == null ? "null" : object.getClass().getName();
	}

	private Object evaluateRegularIdentifier(SQLregular_identifier regularIdentifierNode) throws SQLException {
		
		// The identifier value is a two-element name array; ColumnName receives its elements in
		// reverse order.
		String [] name = (String [])regularIdentifierNode.jjtGetValue();
		ColumnName colName = new ColumnName(name[1], name[0]);
		Object result;
		NavigableResultSetImpl.EntryImpl sourceEntryImpl = (NavigableResultSetImpl.EntryImpl)sourceEntry;
		ResultMetaDataImpl metaData = (ResultMetaDataImpl)sourceEntryImpl.getOuter().getMetaData();
		
		// The source row wins when its result set's metadata knows the column; otherwise the name
		// is looked up in outerEntry.
		if(metaData.hasColumnName(colName)) {
			result = sourceEntry.getObject(colName.getName());
		}
		else {
			result = outerEntry.getObject(colName.getName());
		}
		
		return result;
	}

	/**
	 * Resolves a column through a JsonIdentifier, which can also carry a JSON path applied to the
	 * column value; the lookup goes to the source row, then the outer row, and falls back to the
	 * MIB entry when there is no source row.
	 */
	private Object evaluateColumnReference(SQLcolumn_reference  columnReferenceNode) throws SQLException {
		Object result;

		SQLcolumn_name columnNameNode = (SQLcolumn_name) columnReferenceNode.jjtGetChild(0);

		SQLactual_identifier actualIdentifierNode = (SQLactual_identifier) columnNameNode.jjtGetChild(0);
		SimpleNode regularIdentifierNode = (SimpleNode) actualIdentifierNode.jjtGetChild(0);
		JsonIdentifier jsonIdentifier = new JsonIdentifier(regularIdentifierNode);
		try { 

			if(sourceEntry != null) {
				NavigableResultSetImpl.EntryImpl sourceEntryImpl = (NavigableResultSetImpl.EntryImpl)sourceEntry;
				ResultMetaDataImpl metaData = (ResultMetaDataImpl)sourceEntryImpl.getOuter().getMetaData();
				String name = jsonIdentifier.getName();

				// A JSON path is applied only to values from the source row; a value found in the
				// outer row is returned as it is.
				if(metaData.hasColumnName(name)) {
					result = jsonIdentifier.getResult(sourceEntry.getObject(name));
				} else if(outerEntry == null) {
					// A name that the source row lacks cannot be resolved without an outer row, so
					// this case is reported instead of dereferencing null.
					throw new SQLFeatureNotSupportedException("OuterEntry is NULL, lookup name is " + name);
				}
					else {
					result = outerEntry.getObject(name);
				}
				


			}
			else {
				// For MIB rows the raw attribute value is converted by SQLUtils according to the
				// attribute's syntax in the table definition.
				result = SQLUtils.convert2SQLType(sourceMibTableEntry.getValue(jsonIdentifier.columnName),  sourceMibTableEntry.getMibTable().getAttribute(jsonIdentifier.columnName).getSyntax());
			}
		}
		catch(IllegalArgumentException e) {
			// An IllegalArgumentException from any lookup above is retried against the outer row
			// using the identifier's column name, with the JSON path applied to that value.
			result = jsonIdentifier.getResult(outerEntry.getObject(jsonIdentifier.columnName)); //TODO: hacky hack - geht nur für 2 Ebenen des JSON-Analyse
		}
		return result;
	}

	/**
	 * Renders a JSON object or array as a pretty-printed string; the argument must evaluate to a
	 * JsonStructure, and the writer is closed before the text is read back.
	 */
	private Object evaluateJsonPrettyFunction(SQLjson_pretty_function jsonPrettyNode) throws SQLException {
		JsonStructure result = (JsonStructure)evaluateValueExpression((SQLvalue_expression)jsonPrettyNode.jjtGetChild(0));
		StringWriter out = new StringWriter();
		Map<String, Boolean> config = new HashMap<String, Boolean>();
		config.put(JsonGenerator.PRETTY_PRINTING, true);
		JsonWriterFactory writerFactory = Json.createWriterFactory(config);


		try (JsonWriter writer = writerFactory.createWriter(out)) {
		    writer.write(result);
		}

		return out.toString();


	}
}
