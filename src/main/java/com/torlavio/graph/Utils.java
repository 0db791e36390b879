/*
 * Checks the syntax of node and outcome labels, returning an error message or null instead of
 * throwing. The list variant applies the same check to each label and also rejects repeats.
 */
package com.torlavio.graph;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Utils {

    private Utils() {
    }

    /**
     * Validate label for an outcome or a node
     *
     * @return null if the label is valid, error message otherwise
     */
    public static String validateLabel(String label) {
        if (label == null) {
            return "label is null";
        }
        if (label.isEmpty()) {
            return "label is empty";
        }
        // For example, "2x" fails here while "x2" passes. Character.isLetter also accepts
        // non-ASCII letters.
        if (!Character.isLetter(label.charAt(0))) {
            return "first character is not a letter";
        }
        // Only letters, digits, underscore and hyphen are allowed, so "a b" fails at the space.
        for (char c : label.toCharArray()) {
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-')) {
                return "illegal character '" + c + "'";
            }
        }
        return null;
    }

    // nodes labels validation for duplicates
    public static String validateLabelList(List<String> labels) {
        // The first error found is returned. For example, ["a", "b", "a"] gives "Duplicated label:
        // a".
        Set<String> labelSet = new HashSet<String>();
        for (String label : labels) {
            String error = validateLabel(label);
            if (error != null) {
                return error;
            }
            if (labelSet.contains(label)) {
                return "Duplicated label: " + label;
            }
            labelSet.add(label);
        }
        return null;
    }
}
