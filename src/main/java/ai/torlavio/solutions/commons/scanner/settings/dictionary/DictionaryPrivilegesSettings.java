/*
 * Pairs one dictionary language with its enabled flag; DictionaryPrivileges keeps a list of these
 * and toggles the flag.
 */
package ai.torlavio.solutions.commons.scanner.settings.dictionary;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class DictionaryPrivilegesSettings implements Serializable {
    private DictionaryLanguage privilegesEnum;
    private boolean enabled;
}
