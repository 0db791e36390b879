/*
 * Orders file-system hits so the highest risk value comes first and, within the same risk value,
 * the highest score comes first.
 */
package ai.torlavio.solutions.commons.report.file;

import java.util.Comparator;

public class FileSystemHitReportItemComparator implements Comparator {
    public int compareHits(FileSystemHitReportItem fileHit1, FileSystemHitReportItem fileHit2) {
        double fileScore1 = fileHit1.getScore();
        double fileScore2 = fileHit2.getScore();
        var riskLvl  = fileHit1.getRisk();
        var riskLvl2 = fileHit2.getRisk();

        if (riskLvl.getValue() == riskLvl2.getValue()) {
            return Double.compare(fileScore2, fileScore1);
        } else {
            // The arguments are swapped to get descending order: risk values 3 and 1 give
            // Integer.compare(1, 3) = -1, so the value-3 hit sorts first.
            return Integer.compare(riskLvl2.getValue(), riskLvl.getValue());
        }
    }

    @Override
    public int compare(Object o, Object t1) {
        // This is a raw Comparator, so any argument that is not a FileSystemHitReportItem fails
        // here with ClassCastException.
        return compareHits((FileSystemHitReportItem) o, (FileSystemHitReportItem) t1);
    }
}
