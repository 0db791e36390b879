/*
 * Checks DigitUtils' character values: digits give 0 to 9, letters give 10 for A up to 35 for Z
 * with case ignored by charValue, and other characters give a negative number. The second test
 * applies these values to the 7-3-1 weighted checksum of a Polish identity card number.
 */
package com.torlavio.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DigitUtilsTest {

    @Test
    void digitsLettersAndOtherCharacters() {
        assertEquals(0, DigitUtils.digitValue('0'));
        assertEquals(9, DigitUtils.digitValue('9'));
        assertEquals(10, DigitUtils.digitValue('A'));
        assertEquals(35, DigitUtils.charValue('Z'));
        assertEquals(DigitUtils.charValue('b'), DigitUtils.charValue('B'));
        assertTrue(DigitUtils.digitValue('-') < 0);
        assertTrue(DigitUtils.charValue(' ') < 0);
    }

    @Test
    void polishIdCardChecksumFromLetterValues() {
        // ABA300000: the 7-3-1 weighted sum of the series letters and digits gives the check digit
        // 3 in position four.
        String id = "ABA300000";
        // Weight 0 at index 3 keeps the check digit out of its own sum.
        int[] weights = {7, 3, 1, 0, 7, 3, 1, 7, 3};
        int sum = 0;
        for (int i = 0; i < id.length(); i++) {
            sum += weights[i] * DigitUtils.charValue(id.charAt(i));
        }
        // Trace: A, B and A give 10, 11 and 10, so the sum is 7*10 + 3*11 + 1*10 = 113 with every
        // zero digit adding nothing, and 113 % 10 = 3.
        assertEquals(DigitUtils.digitValue(id.charAt(3)), sum % 10);
    }
}
