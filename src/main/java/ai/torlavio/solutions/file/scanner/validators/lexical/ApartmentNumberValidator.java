package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.words.BuildingNumberValidator;

import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ApartmentNumberValidator extends BuildingNumberValidator implements Validator {

	{
		// Digits, an optional letter, m or M, digits and an optional letter, for example 1m15 or
		// 12a m3 without spaces as 12am3. Assigns the inherited fields used by isValid.
		pattern = Pattern.compile("^\\d+[A-Za-z]?[Mm]\\d+[A-Za-z]?$");   // e.g. 1m15
		maxLength = 10;
	}

	@Override
	public WordToken refine(WordToken token, WordDictionary dictionary) {
		// Candidate for a "12/3" shape: both sides under 4 characters with a slash between. The
		// next token must not itself be followed by a slash, so "1/2/3" is not joined.
		if (token.getText().length() < 4
				&& token.getNext() != null
				&& token.getTrailingSeparator() != null
				&& "/".equals(token.getTrailingSeparator().getContent())
				&& token.getNext().getText().length() < 4
				&& (token.getNext().getTrailingSeparator() == null
				|| (token.getNext().getTrailingSeparator().getContent() != null && !token.getNext().getTrailingSeparator().getContent().startsWith("/")))) {
			// The joined token is kept only if its text validates; otherwise the single token is
			// checked.
			WordToken token2 = token.joinWithSeparator(2, "/");
			if (isValid(token2.getText())) {
				token2.addCategoryScore(category, 1d);
				return token2;
			}
		}
		if (isValid(token.getText())) {
			token.addCategoryScore(category, 1d);
			return token;
		}
		return token;
	}

}
