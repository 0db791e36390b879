/*
 * Orders email scan results by the worst personal search outcome among their attached file
 * results. The highest result class comes first, then the highest paragraph score.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.file.scanner.result.general.EmailScanResult;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.util.Comparator;

public class EmailMaxRiskComparator implements Comparator<EmailScanResult> {

	public int compareMaxRisk(EmailScanResult o1, EmailScanResult o2) {
		// Both maxima start at zero and only file results are scanned. The email's own personal
		// search is not used, and an email with no attachments ranks with class 0 and score 0.
		double maxScore1=0;
		for(FileScanResult f: o1.getFileScanResults()) {
			if(maxScore1<f.getPersonalSearch().maxParagraphScore()) {
				maxScore1=f.getPersonalSearch().maxParagraphScore();
			}
		}
		double maxScore2=0;
		for(FileScanResult f: o2.getFileScanResults()) {
			if(maxScore2<f.getPersonalSearch().maxParagraphScore()) {
				maxScore2=f.getPersonalSearch().maxParagraphScore();
			}
		}
		int maxRisk1=0;
		for(FileScanResult f: o1.getFileScanResults()) {
			if(maxRisk1<f.getPersonalSearch().getResultClass()) {
				maxRisk1=f.getPersonalSearch().getResultClass();
			}
		}
		int maxRisk2=0;
		for(FileScanResult f: o2.getFileScanResults()) {
			if(maxRisk2<f.getPersonalSearch().getResultClass()) {
				maxRisk2=f.getPersonalSearch().getResultClass();
			}
		}
		
		// The swapped arguments give descending order. A class tie is broken by the larger maximum
		// paragraph score.
		if (maxRisk1 == maxRisk2) {
			return Double.compare(maxScore2, maxScore1);
		}
		else {
			return Integer.compare(maxRisk2, maxRisk1);
		}
	}

	@Override
	public int compare(EmailScanResult o1, EmailScanResult o2) {
		return compareMaxRisk(o1, o2);
	}

}
