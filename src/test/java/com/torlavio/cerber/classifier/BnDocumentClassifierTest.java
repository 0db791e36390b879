/*
 * Gives two NaiveBayesBinary models a single shared attribute, "nip", and checks that predict
 * returns the class with the highest score from predictAll for the same input.
 */
package com.torlavio.cerber.classifier;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BnDocumentClassifierTest {

    @Test
    void predictGivesTheClassPredictAllRanksFirst() {
        NaiveBayesBinary invoice = new NaiveBayesBinary("invoice", "invoice");
        invoice.addAttribute("nip", 0.9, 0.1);
        NaiveBayesBinary contract = new NaiveBayesBinary("contract", "contract");
        contract.addAttribute("nip", 0.3, 0.2);
        // The list passed as the third argument holds two nulls, one for each model given.
        BnDocumentClassifier classifier = new BnDocumentClassifier(List.of(invoice, contract), Set.of("nip"),
                Collections.nCopies(2, null), Locale.of("pl"), "1");

        Map<String, Double> all = classifier.predictAll(Set.of("nip"));

        // The expected class is the entry with the largest value in predictAll's map.
        assertEquals(Collections.max(all.entrySet(), Map.Entry.comparingByValue()).getKey(), classifier.predict(Set.of("nip")));
    }
}
