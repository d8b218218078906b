// Stand-in of the Hytale server API (Orbis Galactic stubs/): written from the plug-in's callers, not the real server.
package com.hypixel.hytale.codec.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.codec.CodecException;

import java.math.BigDecimal;
import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/** Converts between Gson's JSON tree and BSON values (whole numbers become Int32/Int64, others Double). */
public final class BsonJson {
    private BsonJson() {
    }

    @Nonnull
    public static BsonValue toBson(@Nonnull JsonElement json) {
        if (json.isJsonNull()) return BsonNull.VALUE;
        if (json.isJsonObject()) {
            BsonDocument doc = new BsonDocument();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) doc.put(e.getKey(), toBson(e.getValue()));
            return doc;
        }
        if (json.isJsonArray()) {
            BsonArray array = new BsonArray();
            for (JsonElement e : json.getAsJsonArray()) array.add(toBson(e));
            return array;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return BsonBoolean.valueOf(p.getAsBoolean());
        if (p.isString()) return new BsonString(p.getAsString());
        BigDecimal number = p.getAsBigDecimal();
        String text = p.getAsString();
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                long l = number.longValueExact();
                return l == (int) l ? new BsonInt32((int) l) : new BsonInt64(l);
            } catch (ArithmeticException ignored) {
                // too big for a long: kept as a double
            }
        }
        return new BsonDouble(number.doubleValue());
    }

    @Nonnull
    public static JsonElement toJson(@Nonnull BsonValue bson) {
        return switch (bson.getBsonType()) {
            case DOCUMENT -> {
                JsonObject obj = new JsonObject();
                for (Map.Entry<String, BsonValue> e : bson.asDocument().entrySet()) obj.add(e.getKey(), toJson(e.getValue()));
                yield obj;
            }
            case ARRAY -> {
                JsonArray array = new JsonArray();
                for (BsonValue v : bson.asArray()) array.add(toJson(v));
                yield array;
            }
            case STRING -> new JsonPrimitive(bson.asString().getValue());
            case BOOLEAN -> new JsonPrimitive(bson.asBoolean().getValue());
            case INT32 -> new JsonPrimitive(bson.asInt32().getValue());
            case INT64 -> new JsonPrimitive(bson.asInt64().getValue());
            case DOUBLE -> new JsonPrimitive(bson.asDouble().getValue());
            case NULL -> JsonNull.INSTANCE;
            default -> throw new CodecException("no JSON form for BSON " + bson.getBsonType());
        };
    }
}
