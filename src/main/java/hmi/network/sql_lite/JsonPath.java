/*
 * Turns a parsed JSON path into an ordered list of JsonField steps and applies them to values. The
 * path node's children come in pairs: a type node, then a key, index or text-array node. getResult
 * walks a single value through the steps with JsonField.getChild. getChilds and getChildsAsText
 * flatten a JsonArray, or an ArrayList of JsonArrays, into one list; getChilds applies the steps
 * to each element with JsonField.get, and getChildsAsText turns each element into text.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.json.JsonArray;
import javax.json.JsonString;
import javax.json.JsonValue;

class JsonPath {

    
    private final List<JsonField> path = new ArrayList<>();

    JsonPath(SQLjsonPath jsonPath) throws SQLException {
        // Steps by 2: child j is the type node and child j+1 the key or index it applies to.
        for (int j = 0; j < jsonPath.jjtGetNumChildren(); j += 2) {
            Node typeNode = jsonPath.jjtGetChild(j);
            SimpleNode node = (SimpleNode) jsonPath.jjtGetChild(j + 1);
            if (node instanceof SQLjsonNode || node instanceof SQLarrayIndex) {
                String id = node.jjtGetValue().toString();
                path.add(new JsonField(typeNode, id));

            } else if (node instanceof SQLtextArray) {
                String id = node.jjtGetValue().toString();
                // The first and last characters are dropped and the rest is split on commas. Every
                // part but the last becomes a JsonObject step, and the last takes the type node's
                // mode, e.g. "{a,b,c}" gives a and b in JsonObject mode and then c. If there are
                // no parts, nextToken throws NoSuchElementException.
                StringTokenizer st = new StringTokenizer(id.substring(1, id.length() - 1), ",");
                String s;
                while (true) {
                    s = st.nextToken();
                    if (st.hasMoreTokens()) {
                        path.add(new JsonField(JsonField.Field.JsonObject, s));
                    } else {
                        break;
                    }
                }
                path.add(new JsonField(typeNode, s));
            } else {
                throw new SQLFeatureNotSupportedException(node == null ? "NULL" : node.getClass().getName());
            }

        }

    }

    Object getResult(Object result) throws SQLException {
        for (JsonField field : path) {
            // Uses getChild, so a step can enter an object by key or an array by index.
            result = field.getChild(result);
        }
        return result;
    }

    /**
     * Flattens array values. With an empty path the elements are returned as they are; otherwise
     * the path's fields are applied one after another to every element.
     */
    List getChilds(Object value) throws SQLException {
        List returnList = new ArrayList<>();
        // Each list element must be a JsonArray or null; anything else throws ClassCastException.
        if (value instanceof ArrayList) {
            if (path.isEmpty()) {
                for (Object o : (ArrayList) value) {
                    JsonArray v = (JsonArray) o;
                    if (v != null) {
                        returnList.addAll(v);
                    }
                }
            } else {
                // The path fields are chained on each element, as in the JsonArray branch below;
                // null entries in the list are skipped, as in the empty-path branch above.
                for (Object o : (ArrayList) value) {
                    JsonArray v = (JsonArray) o;
                    if (v != null) {
                        for (JsonValue _o : v) {
                            Object r = _o;
                            for (JsonField field : path) {
                                // JsonField.get reads only object keys, so the steps here cannot
                                // index into arrays.
                                r = field.get((JsonValue) r);
                            }
                            returnList.add(r);
                        }
                    }
                }
            }
        } else if (value instanceof JsonArray) {
            for (Object _v : (JsonArray) value) {
                Object v = _v;
                for (JsonField field : path) {
                    v = field.get((JsonValue) v);
                }
                returnList.add(v);
            }
        } else {
            throw new SQLFeatureNotSupportedException("Value type is not supported: " + (value == null ? "NULL" : value.getClass().getName()));
        }

        return returnList;
    }

    List getChildsAsText(Object value) throws SQLException {
        List returnList = new ArrayList<>();
        if (value instanceof ArrayList) {
            // For a list, the path check comes first. For a single array it happens per element,
            // so an empty array passes with any path.
            if (!path.isEmpty()) {
                throw new SQLFeatureNotSupportedException();
            }
                for (Object o : (ArrayList) value) {
                    JsonArray v = (JsonArray) o;
                    if (v != null) {
                        for (JsonValue _o : v) {
                            if (_o == null) {
                                throw new SQLFeatureNotSupportedException();
                            } else {
                                // Strings are given without quotes and other values as their JSON
                                // text, e.g. the number 5 -> "5".
                                returnList.add(_o instanceof JsonString ? ((JsonString) _o).getString() : _o.toString());
                            }
                        }
                    }
                }

       
        } else if (value instanceof JsonArray) {
            for (Object _v : (JsonArray) value) {
                if (_v == null) {
                    throw new SQLFeatureNotSupportedException();
                } else {
                    if (!path.isEmpty()) {
                        throw new SQLException("Path not allowed for string type");
                    }
                    returnList.add(_v instanceof JsonString ? ((JsonString) _v).getString() : _v.toString());
                }
            }
        } else {
            throw new SQLFeatureNotSupportedException("Value type is not supported: " + (value == null ? "NULL" : value.getClass().getName()));

        }

        return returnList;
    }


    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        for (JsonField field : path) {
            // The separator goes only between steps, so an empty path prints as "".
            if (!sb.toString().isEmpty()) {
                sb.append("=>");
            }
            sb.append(field);
        }
        return sb.toString();
    }

}
