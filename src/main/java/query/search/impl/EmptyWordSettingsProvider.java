/*
 * Implements WordSettingsProvider by ignoring every argument and returning
 * Collections.emptyList(), an immutable empty list, so no word or document ever gets settings.
 */
package query.search.impl;

import ai.torlavio.solutions.commons.scanner.settings.search.SearchWordType;
import ai.torlavio.solutions.commons.scanner.settings.search.WordSettings;

import query.search.WordSettingsProvider;

import java.util.Collections;
import java.util.List;

public class EmptyWordSettingsProvider implements WordSettingsProvider {

    @Override
    public List<WordSettings> findWordSettings(String word, byte[] documentId, SearchWordType type) {
        return Collections.emptyList();
    }
}
