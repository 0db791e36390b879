/*
 * Holds the settings for one search word and defines value equality over them. equals and hashCode
 * compare word type, word, hash, word count and score but ignore language, so settings that differ
 * only in language count as equal in sets and maps.
 */
package ai.torlavio.solutions.commons.scanner.settings.search;

import ai.torlavio.solutions.commons.job.Language;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Object class holding setting for a specific word with score and defined type
 *
 */
@Setter
@Getter
@Builder(setterPrefix = "set")
@ToString
public class WordSettings implements Serializable {
	/** Language of the Settings */
	private Language language;
	/** Word type (defined in SearchWordType) */
	private SearchWordType wordType;
	/** Word */
	private String word;
	/** Word matching hash */
	private String hash;
	/** Word juxtaposition counter */
	private int wordsTogetherCount;
	/** Word rating */
	private double score;

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    WordSettings settings = (WordSettings) o;
    // Each flag counts two nulls as equal and a null against a non-null as unequal.
    var A = wordType == null && settings.wordType == null || wordType != null && wordType.equals(settings.wordType);
    var B = word == null && settings.word == null || word != null && word.equals(settings.word);
    var C = hash == null && settings.hash == null || hash != null && hash.equals(settings.hash);
    var D = wordsTogetherCount == settings.wordsTogetherCount;
    // Scores compare with ==, so NaN never equals itself, while 0.0 and -0.0 are equal.
    var E = score == settings.score;
    return A && B && C && D && E;
  }

  @Override
  public int hashCode() {
    int result = 7;
    result = 31 * result + (wordType == null ? 0 : wordType.hashCode());
    result = 31 * result + (word == null ? 0 : word.hashCode());
    result = 31 * result + (hash == null ? 0 : hash.hashCode());
    result = 31 * result + (wordsTogetherCount);
    // The double score is added to the int and the sum is truncated, so with 31 * result equal to
    // 100, scores 0.2 and 0.7 both give 100.
    return (int) (31 * result + (score));
  }

}
