/*
 * Orders scan results by sensitive data result class, highest first, and breaks ties by the
 * highest paragraph score, also descending.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import java.util.Comparator;

public class OutcomeThenScoreComparator implements Comparator<ScanResult> {
	public int compareOutcomeThenScore(ScanResult o1, ScanResult o2) {
		double score1 = o1.getSensitiveDataSearch().maxParagraphScore();
		double score2 = o2.getSensitiveDataSearch().maxParagraphScore();
		// The result classes are compared with ==, which is safe here because getResultClass is
		// compared as an int elsewhere.
		if (o1.getSensitiveDataSearch().getResultClass() == o2.getSensitiveDataSearch().getResultClass()) {
			return Double.compare(score2, score1);
		}
		else {
			return Integer.compare(o2.getSensitiveDataSearch().getResultClass(), o1.getSensitiveDataSearch().getResultClass());
		}
	}

	@Override
	public int compare(ScanResult o1, ScanResult o2) {
		return compareOutcomeThenScore(o1, o2);
	}

}
