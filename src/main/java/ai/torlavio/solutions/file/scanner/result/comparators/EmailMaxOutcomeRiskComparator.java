/*
 * Orders email scan results by the worst sensitive data outcome among their attached file results.
 * The highest result class comes first, and ties go to the highest paragraph score.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.file.scanner.result.general.EmailScanResult;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.util.Comparator;

public class EmailMaxOutcomeRiskComparator implements Comparator<EmailScanResult> {

	public int compareMaxOutcomeRisk(EmailScanResult o1, EmailScanResult o2) {
		// Both maxima start at zero and only the attached file results are scanned. The email's
		// own search is never consulted, so an email with no file results has class 0 and score 0.
		double maxScore1=0;
		for(FileScanResult f: o1.getFileScanResults()) {
			if(maxScore1<f.getSensitiveDataSearch().maxParagraphScore()) {
				maxScore1=f.getSensitiveDataSearch().maxParagraphScore();
			}
		}
		double maxScore2=0;
		for(FileScanResult f: o2.getFileScanResults()) {
			if(maxScore2<f.getSensitiveDataSearch().maxParagraphScore()) {
				maxScore2=f.getSensitiveDataSearch().maxParagraphScore();
			}
		}
		int maxRisk1=0;
		for(FileScanResult f: o1.getFileScanResults()) {
			if(maxRisk1<f.getSensitiveDataSearch().getResultClass()) {
				maxRisk1=f.getSensitiveDataSearch().getResultClass();
			}
		}
		int maxRisk2=0;
		for(FileScanResult f: o2.getFileScanResults()) {
			if(maxRisk2<f.getSensitiveDataSearch().getResultClass()) {
				maxRisk2=f.getSensitiveDataSearch().getResultClass();
			}
		}

		// Both compares take their arguments swapped to get descending order. For example, classes
		// 3 and 1 return a negative value, so the class 3 email sorts first.
		if (maxRisk1 == maxRisk2) {
			return Double.compare(maxScore2, maxScore1);
		}
		else {
			return Integer.compare(maxRisk2, maxRisk1);
		}
	}

	@Override
	public int compare(EmailScanResult o1, EmailScanResult o2) {
		return compareMaxOutcomeRisk(o1, o2);
	}

}
