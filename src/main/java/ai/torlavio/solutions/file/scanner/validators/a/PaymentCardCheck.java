/*
 * Recognises 15- or 16-digit payment card numbers, either contiguous or as four space-separated
 * groups of four, and scores them as PAYMENT_CARD. refine picks a candidate span with
 * trimToCardNumber and accepts it through isCardSegment. Its isValid step needs a pattern match
 * and then commons-validator's CreditCardValidator on the digits with spaces removed.
 */
package ai.torlavio.solutions.file.scanner.validators.a;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.CreditCardValidator;

public class PaymentCardCheck implements Validator {
    /**
     * Grouped input must be exactly four groups of four separated by single spaces, so a 15-digit
     * number is recognised only in contiguous form.
     */
    private final static List<String> patterns = Arrays.asList(
            "^\\d{15}$",
            "^\\d{16}$",
            "^\\d{4} \\d{4} \\d{4} \\d{4}$"
    );
    private final static ValidatorType type = ValidatorType.PAYMENT_CARD;
    private final static WordCategory category = WordCategory.PAYMENT_CARD;

    @Override
    public ValidatorType getType() {
        return type;
    }

    @Override
    public WordCategory getWordCategory() {
        return category;
    }

    @Override
    public WordToken refine(WordToken startToken, WordDictionary dictionary) {
        if (startToken == null) {
            return null;
        }
        var refined = trimToCardNumber(startToken);
        if (refined != null && isCardSegment(refined)) {
            refined.addCategoryScore(category, 1.0);
            return refined;
        }
        return startToken;
    }

    @Override
    public boolean isValid(String segment) {
        if (segment == null || segment.isEmpty()) {
            return false;
        }
        if (patterns.stream().anyMatch(pattern -> {
            var matches = Pattern.compile(pattern).matcher(segment);
            return matches.matches();
        })) {
            return isValidCard(segment.replace(" ", ""));
        } else {
            return false;
        }
    }

    /**
     * A 15- or 16-character start is taken whole and a 4-character start is widened with merge(4)
     * to try the grouped form. Any other length gives null, so refine keeps the start token.
     */
    private WordToken trimToCardNumber(WordToken startToken) {
        var length = startToken.getText().length();
        if (length == 15 || length == 16) {
            return startToken;
        }
        if (length == 4) {
            return startToken.merge(4);
        }
        return null;
    }

    private boolean isCardSegment(WordToken segment) {
        return segment.canMerge() && segment.canSplit() && isValid(segment.getText());
    }

    /**
     * The no-argument validator applies the library's default card types and their checksum.
     */
    private boolean isValidCard(String number) {
        var ccValidator = new CreditCardValidator();
        return ccValidator.isValid(number);
    }
}
