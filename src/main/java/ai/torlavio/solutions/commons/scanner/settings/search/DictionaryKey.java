/*
 * Serializable data holder for one dictionary entry, carrying its language, key type, hash, score
 * and word count, created through a builder whose setters use the "set" prefix.
 */
package ai.torlavio.solutions.commons.scanner.settings.search;

import ai.torlavio.solutions.commons.job.Language;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder(setterPrefix = "set")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class DictionaryKey implements Serializable {
	private Language language;
	private DictionaryKeyType type;
	private String hash;
	private Double score;
	private Integer wordCount;
}
