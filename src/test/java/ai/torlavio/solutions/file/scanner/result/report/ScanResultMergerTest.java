/*
 * Checks that ScanResultMerger.mergeScanResults folds a second part into a running result: scan
 * times and personal word counts are summed, the added part's error messages are kept, and each
 * search keeps the higher result class.
 */
package ai.torlavio.solutions.file.scanner.result.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import org.junit.jupiter.api.Test;

/** An archive's parts are merged into one result: times and word counts add up, the class keeps the maximum. */
class ScanResultMergerTest {

    @Test
    void mergesThePartIntoTheFinalResult() {
        // Traced: times 100 + 50 give the 150 checked below, and words 12 + 8 give 20.
        FileScanResult whole = part(100, 3, 12);
        FileScanResult next = part(50, 1, 8);
        // Only the added part has an error, so the one entry expected below must come from it.
        next.recordErrorMessage("part could not be read");

        FileScanResult merged = ScanResultMerger.mergeScanResults(whole, next);

        assertEquals(150, merged.getScanTime());
        assertEquals(1, merged.getExceptionInfos().size());
        assertEquals(3, merged.getSensitiveDataSearch().getResultClass());
        assertEquals(3, merged.getPersonalSearch().getResultClass());
        assertEquals(20, merged.getPersonalSearch().getWordCount());

        // a higher class in a later part wins
        assertEquals(3, ScanResultMerger.mergeScanResults(part(10, 1, 0), part(10, 3, 0)).getSensitiveDataSearch().getResultClass());
    }

    /**
     * One class value is set on both searches, so a single argument drives both class checks.
     */
    private static FileScanResult part(long time, int resultClass, int words) {
        FileScanResult result = new FileScanResult("archive.zip", "pl-1");
        result.setScanTime(time);
        result.getSensitiveDataSearch().setResultClass(resultClass);
        result.getPersonalSearch().setResultClass(resultClass);
        result.getPersonalSearch().addWordCount(words);
        return result;
    }
}
