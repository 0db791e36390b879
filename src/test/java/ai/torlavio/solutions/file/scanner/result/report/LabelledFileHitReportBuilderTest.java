/*
 * Builds a file scan result with two hits and checks the counts the report item keeps per label.
 */
package ai.torlavio.solutions.file.scanner.result.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ai.torlavio.solutions.commons.job.JobType;
import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A scanned file's report item counts its hits under their labels. */
class LabelledFileHitReportBuilderTest {

    @Test
    void countsTypesSharingALabelTogether() {
        FileScanResult result = new FileScanResult("dowod.txt", "pl-1");
        // The same text is recorded under two types, DOCUMENT_ID and DOCUMENT_NUMBER.
        result.getSensitiveDataSearch().addHit(hit(PiType.DOCUMENT_ID, "ABA300000"));
        result.getSensitiveDataSearch().addHit(hit(PiType.DOCUMENT_NUMBER, "ABA300000"));

        var item = new LabelledFileHitReportBuilder().toHitReportItem(result, JobType.SCAN, ResourceType.FILE_SYSTEM);

        // Both types map to one label with a count of 2, so hits are counted one by one rather
        // than per distinct text or per type.
        assertEquals(Map.of("Dowód osobisty", 2), item.getPiTypes());
    }

    /**
     * This test sets only type and text on each hit.
     */
    private static Hit hit(PiType type, String text) {
        Hit hit = new Hit();
        hit.setType(type);
        hit.setText(text);
        return hit;
    }
}
