/*
 * Bundles the list of word settings used in a search with a salt byte array, built through a
 * builder whose setters use the "set" prefix.
 */
package ai.torlavio.solutions.commons.scanner.settings.search;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Keeps all word settings for search process.
 *
 */
@Builder(setterPrefix = "set")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class PersonalSearchSettings {
	private List<WordSettings> wordsList;
	private byte[] salt;
}
