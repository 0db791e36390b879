package ai.torlavio.solutions.file.scanner.validators;

/**
 * Fast check for values that combine different punctuation separators.
 */
public class MixedSeparatorDetector {

    private MixedSeparatorDetector() {}

    /**
     * Checks if a string contains at least two different separator types
     * among '.', ',', ':', '/' and '-'.
     *
     * @param value String to check
     * @return true if two or more distinct separator types are found
     */
    public static boolean hasMixedSeparators(String value) {
        int distinctCount = 0;
        boolean dot = value.contains(".");
        boolean comma = value.contains(",");
        boolean colon = value.contains(":");
        boolean slash = value.contains("/");
        boolean dash = value.contains("-");

        // Returns as soon as a second kind is seen. For example, "12.05-2020" returns true at the
        // dash, while "1.2.3" returns false.
        if (dot) {
            distinctCount++;
        }
        if (comma) {
            if (distinctCount > 0) {
                return true;
            }
            distinctCount++;
        }
        if (colon) {
            if (distinctCount > 0) {
                return true;
            }
            distinctCount++;
        }
        if (slash) {
            if (distinctCount > 0) {
                return true;
            }
            distinctCount++;
        }
        if (dash) {
            // The dash is the last kind checked, so its count is never needed.
            if (distinctCount > 0) {
                return true;
            }
        }
        return false;
    }
}
