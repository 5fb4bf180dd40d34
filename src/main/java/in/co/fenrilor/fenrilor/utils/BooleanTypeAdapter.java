package in.co.fenrilor.fenrilor.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Gson adapter registered for Integer: reads a JSON true/false as 1/0 and a number as itself, so
 * a flag may arrive either way.
 */
public class BooleanTypeAdapter implements JsonDeserializer<Integer> {

    @Override
    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json.getAsJsonPrimitive().isBoolean()) {
            return json.getAsBoolean() ? 1 : 0;
        }
        return json.getAsInt();
    }
}
