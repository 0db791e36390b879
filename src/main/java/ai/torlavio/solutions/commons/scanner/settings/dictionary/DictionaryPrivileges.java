/*
 * Keeps an enabled flag per dictionary language as a list of DictionaryPrivilegesSettings entries.
 * isEnabledFor, enable and disable each stream the list for an entry whose language equals the
 * argument, then read or set that entry's flag in place.
 */
package ai.torlavio.solutions.commons.scanner.settings.dictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class DictionaryPrivileges implements Serializable {
    private List<DictionaryPrivilegesSettings> privileges = new ArrayList<>();

    /**
     * Seeds one disabled entry per DictionaryLanguage value, so every language starts with a flag
     * to toggle.
     */
    public DictionaryPrivileges() {
        for (DictionaryLanguage dictionaryLanguage : DictionaryLanguage.values()) {
            privileges.add(new DictionaryPrivilegesSettings(dictionaryLanguage, false));
        }
    }

    public boolean isEnabledFor(DictionaryLanguage dictionaryLanguage) {
        // A language with no entry reads as false; with duplicate entries for one language,
        // findAny may return any of them.
        return privileges.stream()
                .filter(dictionaryPrivilegesSettings -> dictionaryPrivilegesSettings.getPrivilegesEnum().equals(dictionaryLanguage))
                .findAny()
                .map(DictionaryPrivilegesSettings::isEnabled)
                .orElse(false);
    }

    /**
     * When the list has no entry for the language nothing changes, and no entry is added.
     */
    public void enable(DictionaryLanguage dictionaryLanguage) {
        privileges.stream()
                .filter(dictionaryPrivilegesSettings -> dictionaryPrivilegesSettings.getPrivilegesEnum().equals(dictionaryLanguage))
                .findAny()
                .ifPresent(dictionaryPrivilegesSettings -> dictionaryPrivilegesSettings.setEnabled(true));
    }

    public void disable(DictionaryLanguage dictionaryLanguage) {
        privileges.stream()
                .filter(dictionaryPrivilegesSettings -> dictionaryPrivilegesSettings.getPrivilegesEnum().equals(dictionaryLanguage))
                .findAny()
                .ifPresent(dictionaryPrivilegesSettings -> dictionaryPrivilegesSettings.setEnabled(false));
    }
}
