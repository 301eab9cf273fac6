package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.dom.base.XmlDocHelper;
import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.HttpClientChannel;
import hmi.network.http.tunnel.HttpTunnelMessage;
import hmi.network.mib.table.ClientChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.stream.JsonParsingException;

abstract class SQLJsonRpcDataProvider extends SQLDataProviderAdapter {

    /** The LOGGER instance which prints out runtime information. */
    static final Logger LOGGER = Logger.getLogger("SQL.JSON_RPC");

    /** Constant containing the endpoint we talk to. */
    private static final String PATH_JSON_RPC = "/json_rpc";

    /** Content type of {@value #PATH_JSON_RPC} endpoint. */
    private static final String CONTENT_TYPE = "application/json";

    /** Our channel to our RPC provider. */
    final ClientChannel clientChannel;

    /** List of received JSON-RPC results (plain json response), written to a log file on commit. */
    final Map<String, JsonValue> commitTableList = new HashMap<>();

    /**
     * Standard constructor to create a {@link SQLJsonRpcDataProvider} object which provides all neccessary informations to communicate
     * with the JSON-RPC server.
     *
     * @param xmlDocHelper
     *            The document helper.
     * @param clientChannel
     *            The provider to the JSON-RPC implementation.
     * @param propInfo
     *            The information properties with additional informations.
     */
    SQLJsonRpcDataProvider(XmlDocHelper xmlDocHelper, ClientChannel clientChannel, Map<String, Object> propInfo) {
        super(xmlDocHelper, propInfo);
        // The native provider is the default. setJsonSpecProvider replaces it, and the statement
        // builders that use getMetaData need that replacement.
        metaData = new NativeJsonRpcProvider();
        this.clientChannel = clientChannel;
    }

    /**
     * Writes the collected JSON-RPC results to a log file if logging on commit is enabled.
     *
     */
    @Override
    @GwtIncompatible
    public void commit() throws SQLException {
        if (isLogWriteOnCommitEnabled()) {
            try {
                Object logFileName = propInfo.get(DATA_ON_COMMIT_FILENAME);

                File tempfile = null;
                // An explicit "dataOnCommitFilename" wins over the temp file. With neither set nor
                // an HttpClientChannel, nothing is written, but the list is still cleared.
                if (logFileName != null) {
                    tempfile = new File(logFileName.toString());
                } else if (clientChannel instanceof HttpClientChannel) {
                    // The remote host name plus "-" becomes the temp-file prefix. createTempFile
                    // needs a prefix of at least three characters.
                    tempfile = File.createTempFile(((InetSocketAddress) ((HttpClientChannel) clientChannel).getRemoteSocketAddress()).getHostString() + "-", ".cfg");
                }

                if (tempfile != null) {
                    JsonRpcWriter writer = new JsonRpcWriter(commitTableList);
                    try (FileOutputStream fos = new FileOutputStream(tempfile)) {
                        writer.write(fos);
                    }
                }
            } catch (Exception e) {
                throw new SQLException("Error on write log file", e);
            } finally {
                // The collected results are dropped even when writing fails, so a failed commit
                // does not carry them into the next commit's log.
                commitTableList.clear();
            }
        }
    }

    /**
     * Checks the received message for a possible error. Some endpoints - like method "record.write" send the update be sending back the
     * updated row. Some endpoints only return simple text or the newly created ID in the result field and an error field if something is
     * not correct. So we have up to three different coding to check here. This is a sort of hack/workaround.
     *
     * @param received
     *            The received json string.
     * @throws SQLException
     *             If an error occured an {@link SQLException} is thrown.
     */
    void checkReceivedMessage(String received) throws SQLException {
        try (JsonReader parser = Json.createReader(new StringReader(received))) {
            JsonObject mainObject = (JsonObject)parser.read();
            // Only the "error" field is inspected here. The shape of "result" varies per endpoint
            // and is not checked.
            if (mainObject.containsKey("error")) {
                JsonValue error = mainObject.get("error");
                // some endpoints return result = null and error field != null
                if (!error.getValueType().equals(JsonValue.ValueType.NULL)) {
                    // "error": { "message": "null not found", "code": 10006 }
                    if (error instanceof JsonObject) {
                        // The error object must carry both "code" and "message". The JSON library
                        // throws if either is missing or has another type.
                        JsonObject errorObject = (JsonObject)error;
                        int errorCode = errorObject.getInt("code");
                        String errorMessage = errorObject.getString("message");
                        throw new SQLJsonRequestException(errorCode, errorMessage);
                    } else {
                        // We should never get here.
                        throw new SQLDataException();
                    }
                }
            }
        }
    }

    /**
     * The return inside try-with-resources runs after the writer is closed, which flushes all
     * output. Closing a ByteArrayOutputStream has no effect, so the returned bytes stay readable.
     */
    private static ByteArrayOutputStream jsonToString(JsonObjectBuilder completeBuilder) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try (JsonWriter jsonWriter = Json.createWriter(outStream)) {
            jsonWriter.write(completeBuilder.build());
            return outStream;
        }
    }

    /**
     * The params array is built in a fixed order: the object of key columns (only when not empty),
     * then positional key values, then one object with all remaining columns last.
     */
    ByteArrayOutputStream buildInsertIntoStmt(InsertIntoStmt insertIntoStmt) throws SQLException, SQLFeatureNotSupportedException {


        JsonObjectBuilder paramBuilder = Json.createObjectBuilder();
        JsonArrayBuilder paramsBuilder = Json.createArrayBuilder();

        String getMethodName = changeExtension(insertIntoStmt.getFullyQualifiedTableName(), "get");

        List<String> keyList = metaData.getKeys(getMethodName);

        JsonObjectBuilder multipleKeyBuilder = Json.createObjectBuilder();
        for (AbstractStmt.Value value : insertIntoStmt.getValues()) {
            // Key membership is looked up under the "get" method's name, not the insert method's,
            // because the key description belongs to the query method.
            if (getMetaData().isPartOfKey(getMethodName, value.getName())) {
                if (value.getValue() instanceof String) {
                    multipleKeyBuilder.add(value.getName(), value.getValue().toString());
                } else if (value.getValue() instanceof Number) {
                    addNumericValue(insertIntoStmt.getFullyQualifiedTableName(), value, multipleKeyBuilder);
                } else {
                    throw new SQLFeatureNotSupportedException("For keys only strings/integer are supported");
                }
            }
        }
        JsonObject multipleKeys = multipleKeyBuilder.build();
        if (!multipleKeys.isEmpty()) {
            paramsBuilder.add(multipleKeys);
        }

        for (AbstractStmt.Value value : insertIntoStmt.getValues()) {

            if (!getMetaData().isPartOfKey(getMethodName, value.getName())) {
                // Columns in keyList that are not marked part of the key are sent as bare
                // positional values, while all other columns go into the named object.
                if (keyList.contains(value.getName())) {
                    if (value.getValue() instanceof String) {
                        paramsBuilder.add(value.getValue().toString());
                    } else if (value.getValue() instanceof Number) {
                        addNumericValue(insertIntoStmt.getFullyQualifiedTableName(), value, paramsBuilder);
                    } else {
                        throw new SQLFeatureNotSupportedException("For keys only strings are supported");
                    }
                } else {
                    buildUpdateValue(value, paramBuilder, insertIntoStmt.getFullyQualifiedTableName());
                }
            }
        }
        // The value object is always added, even when empty, so the call always ends with one
        // object parameter.
        paramsBuilder.add(paramBuilder.build());

        JsonObjectBuilder completeBuilder = Json.createObjectBuilder()
                .add("jsonrpc", "2.0")
                .add("id", 1)
                .add("method", toRpcMethodName(insertIntoStmt.getFullyQualifiedTableName()))
                .add("params", paramsBuilder.build());
        ByteArrayOutputStream outStream = jsonToString(completeBuilder);
        LOGGER.fine(new String(outStream.toByteArray()));
        return outStream;
    }

    /**
     * Named keys from the spec are preferred. Only when the spec lists none does the call fall
     * back to positional key values read from the entry.
     */
    ByteArrayOutputStream buildDeleteFromStmt(DeleteFromStmt deleteStmt, NavigableResultSet.Entry entry) throws SQLFeatureNotSupportedException, SQLException {

        String queryMethodName = changeExtension(deleteStmt.getFullyQualifiedTableName(), "get");

        JsonObject multipleKeys = buildMultipleKeyBuilder(queryMethodName, entry);

        JsonArrayBuilder paramsBuilder = Json.createArrayBuilder();
        if (!multipleKeys.isEmpty()) {
            paramsBuilder.add(multipleKeys);
        } else {
            paramsBuilder = getParamsKeyBuilder(queryMethodName, entry);
        }

        JsonObjectBuilder completeBuilder = Json.createObjectBuilder()
                .add("jsonrpc", "2.0")
                .add("id", 1)
                .add("method", toRpcMethodName(deleteStmt.getFullyQualifiedTableName()))
                .add("params", paramsBuilder.build());
        ByteArrayOutputStream outStream = jsonToString(completeBuilder);
        LOGGER.fine(new String(outStream.toByteArray()));
        return outStream;

    }

    /**
     * A CALL sends its arguments as positional params; a number of an enum param goes as the enum's name.
     */
    ByteArrayOutputStream buildCallStmt(CallStmt callStmt) throws SQLException {
        String methodName = callStmt.getMethodName();
        JsonArrayBuilder paramsBuilder = Json.createArrayBuilder();
        for (Object argument : callStmt.getArguments()) {
            if (argument instanceof String) {
                paramsBuilder.add((String)argument);
            } else if (argument instanceof Number) {
                addNumericValue(methodName, new AbstractStmt.Value("argument", argument), paramsBuilder);
            } else if (argument instanceof Boolean) {
                paramsBuilder.add((boolean)argument);
            } else {
                throw new SQLFeatureNotSupportedException(String.valueOf(argument));
            }
        }
        ByteArrayOutputStream outStream = jsonToString(Json.createObjectBuilder()
                .add("jsonrpc", "2.0")
                .add("id", 1)
                .add("method", toRpcMethodName(methodName))
                .add("params", paramsBuilder.build()));
        LOGGER.fine(new String(outStream.toByteArray()));
        return outStream;
    }

    /**
     * This cast requires setJsonSpecProvider to have run. With the NativeJsonRpcProvider set in
     * the constructor, it throws ClassCastException.
     */
    private JsonSpecMetaData getMetaData() {
        return (JsonSpecMetaData)metaData;
    }

    /**
     * The params take one of three shapes: [keys, {values}] for struct types, [keys, v1, v2, ...]
     * for scalar types, and [{values}] when no matching "get" method exists.
     */
    ByteArrayOutputStream buildUpdateStmt(UpdateStmt updateStmt, NavigableResultSet.Entry entry) throws SQLException {

        String setMethodName = updateStmt.getFullyQualifiedTableName();
        String queryMethodName = changeExtension(setMethodName, "get");

        JsonArrayBuilder paramsBuilder = Json.createArrayBuilder();

        // Without a query method there are no keys to send, so only the value object is sent and
        // no key check is made.
        boolean hasQueryMethod = hasMethod(queryMethodName);
        if (hasQueryMethod) {
            JsonObject multipleKeys = buildMultipleKeyBuilder(queryMethodName, entry);
            if (multipleKeys.isEmpty()) {
                paramsBuilder = getParamsKeyBuilder(queryMethodName, entry);
            } else {
                paramsBuilder.add(multipleKeys);
            }
            // [id, jsonObject] or [id, value]
            boolean isStructType = getMetaData().isStructType(queryMethodName);
            if (isStructType) {
                paramsBuilder.add(buildUpdateValues(queryMethodName, updateStmt).build());
            } else {
                // Values are appended positionally in the statement's order, so that order must
                // match what the endpoint expects.
                buildUpdateArrayValues(updateStmt, paramsBuilder);
            }
        } else {
            // [jsonObject]
            paramsBuilder = Json.createArrayBuilder();
            paramsBuilder.add(buildUpdateValues(null, updateStmt).build());
        }

        JsonObjectBuilder completeBuilder = Json.createObjectBuilder()
                .add("jsonrpc", "2.0")
                .add("id", 1)
                .add("method", toRpcMethodName(setMethodName))
                .add("params", paramsBuilder.build());
        ByteArrayOutputStream outStream = jsonToString(completeBuilder);
        LOGGER.fine(new String(outStream.toByteArray()));
        return outStream;
    }

    /**
     * Add values of update statement to the parameter list.
     *
     * @param updateStmt
     *            update statement holding the management object value.
     * @param paramsBuilder
     *            result array for the json rpc call.
     * @throws SQLException
     *             if the update value is not supported.
     */
    private void buildUpdateArrayValues(UpdateStmt updateStmt, JsonArrayBuilder paramsBuilder) throws SQLException {
        for (AbstractStmt.Value value : updateStmt.getValues()) {
            if (value.getValue() instanceof String) {
                paramsBuilder.add((String)value.getValue());
            } else if (value.getValue() instanceof Number) {
                addNumericValue(updateStmt.getFullyQualifiedTableName(), value, paramsBuilder);
            } else if (value.getValue() instanceof Boolean) {
                paramsBuilder.add((boolean)value.getValue());
            } else {
                throw new SQLFeatureNotSupportedException();
            }
        }
    }

    /**
     * Add numeric value to parameter list.
     *
     * @param fullyQualifiedTableName
     *            table name
     * @param value
     *            value object to check type
     * @param paramsBuilder
     *            parameter list json array builder
     * @throws SQLException
     *             if the language code is not found in any enum type.
     */
    private void addNumericValue(String fullyQualifiedTableName, AbstractStmt.Value value, JsonArrayBuilder paramsBuilder) throws SQLException {
        // An enum mapping takes precedence: a number with a matching enum entry is sent as the
        // enum's string, not as a number.
        String enumValue = getMetaData().convertEnumValue(fullyQualifiedTableName, value);
        Object valueContent = value.getValue();
        if (enumValue != null) {
            paramsBuilder.add(enumValue);
        } else if (valueContent instanceof Integer) {
            paramsBuilder.add((int)valueContent);
        } else if (valueContent instanceof Long) {
            paramsBuilder.add((long)valueContent);
        } else if (valueContent instanceof BigDecimal) {
            throw new SQLFeatureNotSupportedException(createNumericValueError(valueContent) + " Should be a added as a String.");
        } else {
            throw new SQLFeatureNotSupportedException(createNumericValueError(valueContent));
        }
    }

    /**
     * Helper method to create error text
     *
     * @param valueToCheck
     *            Numeric value to check
     * @return Returns the error text for Unknown Numeric type
     */
    private String createNumericValueError(Object valueToCheck) {
        return "Numeric class " + valueToCheck.getClass() + " not supported.";
    }

    /**
     * Builds the json object with a update value list
     *
     * @param queryMethodName
     *            name of the json rpc method name it is used to read all keys of this json
     * @param updateStmt
     *            update statement with all column values
     * @return object builder with all column values
     * @throws SQLException
     *             If any of the values is part of the json keys or if the value is unknown.
     */
    private JsonObjectBuilder buildUpdateValues(String queryMethodName, UpdateStmt updateStmt) throws SQLException {
        JsonObjectBuilder paramBuilder = Json.createObjectBuilder();
        // A null method name means there are no keys, so every column is accepted as modifiable.
        List<String> keyList = (queryMethodName == null) ? Collections.emptyList() : getMetaData().getAllKeys(queryMethodName);

        for (AbstractStmt.Value value : updateStmt.getValues()) {
            // Key columns identify the row and cannot appear among the changed values. One such
            // column fails the whole statement before anything is sent.
            if (keyList.contains(value.getName())) {
                throw new SQLException("Value is part of the key, cannot be modified: " + value.getName());
            }

            buildUpdateValue(value, paramBuilder, updateStmt.getFullyQualifiedTableName());
        }

        return paramBuilder;
    }

    /**
     * Add update value to the json builder.
     *
     * @param value
     *            key value object of update statement
     * @param paramBuilder
     *            json builder for all column values
     * @param fullyQualifiedTableName
     *            Table to get a method name for the enum value conversion.
     * @throws SQLException
     *             If any of the values is part of the json keys or if the value is unknown.
     */
    private void buildUpdateValue(AbstractStmt.Value value, JsonObjectBuilder paramBuilder, String fullyQualifiedTableName) throws SQLException {
        Object valueContent = value.getValue();
        String valueName = value.getName();

        if (valueContent instanceof String) {
            paramBuilder.add(valueName, (String)valueContent);
        } else if (valueContent instanceof Number) {
            addNumericValue(fullyQualifiedTableName, value, paramBuilder);
        } else if (valueContent instanceof Boolean) {
            paramBuilder.add(valueName, (boolean)valueContent);
        } else if (value.getValue() instanceof String[]) {
            paramBuilder.add(valueName, convertStringArray(valueContent).build());
        } else if (valueContent instanceof Integer[]) {
            paramBuilder.add(valueName, convertIntegerArray(valueContent).build());
        } else if (valueContent == null) {
            paramBuilder.add(valueName, Json.createArrayBuilder().build());
        } else {
            throw new SQLFeatureNotSupportedException();
        }
    }

    /**
     * Add numeric value of any enum value to the json builder.
     *
     * @param fullyQualifiedTableName
     *            table name
     * @param value
     *            key value object of update statement
     * @param paramBuilder
     *            json builder for all column values
     * @throws SQLException
     *             if the language code is not found in any enum type or if the value is unknown
     */
    private void addNumericValue(String fullyQualifiedTableName, AbstractStmt.Value value, JsonObjectBuilder paramBuilder)
            throws SQLException {
        Object valueContent = value.getValue();
        String valueName = value.getName();
        // The enum lookup uses the table or method name passed in, which is the "get" name for key
        // columns and the statement's table for values.
        String enumValue = getMetaData().convertEnumValue(fullyQualifiedTableName, value);
        if (enumValue != null) {
            paramBuilder.add(valueName, enumValue);
        } else if (valueContent instanceof Integer) {
            paramBuilder.add(valueName, (int)valueContent);
        } else if (valueContent instanceof Long) {
            paramBuilder.add(valueName, (long)valueContent);
        } else if (valueContent instanceof BigDecimal) {
            throw new SQLFeatureNotSupportedException(createNumericValueError(valueContent) + " Should be a added as a String.");
        } else {
            throw new SQLFeatureNotSupportedException(createNumericValueError(valueContent));
        }
    }

    /**
     * Create for the given array value a JsonArrayBuilder
     *
     * @param valueContent
     *            Valuecontent
     * @return Returns the new JsonArrayBuilder
     */
    private static JsonArrayBuilder convertIntegerArray(Object valueContent) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (Integer i : (Integer[])valueContent) {
            builder.add((int)i);
        }
        return builder;
    }

    /**
     * Create for the given array value a JsonArrayBuilder
     *
     * @param valueContent
     *            Valuecontent
     * @return Returns the new JsonArrayBuilder
     */
    private static JsonArrayBuilder convertStringArray(Object valueContent) {
        JsonArrayBuilder builder = Json.createArrayBuilder();
        for (String s : (String[])valueContent) {
            builder.add(s);
        }
        return builder;
    }

    /**
     * Builds the json object with a multiple key value list
     *
     * @param queryMethodName
     *            name of the json rpc method name it is used to read all keys of this json
     * @param entry
     *            Current Result set entry with all column values
     * @return object builder with all column values
     * @throws SQLException
     *             If any of the values is part of the json keys or if the value is unknown.
     */
    private JsonObject buildMultipleKeyBuilder(String queryMethodName, NavigableResultSet.Entry entry) throws SQLException {
        JsonObjectBuilder multipleKeyBuilder = Json.createObjectBuilder();
        // Key values come from the current row. Each key column must hold a String, Integer or
        // Long, and a missing column (null) throws.
        for (String key : getMetaData().getAllKeys(queryMethodName)) {
            if (entry.get(key) instanceof String) {
                multipleKeyBuilder.add(key, entry.getString(key));
            } else if (entry.get(key) instanceof Integer) {
                // Numbers are rewrapped as Values so the same enum conversion applies to keys as
                // to updated values.
                addNumericValue(queryMethodName, new AbstractStmt.Value(key, entry.getInt(key)), multipleKeyBuilder);
            } else if (entry.get(key) instanceof Long) {
                addNumericValue(queryMethodName, new AbstractStmt.Value(key, entry.getLong(key)), multipleKeyBuilder);
            } else {
                throw new SQLFeatureNotSupportedException("For keys only strings/integer/long are supported");
            }
        }
        return multipleKeyBuilder.build();
    }

    /**
     * Checks if the json-rpc method name is in the methods of the metadata.
     *
     * @param queryMethodName
     *            rpc-json methode name
     * @return true if the method exists
     */
    boolean hasMethod(String queryMethodName) {
        // This is an exact, case-sensitive match against the escaped method names known to the
        // current metadata provider.
        return metaData.getMethods().stream().anyMatch(t -> t.equals(queryMethodName));
    }

    private JsonArrayBuilder getParamsKeyBuilder(String queryMethodName, NavigableResultSet.Entry entry) throws SQLException {
        JsonArrayBuilder paramsBuilder = Json.createArrayBuilder();
        // Positional keys are added in the order metaData.getKeys returns, which must match the
        // endpoint's parameter order.
        for (String key : metaData.getKeys(queryMethodName)) {
            Object value = entry.get(key);
            if (value instanceof String) {
                paramsBuilder.add(value.toString());
            } else if (value instanceof Integer) {
                addNumericValue(queryMethodName, new AbstractStmt.Value(key, entry.getInt(key)), paramsBuilder);
            } else if (value instanceof Long) {
                addNumericValue(queryMethodName, new AbstractStmt.Value(key, entry.getLong(key)), paramsBuilder);
            } else {
                throw new SQLFeatureNotSupportedException();
            }
        }
        return paramsBuilder;
    }

    @Override
    void createSingleBaseTableRequest(SelectStmt selectStmt, TableName tableName, Map<Key, RequestData> requestMap) {

        // This only registers an empty slot. buildResultMap fills its resultSet once the response
        // has been parsed.
        requestMap.put(new SQLDataProviderAdapter.JsonRpcKey(tableName), new RequestData());
    }

    @Override
    NavigableResultSetImpl getMopsResultSet(SelectStmt select, TableName tableNameOrAlias, Map<Key, RequestData> requestMap) throws SQLException {

        // The result set is null until buildResultMap has stored a non-null result for this key.
        return requestMap.get(new SQLDataProviderAdapter.JsonRpcKey(tableNameOrAlias)).resultSet;
    }

    HttpTunnelMessage createHttpMessage(ByteArrayOutputStream data) throws SQLException, IOException {
        // Every request is a POST to the single "/json_rpc" endpoint; the method is chosen inside
        // the JSON body.
        HttpTunnelMessage msg = new HttpTunnelMessage(HttpMessage.buildPostMessage(PATH_JSON_RPC, data.toByteArray()));
        msg.setRequestProperty("content-type", CONTENT_TYPE);
        return msg;
    }

    ByteArrayOutputStream buildJsonRequest(TableName tableName, int id) throws SQLException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try (JsonWriter jsonWriter = Json.createWriter(outStream)) {
            // The id given here must be passed unchanged to buildResultMap, which rejects
            // responses whose id differs.
            JsonObjectBuilder objectBuilder = Json.createObjectBuilder().add("jsonrpc", "2.0").add("method", toRpcMethodName(tableName.getMethodName())).add("id", id);

            // The params are always sent as an empty array.
            JsonArrayBuilder paramArrayBuilder = Json.createArrayBuilder();

            objectBuilder.add("params", paramArrayBuilder.build());

            jsonWriter.write(objectBuilder.build());
        }
        LOGGER.fine(outStream.toString());
        return outStream;
    }

    void buildResultMap(String received, TableName tableName, Map<Key, RequestData> requestMap, int id) throws SQLException {
        List<NavigableResultSetImpl> returnList = new ArrayList<>();

        LOGGER.fine(received);
        try (JsonReader jsonReader = Json.createReader(new StringReader(received))) {
            JsonObject root = (JsonObject)jsonReader.read();

            JsonValue jsonId = root.get("id");
            // Both sides are compared as text. A numeric id 7 serializes as "7" and matches, but a
            // string id "7" serializes with quotes and is rejected. The id must be the same value
            // passed to buildJsonRequest.
            if (!jsonId.toString().equals(Integer.toString(id))) {
                throw new SQLException("ID from json-rpc response does not match");
            }

            String methodName = tableName.getMethodName();
            JsonValue resultJsonValue = root.get("result");
            // A missing or JSON-null result is an error only when "error" holds a non-null value.
            // With both absent, only a warning is logged and requestMap keeps the empty
            // RequestData, whose resultSet stays unset.
            if (resultJsonValue == null || resultJsonValue.getValueType().equals(JsonValue.ValueType.NULL)) {
                JsonValue errorJsonValue = root.get("error");
                if (errorJsonValue != null && !errorJsonValue.getValueType().equals(JsonValue.ValueType.NULL)) {
                    throw new SQLException("Server error: " + errorJsonValue.toString());
                }
                LOGGER.warning("Result is null, but error is not set");
            } else {
                // Keyed by method name, so a later response for the same method replaces the
                // earlier one in what commit writes out.
                commitTableList.put(methodName, resultJsonValue);
                returnList.add(metaData.buildResultSet(resultJsonValue, methodName));
                // Note: In HTTP there should be just one result, we do not care about the server answer on
                // executeScript right now, we could return server hints like in cmdline here.
                requestMap.get(new JsonRpcKey(tableName)).resultSet = returnList.get(returnList.size() - 1);
            }
        } catch (JsonParsingException e) {
            throw new SQLException("Cannot parse result as JSON: " + received, e);
        }
    }

    /**
     * Set a Json Spec as metadata provider
     *
     * @param jsonSpec
     *            The json descriptor.
     * @throws SQLException
     *             If the json descriptor cannot be read an {@link SQLException} will be thrown.
     *
     */
    void setJsonSpecProvider(String jsonSpec) throws SQLException {
        // This replaces the provider outright. Listeners added to the previous JsonSpecMetaData
        // are not carried over here.
        this.metaData = new JsonSpecMetaData(jsonSpec);
    }

    /**
     * Combine the json descriptor into one after the original was changed and a listener was attached.
     *
     * @param metaDataChangedListener
     *            A json descriptor listener which use the active provider descriptor.
     */
    void addJsonSpecMetaDataChangedListener(JsonSpecMetaDataChangedListener metaDataChangedListener) {
        ((JsonSpecMetaData)this.metaData).addMetaDataChangedListener(metaDataChangedListener);
    }

    /**
     * Change the extension to a given value - e.g., change "demo.rec1\_set" to "set" for this case and you get "demo.rec1\_get" back.
     *
     * @param methodName
     *            A essential method name like a "demo.rec1\_set" -> extension is "set".
     * @param newExt
     *            The new extension "get".
     * @return Returns the new method name - e.g., "demo.rec1\_get".
     */
    static String changeExtension(String methodName, String newExt) {
        // cut "\_set" or "\_get"
        methodName = methodName.substring(0, methodName.length() - 5);
        methodName = methodName + "\\_" + newExt;
        return methodName;
    }

    /**
     * Replaces the escaped "\_" in a method name with ".".
     *
     * @param methodName
     *            The name of method with "\_" in it.
     * @return The corrected method name
     */
    @SuppressWarnings("squid:S1192")
    private String toRpcMethodName(String methodName) {
        // This turns the escaped table-name separator into the dotted RPC method name, so
        // "demo.rec1\_get" is sent as "demo.rec1.get". Every name put into a "method" field passes
        // through here, while lookups in metaData still use the escaped form.
        return methodName.replace("\\_", ".");
    }

    /**
     * Special exception which is thrown out of lambda expressions with sql exceptions.
     *
     */
    static class InternalException extends RuntimeException {

        /**
         * @param cause
         *            SQLException to throw.
         */
        InternalException(SQLException cause) {
            // This wraps a checked SQLException so it can leave a lambda. The caller is expected
            // to unwrap it via getCause.
            super(cause);
        }
    }

}
