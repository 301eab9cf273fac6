// Stand-in for a device that offers its configuration over JSON-RPC 2.0: a DeviceHttpServer (HTTP/1.1 or HTTPS on
// 127.0.0.1 with a free port, several requests per connection, the MOPS login and logout with one account, and the
// rest that stand-in answers) that also answers these. With the session key of a MOPS login (else 401), GET
// /json_spec answers the spec src/test/resources/stubs/json_spec.json, and POST /json_rpc answers the calls of that
// spec from the rows held here: demo.conf.get (all rows), demo.conf.set/add/del (params: the row's Id, then for
// set/add an object of demo_conf_t fields) and demo.conf.reset (params: an Id; the row goes back to Name "", Enabled
// false, Mode "off"). Calls that are not JSON-RPC 2.0, name another method or carry bad params get a JSON-RPC error
// object.
package stubs;

import hmi.network.http.HttpMessage;
import hmi.network.http.tunnel.Authenticator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Answers GET /json_spec and POST /json_rpc only after the inherited MOPS session check, and hands
 * every other request to DeviceHttpServer.answer; the demo_conf_t field types, read once from the
 * spec in the constructor, decide which fields and values set and add accept, and all row access
 * runs under the instance lock.
 */
public class JsonRpcDeviceServer extends DeviceHttpServer
{
    public static final String SPEC_RESOURCE = "/stubs/json_spec.json";
    public static final int PARSE_ERROR = -32700;
    public static final int INVALID_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    /** a call the data refuses: no row with that Id, or an Id that is taken */
    public static final int NO_SUCH_ROW = -32001;
    public static final int ROW_EXISTS = -32002;

    private final byte[] spec;
    /** the element types of demo_conf_t: field name to type object */
    private final Map<String, JsonObject> confFields = new TreeMap<>();
    /** the rows of demo.conf: Id to an object of demo_conf_t fields */
    private final TreeMap<Long, JsonObject> rows = new TreeMap<>();

    public JsonRpcDeviceServer(String user, String password, boolean secure) throws Exception
    {
        super(user, password, secure);
        try (InputStream in = JsonRpcDeviceServer.class.getResourceAsStream(SPEC_RESOURCE)) {
            spec = in.readAllBytes();
        }
        JsonObject root = read(new String(spec, StandardCharsets.UTF_8));
        Map<String, JsonObject> types = new TreeMap<>();
        for (JsonValue type : root.getJsonArray("types")) {
            types.put(((JsonObject) type).getString("type-name"), (JsonObject) type);
        }
        for (JsonValue element : types.get("demo_conf_t").getJsonArray("elements")) {
            confFields.put(((JsonObject) element).getString("name"), types.get(((JsonObject) element).getString("type")));
        }
        rows.put(1L, conf("port1", true, "on"));
        rows.put(2L, conf("port2", false, "off"));
    }

    private static JsonObject conf(String name, boolean enabled, String mode)
    {
        return Json.createObjectBuilder().add("Name", name).add("Enabled", enabled).add("Mode", mode).build();
    }

    /**
     * @return a copy of the rows: Id to an object of demo_conf_t fields
     */
    public synchronized Map<Long, JsonObject> getRows()
    {
        return new TreeMap<>(rows);
    }

    @Override
    protected HttpMessage answer(HttpMessage request) throws IOException
    {
        String uri = request.getRequestURI();
        boolean spec = "/json_spec".equals(uri) && request.getMethod() == HttpMessage.Method.GET;
        boolean rpc = "/json_rpc".equals(uri) && request.getMethod() == HttpMessage.Method.POST;
        if (!spec && !rpc) {
            return super.answer(request);
        }
        Authenticator.ProcessResponse denied = checkSession(request);
        if (denied.isProcessed()) {
            return denied.getResponse();
        }
        byte[] body = spec ? this.spec : call(new String(request.getContentData(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        return content(body, "application/json");
    }

    /**
     * A JSON-RPC error with its code.
     */
    private static class RpcError extends Exception
    {
        final int code;

        RpcError(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    private static JsonObject read(String text)
    {
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            return reader.readObject();
        }
    }

    /**
     * Answers one JSON-RPC 2.0 request.
     */
    private String call(String text)
    {
        JsonValue id = JsonValue.NULL;
        JsonObjectBuilder reply = Json.createObjectBuilder().add("jsonrpc", "2.0");
        try {
            JsonObject request;
            try {
                // A batch, which is a JSON array, fails in read and is answered as one parse
                // error, unlike JSON-RPC 2.0, which answers each call in a batch.
                request = read(text);
            } catch (RuntimeException ex) {
                throw new RpcError(PARSE_ERROR, "Parse error");
            }
            id = request.getOrDefault("id", JsonValue.NULL);
            // Params given by name as a JSON object end here as Invalid Request, unlike JSON-RPC
            // 2.0, which allows them; a request without an id, which JSON-RPC 2.0 treats as a
            // notification that gets no reply, is still answered here, with id null.
            if (!"2.0".equals(string(request.get("jsonrpc"))) || string(request.get("method")) == null
                    || !(request.getOrDefault("params", JsonValue.EMPTY_JSON_ARRAY) instanceof JsonArray)) {
                throw new RpcError(INVALID_REQUEST, "Invalid Request");
            }
            JsonValue result = invoke(request.getString("method"), request.getOrDefault("params", JsonValue.EMPTY_JSON_ARRAY).asJsonArray());
            // Every reply carries both result and error, one of them null, unlike JSON-RPC 2.0,
            // where a response holds only the member that applies.
            reply.add("id", id).add("error", JsonValue.NULL).add("result", result);
        } catch (RpcError ex) {
            reply.add("id", id).add("result", JsonValue.NULL)
                    .add("error", Json.createObjectBuilder().add("code", ex.code).add("message", ex.getMessage()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Json.createWriter(out).write(reply.build());
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String string(JsonValue value)
    {
        return value instanceof JsonString ? ((JsonString) value).getString() : null;
    }

    private synchronized JsonValue invoke(String method, JsonArray params) throws RpcError
    {
        switch (method) {
            case "demo.conf.get": {
                checkParams(params, 0);
                JsonArrayBuilder result = Json.createArrayBuilder();
                rows.forEach((key, val) -> result.add(Json.createObjectBuilder().add("key", key).add("val", val)));
                return result.build();
            }
            case "demo.conf.set": {
                checkParams(params, 2);
                long key = existingKey(params);
                JsonObjectBuilder changed = Json.createObjectBuilder(rows.get(key));
                checkConf(params.get(1)).forEach(changed::add);
                rows.put(key, changed.build());
                return JsonValue.NULL;
            }
            case "demo.conf.add": {
                checkParams(params, 2);
                long key = key(params);
                if (rows.containsKey(key)) {
                    throw new RpcError(ROW_EXISTS, "Entry exists: " + key);
                }
                JsonObjectBuilder added = Json.createObjectBuilder(conf("", false, "off"));
                checkConf(params.get(1)).forEach(added::add);
                rows.put(key, added.build());
                return JsonValue.NULL;
            }
            case "demo.conf.del":
                checkParams(params, 1);
                rows.remove(existingKey(params));
                return JsonValue.NULL;
            case "demo.conf.reset":
                checkParams(params, 1);
                rows.put(existingKey(params), conf("", false, "off"));
                return JsonValue.NULL;
            default:
                throw new RpcError(METHOD_NOT_FOUND, "Method not found: " + method);
        }
    }

    private static void checkParams(JsonArray params, int count) throws RpcError
    {
        if (params.size() != count) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: " + count + " expected");
        }
    }

    private static long key(JsonArray params) throws RpcError
    {
        JsonValue key = params.get(0);
        if (!(key instanceof JsonNumber) || !((JsonNumber) key).isIntegral() || ((JsonNumber) key).longValue() < 0) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: Id must be an unsigned number");
        }
        return ((JsonNumber) key).longValue();
    }

    private long existingKey(JsonArray params) throws RpcError
    {
        long key = key(params);
        if (!rows.containsKey(key)) {
            throw new RpcError(NO_SUCH_ROW, "No such entry: " + key);
        }
        return key;
    }

    /**
     * @return the value as an object of demo_conf_t fields, each of its type
     */
    private JsonObject checkConf(JsonValue value) throws RpcError
    {
        if (!(value instanceof JsonObject)) {
            throw new RpcError(INVALID_PARAMS, "Invalid params: an object of demo_conf_t expected");
        }
        for (Map.Entry<String, JsonValue> field : ((JsonObject) value).entrySet()) {
            JsonObject type = confFields.get(field.getKey());
            if (type == null || !fits(type, field.getValue())) {
                throw new RpcError(INVALID_PARAMS, "Invalid params: " + field.getKey() + "=" + field.getValue());
            }
        }
        return (JsonObject) value;
    }

    private static boolean fits(JsonObject type, JsonValue value)
    {
        if ("Enum".equals(type.getString("class", null))) {
            return type.getJsonArray("elements").stream().anyMatch(e -> ((JsonObject) e).get("name").equals(value));
        }
        switch (type.getString("json-encoding-type")) {
            case "String":
                return value instanceof JsonString;
            case "Boolean":
                return value.getValueType() == JsonValue.ValueType.TRUE || value.getValueType() == JsonValue.ValueType.FALSE;
            default:
                return value instanceof JsonNumber && ((JsonNumber) value).isIntegral();
        }
    }

    public static void main(String[] args) throws Exception
    {
        String u = args.length > 0 ? args[0] : "admin";
        String p = args.length > 1 ? args[1] : "private12";
        boolean secure = args.length > 2 && "https".equals(args[2]);
        JsonRpcDeviceServer server = new JsonRpcDeviceServer(u, p, secure);
        System.out.println("JSON-RPC device stand-in (" + (secure ? "https" : "http") + ") on 127.0.0.1:" + server.getPort()
                + " (user " + u + ", password " + p + ")");
        Thread.currentThread().join();
    }
}
