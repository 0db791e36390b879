package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.commons.mapper.data.AddressData;
import ai.torlavio.solutions.commons.mapper.data.FullNameData;
import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.IdData;
import ai.torlavio.solutions.commons.mapper.data.Text;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds the human-readable detail text for a hit, per detection type.
 *
 * <p>
 * Pure formatting over a single {@link Hit}, with no state. It falls back to the matched document text when the structured data yields no
 * detail, so the detected values are always shown.
 */
final class HitDescriber {

	private HitDescriber() {
		// static helpers only
	}

	/**
	 * Builds the detail shown for a hit: the formatted address, the full name, or the identifier itself for an ID.
	 *
	 * @param hit the extracted hit.
	 * @return the formatted detail.
	 */
	static String describeHit(final Hit hit) {

		switch (hit.getType()) {

		// For an ADDRESS hit whose data is not AddressData, the empty string forces the text
		// fallback.
		case ADDRESS:
			// An empty formatted address falls back to the matched text.
			return orTextFallback(hit.getData() instanceof final AddressData addressData ? formatAddress(addressData) : "", hit);

		case FULL_NAME:
		case PARENT_NAME:
			// An empty formatted name falls back to the matched text.
			return orTextFallback(hit.getData() instanceof final FullNameData nameData ? fullName(nameData) : "", hit);

		default:
			// An ID hit shows its value; any other hit shows its matched text.
			return hit.getData() instanceof final IdData idData ? idData.getId() : hit.getText();
		}
	}

	/**
	 * Falls back to the matched text when the formatted detail is empty.
	 */
	private static String orTextFallback(final String detail, final Hit hit) {
		return detail.isEmpty() ? joinedTextIds(hit) : detail;
	}

	/** The non-blank ids of the hit's {@link Text} entries, trimmed and joined with spaces. */
	private static String joinedTextIds(final Hit hit) {

		// Null entries and blank ids are skipped, so the result can still be empty when all
		// entries are blank.
		return hit.getTextList().stream()
				.filter(text -> text != null && text.getId() != null && !text.getId().isBlank())
				.map(text -> text.getId().trim())
				.collect(Collectors.joining(" "));
	}

	/**
	 * The full name as first names followed by last names, empty parts skipped.
	 */
	private static String fullName(final FullNameData data) {

		// Either list may be null; first names always come before last names.
		return Stream.of(data.getFirstNames(), data.getLastNames())
				.filter(Objects::nonNull)
				.flatMap(List::stream)
				.map(HitDescriber::trimOrEmpty)
				.filter(name -> !name.isEmpty())
				.collect(Collectors.joining(" "));
	}

	/**
	 * Formats an address as street with building/apartment, the city (when a municipality is set), the code with the municipality or else the
	 * city, and the region, comma-separated.
	 */
	private static String formatAddress(final AddressData data) {

		final var city = trimOrEmpty(data.getCity());
		final var locality = trimOrEmpty(data.getMunicipality());
		// The municipality, when set, takes the city's place next to the code, and the city then
		// goes in its own comma part.
		final var locationLine = joinParts(" ", trimOrEmpty(data.getCode()), locality.isEmpty() ? city : locality);

		return joinParts(", ",
				joinParts(" ", trimOrEmpty(data.getStreet()), joinWithSlash(trimOrEmpty(data.getBuilding()), trimOrEmpty(data.getApartment()))),
				locality.isEmpty() ? "" : city,
				locationLine,
				trimOrEmpty(data.getRegion()));
	}

	/** Joins building with apartment as {@code building/apartment}; empty without a building, the building alone without an apartment. */
	private static String joinWithSlash(final String building, final String apartment) {

		// An apartment without a building is dropped entirely.
		if (building.isEmpty()) {
			return "";
		}
		return apartment.isEmpty() ? building : building + "/" + apartment;
	}

	/** Joins the parts with the given separator, skipping empty ones. */
	private static String joinParts(final String separator, final String... parts) {

		return Stream.of(parts).filter(part -> !part.isEmpty()).collect(Collectors.joining(separator));
	}

	/** A value's trimmed text, or an empty one when absent. */
	private static String trimOrEmpty(final String value) {
		return value == null ? "" : value.trim();
	}
}
