/*
 * Orders scan results by personal search result class, highest first. Equal classes are then
 * ordered by the maximum paragraph score, largest first, via swapped compare arguments.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import java.util.Comparator;

public class RiskThenScoreComparator  implements Comparator<ScanResult> {
	public int compareRiskThenScore(ScanResult o1, ScanResult o2) {
		double score1 = o1.getPersonalSearch().maxParagraphScore();
		double score2 = o2.getPersonalSearch().maxParagraphScore();
		if (o1.getPersonalSearch().getResultClass() == o2.getPersonalSearch().getResultClass()) {
			return Double.compare(score2, score1);
		}
		else {
			return Integer.compare(o2.getPersonalSearch().getResultClass(), o1.getPersonalSearch().getResultClass());
		}
	}

	@Override
	public int compare(ScanResult o1, ScanResult o2) {
		return compareRiskThenScore(o1, o2);
	}

}
