package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.stream.JsonGenerator;

/**
 * Writes the JSON-RPC results collected until commit as one JSON object: method name to result,
 * in method name order.
 */
@GwtIncompatible
class JsonRpcWriter {

    private final Map<String, JsonValue> results;

    JsonRpcWriter(Map<String, JsonValue> results) {
        this.results = results;
    }

    void write(OutputStream out) {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // The TreeMap copy gives method name order whatever order the given map has.
        new TreeMap<>(results).forEach(builder::add);
        // Closing the JsonWriter also closes out, so nothing more can be written to it afterwards.
        try (JsonWriter writer = Json.createWriterFactory(Collections.singletonMap(JsonGenerator.PRETTY_PRINTING, true)).createWriter(out)) {
            writer.writeObject(builder.build());
        }
    }
}
