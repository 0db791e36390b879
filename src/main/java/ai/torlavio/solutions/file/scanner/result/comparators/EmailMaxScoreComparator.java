/*
 * Orders email scan results by the worst personal search outcome across the email and its attached
 * file results. The highest result class comes first, and on a tie the highest paragraph score
 * comes first.
 */
package ai.torlavio.solutions.file.scanner.result.comparators;

import ai.torlavio.solutions.file.scanner.result.general.EmailScanResult;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.util.Comparator;

public class EmailMaxScoreComparator implements Comparator<EmailScanResult> {

	public int compareMaxScore(EmailScanResult o1, EmailScanResult o2) {
		// Seeding from the email's own personal search means its body counts alongside the
		// attachments. An email with no file results still ranks by its own class and score.
		double maxScore1=o1.getPersonalSearch().maxParagraphScore();
		for(FileScanResult f: o1.getFileScanResults()) {
			if(maxScore1<f.getPersonalSearch().maxParagraphScore()) {
				maxScore1=f.getPersonalSearch().maxParagraphScore();
			}
		}
		double maxScore2=o2.getPersonalSearch().maxParagraphScore();
		for(FileScanResult f: o2.getFileScanResults()) {
			if(maxScore2<f.getPersonalSearch().maxParagraphScore()) {
				maxScore2=f.getPersonalSearch().maxParagraphScore();
			}
		}
		int maxRisk1=o1.getPersonalSearch().getResultClass();
		for(FileScanResult f: o1.getFileScanResults()) {
			if(maxRisk1<f.getPersonalSearch().getResultClass()) {
				maxRisk1=f.getPersonalSearch().getResultClass();
			}
		}
		int maxRisk2=o2.getPersonalSearch().getResultClass();
		for(FileScanResult f: o2.getFileScanResults()) {
			if(maxRisk2<f.getPersonalSearch().getResultClass()) {
				maxRisk2=f.getPersonalSearch().getResultClass();
			}
		}
		
		// Arguments are swapped so that larger values come first. With classes 2 and 2 and scores
		// 0.3 and 0.7, the result is positive and the 0.7 email sorts ahead.
		if (maxRisk1 == maxRisk2) {
			return Double.compare(maxScore2, maxScore1);
		}
		else {
			return Integer.compare(maxRisk2, maxRisk1);
		}

	}

	@Override
	public int compare(EmailScanResult o1, EmailScanResult o2) {
		return compareMaxScore(o1, o2);
	}

}
