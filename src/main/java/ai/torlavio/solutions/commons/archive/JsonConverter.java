/*
 * Converts objects to and from JSON with Gson, writing and reading ZonedDateTime as ISO zoned text
 * so values written by toJson parse back in fromJson. Each call builds a new Gson, so nothing is
 * kept between calls.
 */
package ai.torlavio.solutions.commons.archive;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonConverter {

    public String toJson(Object obj) {
        // Only ZonedDateTime gets a custom adapter; every other type uses Gson's defaults.
        return new GsonBuilder().registerTypeAdapter(
            ZonedDateTime.class,
            (JsonSerializer<ZonedDateTime>) (src, typeOfSrc, context)
                -> new JsonPrimitive(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(src))
        ).create().toJson(obj);
    }

    /**
     * Parses ZonedDateTime from the same ISO zoned format that toJson writes. Any other string
     * format throws during parsing.
     */
    public <T> T fromJson(String json, Class<T> classOfT) {
        return new GsonBuilder().registerTypeAdapter(
                ZonedDateTime.class,
                (JsonDeserializer<ZonedDateTime>) (element, typeOfT, context)
                    -> ZonedDateTime.parse(element.getAsJsonPrimitive().getAsString(), DateTimeFormatter.ISO_ZONED_DATE_TIME)
            ).create()
            .fromJson(json, classOfT);
    }
}
