package com.torlavio.ai.contract;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The canonical statement of what a model is allowed to be.
 *
 * <p>Everything the contract determines is carried as canonical lines: the
 * fixed header and name-value fields. Their joined text is the input to the
 * fingerprint.
 */
public sealed interface Contract permits FixedListContract, ShapeContract {

	/** Header line every contract text starts with. */
	String VERSION_TAG = "torlavio-contract/1";

	/** Letters, digits, and underscore: the shape of every name. */
	Pattern NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+");

	/** Like {@link #NAME_PATTERN} plus {@code .} and {@code -}, for versions such as {@code v1.2.3}. */
	Pattern DOTTED_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_.-]+");

	String name();

	String version();

	/**
	 * The canonical lines of the contract, exactly as written to the fingerprint.
	 *
	 * <p>Implementations build these in their own deterministic order.
	 */
	List<String> lines();

	/** The joined {@code name/version} identifier. */
	default String id() {
		// For example name word_star and version 1 give word_star/1.
		return name() + "/" + version();
	}

	/** The canonical contract text: the lines joined with line breaks. */
	default String text() {
		// Lines are joined with a bare line break and no trailing one; any change here changes
		// every fingerprint.
		return String.join("\n", lines());
	}

	/**
	 * The integrity fingerprint of this contract: {@code sha256:} followed by
	 * the lowercase hex SHA-256 of the UTF-8 bytes of {@link #text()}.
	 */
	default String fingerprint() {
		return ContractSnapshot.fingerprint(text());
	}

	/** The contract as it ships: id, fingerprint, and encoded text. See {@link ContractSnapshot}. */
	default ContractSnapshot snapshot() {
		return ContractSnapshot.capture(this);
	}

	/** @throws NullPointerException for null, {@link IllegalArgumentException} for an invalid name */
	static String requireName(String name, String context) {
		Objects.requireNonNull(name, context + " is null");
		// matches() requires the whole string to fit, so an empty name or one with a space, '/',
		// '=' or ';' is rejected; those characters would disturb the id, the lines or the encoded
		// text.
		if (!NAME_PATTERN.matcher(name).matches()) {
			throw new IllegalArgumentException(context + " '" + name + "' must match " + NAME_PATTERN);
		}
		return name;
	}

	/** @throws NullPointerException for null, {@link IllegalArgumentException} for an invalid version */
	static String requireVersion(String version, String context) {
		Objects.requireNonNull(version, context + " is null");
		// Versions may also hold '.' and '-', but never '/' or ';', so the name/version id stays
		// split at one slash.
		if (!DOTTED_NAME_PATTERN.matcher(version).matches()) {
			throw new IllegalArgumentException(context + " '" + version
					+ "' must match " + DOTTED_NAME_PATTERN);
		}
		return version;
	}
}
