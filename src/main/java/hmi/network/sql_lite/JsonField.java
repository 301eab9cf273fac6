/*
 * One step of a JSON path: a key or array index held as text, plus a mode that decides which JSON
 * value kinds the step accepts and how it converts them. getChild moves from an object by key or
 * from an array by index, get moves from an object only, and both pass the reached value through
 * cast. Text mode yields Java strings. JsonObject mode keeps objects, arrays and strings and turns
 * true/false into Boolean. JsonObjectByPath accepts only objects and TextByPath only numbers, and
 * any other kind raises SQLFeatureNotSupportedException.
 */
package hmi.network.sql_lite;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

class JsonField {

    private final String identifier;
    private final Field field;

    static enum Field {
        JsonObject, Text, JsonObjectByPath, TextByPath
    }

    JsonField(Field field, String identifier) {
        this.field = field;
        this.identifier = identifier;
    }

    /**
     * The mode comes from the class of the parser node; any other node, or null, is rejected.
     */
    JsonField(Node typeNode, String id) throws SQLException {

        if (typeNode instanceof SQLasText) {
            field = Field.Text;
        } else if (typeNode instanceof SQLasJsonObject) {
            field = Field.JsonObject;
        } else if (typeNode instanceof SQLasJsonObjectByPath) {
            field = Field.JsonObjectByPath;
        } else if (typeNode instanceof SQLasTextByPath) {
            field = Field.TextByPath;
        } else {
            throw new SQLFeatureNotSupportedException(typeNode == null ? "undefined for NULL" : typeNode.getClass().getName());
        }
        this.identifier = id;
    }

    /**
     * Throws ClassCastException when the value is not an object; a missing key gives null, which
     * cast returns as it is.
     */
    Object get(JsonValue jsonValue) throws SQLFeatureNotSupportedException {
        return cast(((JsonObject) jsonValue).get(identifier));

    }

    Object getChild(Object result) throws SQLFeatureNotSupportedException {
        if (result instanceof JsonValue) {
            JsonValue value = (JsonValue) result;
            switch (value.getValueType()) {
                case OBJECT:
                    value = ((JsonObject) result).get(identifier);
                    break;
                case ARRAY:
                    // The identifier is parsed as a decimal index, e.g. "2" picks the third
                    // element; non-numeric text throws NumberFormatException.
                    value = ((JsonArray) result).get(Integer.parseInt(identifier));
                    break;
                default:
                    throw new SQLFeatureNotSupportedException("Value type not supported: " + value.getValueType());
            }
            result = cast(value);
        } else {
            throw new SQLFeatureNotSupportedException(result == null ? "null" : result.getClass().getName());
        }

        return result;
    }

    private Object cast(JsonValue result) throws SQLFeatureNotSupportedException {
        Object _result = result;
        // Null passes through unchanged in every mode.
        if (result == null) {
            return _result;
        }
        switch (field) {
            case Text:
                if (result instanceof JsonString) {
                    _result = ((JsonString) result).getString();
                } else if (result instanceof JsonNumber) {
                    // Numbers become their plain decimal text, e.g. 12 -> "12", 12.7 -> "12.7".
                    _result = ((JsonNumber) result).bigDecimalValue().toPlainString();
                } else if (result instanceof JsonObject) {
                    // Objects become their JSON text, while arrays, booleans and JSON null are
                    // rejected in this mode.
                    _result = ((JsonObject) result).toString();
                } else {
                    throw new SQLFeatureNotSupportedException(result.getClass().getName());
                }
                break;
            case JsonObject:
                // Strings stay JsonString here rather than becoming a Java String; numbers and
                // JSON null fall through to the exception.
                if (result instanceof JsonObject || result instanceof JsonArray || result instanceof JsonString) {
                    _result = result;
                } else if (result.getValueType() == JsonValue.ValueType.FALSE) {
                    _result = false;
                } else if (result.getValueType() == JsonValue.ValueType.TRUE) {
                    _result = true;
                } else {
                    throw new SQLFeatureNotSupportedException(result.getClass().getName());

                }
                break;
            case JsonObjectByPath:
                if (result instanceof JsonObject) {
                    _result = result;
                } else {
                    throw new SQLFeatureNotSupportedException(result.getClass().getName());

                }
                break;
            case TextByPath:
                if (result instanceof JsonNumber) {
                    // Only numbers are accepted, and they are converted as in Text mode, e.g. 3.50
                    // -> "3.50".
                    _result = ((JsonNumber) result).bigDecimalValue().toPlainString();
                } else {
                    throw new SQLFeatureNotSupportedException(result.getClass().getName());

                }
                break;
            default:
                throw new SQLFeatureNotSupportedException(field.name());
        }
        return _result;
    }

    @Override
    public String toString() {
        return identifier + " (" + field.toString() + ")";
    }
}
