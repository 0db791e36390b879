package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.file.scanner.result.general.ScanResult;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets the level and certainty of a {@link ScanResult} by the strongest kind
 * of personal information found in it.
 */
@Slf4j
public class ResultClassifier {

    /**
     * Classify a single per-document result in place.
     *
     * @param result the scan result to classify
     */
    public static void classify(ScanResult result) {
        // Nothing found - lowest level, no certainty is set.
        if (result.getSensitiveDataSearch().getPiTypes().isEmpty()) {
                // Certainty is left as it was, not reset, when no type is found.
                result.getSensitiveDataSearch().setResultClass(0);
        // National or document IDs found - highest level.
        } else if (result.getSensitiveDataSearch().getPiTypes().contains(PiType.NATIONAL_ID)
                || result.getSensitiveDataSearch().getPiTypes().contains(PiType.DOCUMENT_ID)) {
                result.getSensitiveDataSearch().setResultClass(3);
                result.getSensitiveDataSearch().addParagraphScore(Double.valueOf(0.99));
        // Address, name or bank account found.
        } else if (result.getSensitiveDataSearch().getPiTypes().contains(PiType.ADDRESS)
                || result.getSensitiveDataSearch().getPiTypes().contains(PiType.FULL_NAME)
                || result.getSensitiveDataSearch().getPiTypes().contains(PiType.IBAN)
                || result.getSensitiveDataSearch().getPiTypes().contains(PiType.NRB)) {
                result.getSensitiveDataSearch().setResultClass(2);
                result.getSensitiveDataSearch().addParagraphScore(Double.valueOf(0.75));
        // Other personal information found.
        } else {
                result.getSensitiveDataSearch().setResultClass(1);
                result.getSensitiveDataSearch().addParagraphScore(Double.valueOf(0.5));
        }
    }

    private ResultClassifier() {
    }
}
