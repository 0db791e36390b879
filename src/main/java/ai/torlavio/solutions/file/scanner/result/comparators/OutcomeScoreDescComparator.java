/*
 * Orders scan results by the highest paragraph score of their sensitive data search, largest
 * first, because Double.compare receives its arguments swapped.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import java.util.Comparator;

public class OutcomeScoreDescComparator implements Comparator<ScanResult> {

	public int compareOutcomeScore(ScanResult o1, ScanResult o2) {
		double score1 = o1.getSensitiveDataSearch().maxParagraphScore();
		double score2 = o2.getSensitiveDataSearch().maxParagraphScore();
		return Double.compare(score2, score1);
	}

	@Override
	public int compare(ScanResult o1, ScanResult o2) {
		return compareOutcomeScore(o1, o2);
	}

}
