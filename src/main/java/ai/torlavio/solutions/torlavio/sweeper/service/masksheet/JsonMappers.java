/*
 * Creates a Jackson ObjectMapper with one module that handles java.time.Instant in both
 * directions. Serializing writes the instant's own text form, and deserializing parses it back
 * with Instant.parse. Each call builds a new module and a new mapper, so nothing is shared between
 * callers.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.time.Instant;

import lombok.experimental.UtilityClass;

/**
 * Builds an ObjectMapper that writes Instants as ISO-8601 strings.
 */
@UtilityClass
public class JsonMappers {

    public ObjectMapper createMapper() {
        // Instants as ISO-8601 strings; a missing or blank string reads as null
        var masksModule = new SimpleModule();
        masksModule.addSerializer(Instant.class, new JsonSerializer<Instant>() {
            @Override
            public void serialize(Instant value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
                // Instant.toString gives the UTC text form, which Instant.parse in the
                // deserializer below reads back to the same instant.
                gen.writeString(value.toString());
            }
        });
        masksModule.addDeserializer(Instant.class, new JsonDeserializer<Instant>() {
            @Override
            public Instant deserialize(JsonParser parser, DeserializationContext context) throws IOException {
                String text = parser.getValueAsString();
                // Non-blank text that Instant.parse cannot read throws DateTimeParseException,
                // which propagates out of deserialize.
                return text == null || text.isBlank() ? null : Instant.parse(text);
            }
        });
        // registerModule returns the same mapper, so the configured instance is what callers
        // receive.
        return new ObjectMapper().registerModule(masksModule);
    }
}
