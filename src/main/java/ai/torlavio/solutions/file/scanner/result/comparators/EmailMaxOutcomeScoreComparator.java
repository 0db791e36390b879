/*
 * Orders email scan results by the worst sensitive data outcome across the email itself and all
 * its attached file results. The highest result class comes first, and on a tie the highest
 * paragraph score comes first.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.file.scanner.result.general.EmailScanResult;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.util.Comparator;

public class EmailMaxOutcomeScoreComparator implements Comparator<EmailScanResult> {

	public int compareMaxOutcomeScore(EmailScanResult o1, EmailScanResult o2) {
		// Each maximum is seeded from the email's own sensitive data search before the attachments
		// are scanned. An email without file results is therefore ranked by its own class and
		// score.
		double maxScore1=o1.getSensitiveDataSearch().maxParagraphScore();
		for(FileScanResult f: o1.getFileScanResults()) {
			if(maxScore1<f.getSensitiveDataSearch().maxParagraphScore()) {
				maxScore1=f.getSensitiveDataSearch().maxParagraphScore();
			}
		}
		double maxScore2=o2.getSensitiveDataSearch().maxParagraphScore();
		for(FileScanResult f: o2.getFileScanResults()) {
			if(maxScore2<f.getSensitiveDataSearch().maxParagraphScore()) {
				maxScore2=f.getSensitiveDataSearch().maxParagraphScore();
			}
		}
		int maxRisk1=o1.getSensitiveDataSearch().getResultClass();
		for(FileScanResult f: o1.getFileScanResults()) {
			if(maxRisk1<f.getSensitiveDataSearch().getResultClass()) {
				maxRisk1=f.getSensitiveDataSearch().getResultClass();
			}
		}
		int maxRisk2=o2.getSensitiveDataSearch().getResultClass();
		for(FileScanResult f: o2.getFileScanResults()) {
			if(maxRisk2<f.getSensitiveDataSearch().getResultClass()) {
				maxRisk2=f.getSensitiveDataSearch().getResultClass();
			}
		}

		// Arguments are swapped in both compares so that larger values sort first. For example,
		// scores 0.4 and 0.9 with equal classes return positive, placing the 0.9 email ahead.
		if (maxRisk1 == maxRisk2) {
			return Double.compare(maxScore2, maxScore1);
		}
		else {
			return Integer.compare(maxRisk2, maxRisk1);
		}

	}

	@Override
	public int compare(EmailScanResult o1, EmailScanResult o2) {
		return compareMaxOutcomeScore(o1, o2);
	}


}
