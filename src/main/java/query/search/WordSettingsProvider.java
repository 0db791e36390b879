/*
 * Declares a lookup of WordSettings by word, document id bytes and SearchWordType, along with a
 * shared SEPARATOR constant.
 */
package query.search;

import ai.torlavio.solutions.commons.scanner.settings.search.SearchWordType;
import ai.torlavio.solutions.commons.scanner.settings.search.WordSettings;

import java.util.List;

public interface WordSettingsProvider {

    String SEPARATOR = "~";

    List<WordSettings> findWordSettings(String word, byte[] documentId, SearchWordType type);
}
