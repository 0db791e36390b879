/*
 * Lists dictionary languages, each with a lowercase code that getLocale turns into a Locale.
 */
package ai.torlavio.solutions.commons.scanner.settings.dictionary;

import java.io.Serializable;
import java.util.Locale;

import lombok.Getter;

@Getter
public enum DictionaryLanguage implements Serializable {
    PL("pl"),
    EN_GB("en_gb"),
    EN_US("en_us");

    private final String language;

    DictionaryLanguage(String language) {
        this.language = language;
    }

    /**
     * The whole code, such as "en_gb", becomes the Locale language; no country part is split out.
     */
    public Locale getLocale() {
        return new Locale(language);
    }
}
