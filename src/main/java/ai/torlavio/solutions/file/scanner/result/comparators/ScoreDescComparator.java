/*
 * Orders scan results by the highest paragraph score of their personal search, descending, by
 * passing the second score to Double.compare first.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import java.util.Comparator;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ScoreDescComparator implements Comparator<ScanResult> {

	public int compareScores(ScanResult o1, ScanResult o2) {
		double score1 = o1.getPersonalSearch().maxParagraphScore();
		double score2 = o2.getPersonalSearch().maxParagraphScore();
		return Double.compare(score2, score1);
	}

	@Override
	public int compare(ScanResult o1, ScanResult o2) {
		return compareScores(o1, o2);
	}
}
