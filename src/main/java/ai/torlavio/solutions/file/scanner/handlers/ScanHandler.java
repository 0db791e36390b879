/*
 * Three process variants take a source of type S, a document of type T and its tokenized words,
 * and return a T. The handler also exposes its dictionary language and its word dictionary.
 */
package ai.torlavio.solutions.file.scanner.handlers;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.List;

public interface ScanHandler<T, S> {

  T process(S source, T document, List<WordToken> words);

  T processWithSettings(S source, T document, List<WordToken> words, ScanSettings scanSettings);

  T processFiltered(S source, T document, List<WordToken> words);

  DictionaryLanguage getLanguage();

  WordDictionary getDictionary();
}
