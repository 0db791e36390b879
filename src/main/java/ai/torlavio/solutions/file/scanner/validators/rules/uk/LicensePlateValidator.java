package ai.torlavio.solutions.file.scanner.validators.rules.uk;

import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class LicensePlateValidator implements Validator {

    private static final ValidatorType validatorType = ValidatorType.LICENSE_PLATE;

    @Override
    public ValidatorType getType() {
        return validatorType;
    }

    // letters I and Q are rejected
    private static final Set<Character> INVALID_LETTERS = Set.of('I', 'Q');

    // e.g. AB12CDE
    private static final Pattern MODERN_PLATE_PATTERN = Pattern.compile("^[A-Z]{2}\\d{2}[A-Z]{3}$");

    // e.g. A999BCD
    private static final Pattern OLD_PLATE_PATTERN = Pattern.compile("^[A-Z]\\d{1,3}[A-Z]{3}$");

    // e.g. ABC123A
    private static final Pattern PERSONALISED_PATTERN_A = Pattern.compile("^[A-Z]{3}\\d{1,3}[A-Z]$");

    // e.g. LG51, LG5, LG551
    private static final Pattern PERSONALISED_PATTERN_B = Pattern.compile("^[A-Z]{1,3}\\d{1,4}$");

    // e.g. A1, A22, LG551, ABC123, 22A, 551AB
    private static final Pattern PERSONALISED_PATTERN_C = Pattern
            .compile("^(?:[A-Z]{1,3}\\d{1,4}|\\d{1,4}[A-Z]{1,3})$");

    @Override
    public boolean isValid(String s) {
        if (s == null) {
            return false;
        }
        String normalised = normalize(s);

        // checking if identifier is valid like modern plate or just valid.
        return (isModernPlate(normalised) || isValidPlate(normalised));
    }

    private static String normalize(String s) {
        if (s == null)
            return null;
        return s.trim()
                .replaceAll("[\\s\\-]+", "")
                .toUpperCase(Locale.UK);
    }

    public static boolean isModernPlate(String s) {
        if (s == null || s.length() != 7)
            return false;
        if (!MODERN_PLATE_PATTERN.matcher(s).matches())
            return false;
        return hasNoInvalidLetters(s);
    }

    private static boolean hasNoInvalidLetters(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (INVALID_LETTERS.contains(c))
                return false;
        }
        return true;
    }

    public static boolean isValidPlate(String s) {
        if (s == null || s.isEmpty())
            return false;

        // Anything with punctuation or lowercase letters fails here. This only happens when a
        // caller skips normalize, since isModernPlate and isValidPlate are public.
        if (!s.matches("^[A-Z0-9]+$"))
            return false;

        if (!hasNoInvalidLetters(s))
            return false;

        if (MODERN_PLATE_PATTERN.matcher(s).matches())
            return true;
        if (OLD_PLATE_PATTERN.matcher(s).matches())
            return true;
        if (PERSONALISED_PATTERN_A.matcher(s).matches())
            return true;
        // Every string that matches pattern B also matches pattern C, which adds the digits-first
        // forms such as "22A".
        if (PERSONALISED_PATTERN_B.matcher(s).matches())
            return true;
        if (PERSONALISED_PATTERN_C.matcher(s).matches())
            return true;

        return false;
    }
}
