package ai.torlavio.solutions.torlavio.sweeper.service.setting;

import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Holds one preference stored under a key in a {@link Preferences} node. Keeps two values: the
/// baseline last read or committed, and a value written but not yet committed. An unreadable
/// stored value falls back to the default and the entry is left as it is.
///
/// Some preferences vanish from storage when set to the default (`removeIfDefault`), others
/// stay stored explicitly.
///
/// `commit()` runs only after a save went through, so the baseline never gets ahead of what
/// was written.
final class PreferenceSetting<T> {

    private static final Logger log = LoggerFactory.getLogger(PreferenceSetting.class);

    /// The malformed stored values already reported, so each is reported once per run rather than
    /// on every load that passes over it.
    private static final Set<String> warnedEntries = ConcurrentHashMap.newKeySet();

    private final Preferences prefs;
    private final String key;
    private final T fallback;
    private final boolean removeIfDefault;
    private final Function<String, T> parser;
    private final Function<T, String> formatter;
    private final BiPredicate<T, T> equality;
    private T current, pending;

    static PreferenceSetting<Boolean> booleanSetting(Preferences p, String key, boolean fallback) {
        return new PreferenceSetting<>(p, key, fallback,
                PreferenceSetting::parseBoolean, String::valueOf, Objects::equals, true);
    }

    /// A boolean that stays stored even when set to its default.
    static PreferenceSetting<Boolean> booleanSettingKeepDefault(Preferences p, String key, boolean fallback) {
        return new PreferenceSetting<>(p, key, fallback,
                PreferenceSetting::parseBoolean, String::valueOf, Objects::equals, false);
    }

    static PreferenceSetting<String> stringSetting(Preferences p, String key, String fallback,
                                                   Predicate<String> accepts) {
        return new PreferenceSetting<>(p, key, fallback, v -> accepts.test(v) ? v : null,
                Function.identity(), Objects::equals, true);
    }

    /// An enumerated setting, stored by constant name.
    static <E extends Enum<E>> PreferenceSetting<E> enumSetting(Preferences p, String key,
                                                                Class<E> type, E fallback) {
        return new PreferenceSetting<>(p, key, fallback, v -> parseEnum(type, v), Enum::name,
                Objects::equals, true);
    }

    static PreferenceSetting<Character> charSetting(Preferences p, String key, char fallback) {
        // Only the first character is kept; an empty string reads as unreadable and gives the
        // fallback.
        return new PreferenceSetting<>(p, key, fallback,
                v -> v.isEmpty() ? null : v.charAt(0), String::valueOf, Objects::equals, true);
    }

    /// An integer preference, brought within the DPI range. An unreadable stored value falls back
    /// to `fallback` rather than throwing `NumberFormatException` mid-load.
    static PreferenceSetting<Integer> intSetting(Preferences p, String key, int fallback) {
        return new PreferenceSetting<>(p, key, fallback,
                v -> { Integer n = parseInteger(v); return n == null ? null : PdfQuality.withinDpiRange(n); },
                String::valueOf, Objects::equals, true);
    }

    /// A double preference, brought within the PDF quality range. Two values count as equal when
    /// {@link PdfQuality#sameAsShown} says so.
    static PreferenceSetting<Double> doubleSetting(Preferences p, String key, double fallback) {
        return new PreferenceSetting<>(p, key, fallback,
                v -> { Double n = parseDouble(v);
                       // NaN is already null here, so it never reaches the range clamp.
                       return n == null ? null : PdfQuality.withinQualityRange(n); },
                String::valueOf, PdfQuality::sameAsShown, true);
    }

    /// A double preference brought into line by {@link RuntimeDetectionSettings#normalizeOrDefault}, with
    /// the default as its fallback. An unreadable stored value falls back to the default.
    static PreferenceSetting<Double> scaledDoubleSetting(Preferences p, String key, double fallback) {
        return new PreferenceSetting<>(p, key, fallback,
                v -> { Double n = parseDouble(v);
                       // The fallback is passed as the default, so a value normalization rejects
                       // ends up equal to this setting's default.
                       return n == null ? null : RuntimeDetectionSettings.normalizeOrDefault(n, fallback); },
                String::valueOf, Objects::equals, true);
    }

    /// Parsed leniently: an unreadable stored value must reach the caller's fallback, not throw
    /// `NumberFormatException`.
    static Integer parseInteger(String value) {
        try { return Integer.valueOf(value); }
        catch (NumberFormatException ex) { return null; }
    }

    /// Reports once per distinct malformed entry. The node entry itself stays as it is.
    static void warnUnreadable(String key, String value) {
        // The key includes the value, so a different bad value under the same key is reported
        // again.
        if (warnedEntries.add(key + "=" + value)) {
            log.warn("The stored setting {} holds what this version cannot read; our default applies "
                    + "and the entry stays as it is.", key);
        }
    }

    /// Parsed leniently: an unreadable value or NaN reads as null instead of throwing
    /// `NumberFormatException` mid-load.
    private static Double parseDouble(String value) {
        // NaN is rejected because it equals nothing, so a set() comparison against it would never
        // match.
        try { double d = Double.parseDouble(value); return Double.isNaN(d) ? null : d; }
        catch (NumberFormatException ex) { return null; }
    }

    /// Strict: only "true" or "false", in any case; anything else reads as unreadable (null).
    private static Boolean parseBoolean(String value) {
        // "TRUE" and "False" parse, but "1" or "yes" give null and then the fallback.
        if (value.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (value.equalsIgnoreCase("false")) return Boolean.FALSE;
        return null;
    }

    /// Returns null for an unknown name so an unknown value falls back to the default
    /// instead of throwing mid-load.
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String value) {
        // Names are matched exactly, including case.
        try { return Enum.valueOf(type, value); }
        catch (IllegalArgumentException ex) { return null; }
    }

    T reload() {
        // Reloading drops any uncommitted value, so a later commit() does not promote a write that
        // was discarded.
        this.pending = null;
        this.current = readStored();
        return current;
    }

    private T readStored() {
        // A missing entry is not unreadable: it gives the fallback silently, with no warning.
        String value = prefs.get(key, null);
        if (value == null) return fallback;
        T parsed = parser.apply(value);
        /* An unreadable entry is left in place; the default applies instead. */
        if (parsed == null) {
            warnUnreadable(key, value);
            return fallback;
        }
        return parsed;
    }

    /// Skips if the value equals the baseline, when there is one.
    void set(T value) {
        // The skip applies only while a baseline exists; after a set and before commit() the
        // baseline is null, so each further set writes again.
        if (current != null && equality.test(current, value)) return;
        // The baseline is cleared before writing, so a save that then fails does not leave the
        // baseline claiming a value that never reached storage.
        current = null;
        // With removeIfDefault, a value equal to the fallback is stored as "no entry", which reads
        // back as the same fallback.
        if (removeIfDefault && equality.test(value, fallback)) prefs.remove(key);
        else prefs.put(key, formatter.apply(value));
        /* Written, but not yet committed: commit() makes it the baseline. */
        pending = value;
    }

    /// The save went through, so the value written becomes the baseline.
    void commit() {
        // Without a pending write this does nothing, so a second commit() cannot clear the
        // baseline.
        if (pending != null) {
            current = pending;
            pending = null;
        }
    }

    /// Removes the stored entry when it reads as the default. A failure to remove is only
    /// logged.
    void dropDefault() {
        String value = prefs.get(key, null);
        if (value == null) return;
        T parsed = parser.apply(value);
        // Only a readable entry equal to the default is removed; an unreadable one stays in place.
        if (parsed == null || !equality.test(parsed, fallback)) return;
        try { prefs.remove(key); }
        catch (RuntimeException ex) {
            /* The value is the default whether it was removed or not. */
            log.warn("The stored setting {} equals our default and could not be removed; it "
                    + "applies all the same.", key, ex);
        }
    }

    private PreferenceSetting(Preferences prefs, String key, T fallback, Function<String, T> parser,
                              Function<T, String> formatter, BiPredicate<T, T> equality,
                              boolean removeIfDefault) {
        this.prefs = prefs;
        this.key = key;
        this.fallback = fallback;
        this.parser = parser;
        this.formatter = formatter;
        this.equality = equality;
        this.removeIfDefault = removeIfDefault;
    }
}
