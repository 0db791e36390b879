/*
 * Orders word settings by score in ascending order. Double.compare places NaN after every other
 * value and puts -0.0 before 0.0.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.commons.scanner.settings.search.WordSettings;

import java.util.Comparator;

public class WordSettingsComparator implements Comparator<WordSettings> {

	public int compareWeight(WordSettings o1, WordSettings o2) {
		return Double.compare(o1.getScore(), o2.getScore());
	}

	@Override
	public int compare(WordSettings o1, WordSettings o2) {
		return compareWeight(o1, o2);
	}

}
