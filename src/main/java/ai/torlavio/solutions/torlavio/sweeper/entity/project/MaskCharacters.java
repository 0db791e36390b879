package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The character painted over a redacted span, one per file format.
 *
 * @param byFormat the glyph per format; lookups outside it use {@link #WHEN_NONE_STORED}
 */
@Persisted
public record MaskCharacters(Map<String, Character> byFormat) {

    /** The field name under which a project's mask characters are stored. */
    public static final String FIELD = "maskCharacters";

    /** Used for a format with no stored character. */
    public static final char WHEN_NONE_STORED = '█';

    public MaskCharacters {
        // Every supported format starts with the block character, so a stored map that lacks a
        // format still yields a full map and never a missing key.
        Map<String, Character> filled = everyFormatWith(WHEN_NONE_STORED);
        if (byFormat != null) {
            // Stored entries override the fill; keys outside the supported formats are kept as
            // well, so unknown formats survive a round trip.
            filled.putAll(byFormat);
        }
        byFormat = Collections.unmodifiableMap(filled);
    }

    /** Nothing stored: every format reads {@link #WHEN_NONE_STORED}. */
    public static MaskCharacters whenNoneStored() {
        return new MaskCharacters(Map.of());
    }

    /** A fresh project's default: every format blocks out with the block character. */
    public static MaskCharacters ourDefault() {
        return new MaskCharacters(everyFormatWith(WHEN_NONE_STORED));
    }

    private static Map<String, Character> everyFormatWith(char character) {
        Map<String, Character> filled = new LinkedHashMap<>();
        MaskingSettings.SUPPORTED_EXTENSIONS.forEach(extension -> filled.put(extension, character));
        return filled;
    }

    /** Reads the stored map leniently: entries that are not a single character are skipped. */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    static MaskCharacters read(JsonNode stored) {
        Map<String, Character> byFormat = new LinkedHashMap<>();
        if (stored.isObject()) {
            // Entries that are not one non-surrogate character are dropped here; unreadFormats
            // reports the same entries so the two stay in step.
            stored.fields().forEachRemaining(entry -> {
                if (isOneCharacter(entry.getValue())) {
                    byFormat.put(entry.getKey(), entry.getValue().textValue().charAt(0));
                }
            });
        }
        return new MaskCharacters(byFormat);
    }

    /**
     * The formats among {@code stored} whose glyph could not be read; every supported format when
     * {@code stored} is not an object.
     */
    public static Set<String> unreadFormats(JsonNode stored) {
        // A missing or null value counts as nothing stored, not as unreadable, so no format is
        // reported.
        if (stored == null || stored.isNull()) {
            return Set.of();
        }
        if (!stored.isObject()) {
            // A non-object value can give no per-format glyph, so every supported format is
            // reported as unread.
            return Set.copyOf(MaskingSettings.SUPPORTED_EXTENSIONS);
        }
        Set<String> unread = new HashSet<>();
        stored.fields().forEachRemaining(entry -> {
            if (!isOneCharacter(entry.getValue())) {
                unread.add(entry.getKey());
            }
        });
        return unread;
    }

    private static boolean isOneCharacter(JsonNode value) {
        return value.isTextual()
                && value.textValue().length() == 1
                && !Character.isSurrogate(value.textValue().charAt(0));
    }

    @JsonValue
    @Override
    public Map<String, Character> byFormat() {
        return byFormat;
    }

    /** The glyph for one format; formats with nothing stored paint {@link #WHEN_NONE_STORED}. */
    public char forFormat(String extension) {
        // Keys are matched trimmed and lower-cased in the root locale, so " PDF" finds "pdf"; a
        // null extension becomes the empty key and falls back to the block character.
        String format = extension == null ? "" : extension.trim().toLowerCase(Locale.ROOT);
        return byFormat.getOrDefault(format, WHEN_NONE_STORED);
    }

    /** Masking settings carrying these characters. */
    public MaskingSettings toSettings() {
        MaskingSettings settings = new MaskingSettings();
        MaskingSettings.SUPPORTED_EXTENSIONS.forEach(
                extension -> settings.settingsFor(extension).setMaskChar(forFormat(extension)));
        return settings;
    }

    /** These characters with every supported format taken from the given settings. */
    public MaskCharacters with(MaskingSettings shown) {
        // Starting from the current map keeps entries for formats that the settings do not cover.
        Map<String, Character> updated = new LinkedHashMap<>(byFormat);
        MaskingSettings.SUPPORTED_EXTENSIONS.forEach(extension -> updated.put(
                extension, shown.settingsFor(extension).getMaskChar()));
        return new MaskCharacters(updated);
    }
}
