package com.torlavio.ai.contract;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * A contract as it ships: id, fingerprint, and text, the text encoded on a
 * single line with each line break replaced by {@code ;}.
 *
 * <p>{@link #matchesFingerprint()} checks the stored text against the stored
 * fingerprint, which a hand-edited contract fails.
 */
public record ContractSnapshot(String id, String fingerprint, String text) {

	/** Property key for the contract. */
	public static final String CONTRACT_KEY = "torlavio_contract";

	/** Property key under which the fingerprint is stored. */
	public static final String FINGERPRINT_KEY = "torlavio_contract_fingerprint";

	/** Property key under which the encoded contract text is stored. */
	public static final String TEXT_KEY = "torlavio_contract_text";

	/** Algorithm identifier carried by {@link #fingerprint()}. */
	public static final String FINGERPRINT_PREFIX = "sha256:";

	private static final char LINE_SEPARATOR = '\n';

	private static final char FIELD_SEPARATOR = ';';

	public ContractSnapshot {
		Objects.requireNonNull(id, "Contract is null");
		Objects.requireNonNull(fingerprint, "Fingerprint is null");
		Objects.requireNonNull(text, "Text is null");
	}

	/**
	 * Captures a contract: its id, the fingerprint of its text, and the text
	 * encoded on one line.
	 */
	public static ContractSnapshot capture(Contract contract) {
		String text = contract.text();
		return new ContractSnapshot(contract.id(), fingerprint(text), encodeLines(text));
	}

	/**
	 * {@code sha256:} followed by the lowercase hex SHA-256 of the contract's
	 * UTF-8 bytes.
	 */
	public static String fingerprint(String contractText) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(contractText.getBytes(StandardCharsets.UTF_8));
			return FINGERPRINT_PREFIX + HexFormat.of().formatHex(digest);
		}
		catch (NoSuchAlgorithmException exception) {
			// SHA-256 is a required algorithm on every Java platform, so this branch is not
			// expected to run.
			throw new IllegalStateException("Every Java platform must support SHA-256", exception);
		}
	}

	/** Replaces each line break with the separator. */
	public static String encodeLines(String contractText) {
		// Text that already holds a ';' does not round-trip: decodeLines turns it into a line
		// break, and matchesFingerprint then fails for it.
		return contractText.replace(LINE_SEPARATOR, FIELD_SEPARATOR);
	}

	/** Reverses {@link #encodeLines}. */
	public static String decodeLines(String storedContract) {
		return storedContract.replace(FIELD_SEPARATOR, LINE_SEPARATOR);
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public String fingerprint() {
		return fingerprint;
	}

	@Override
	public String text() {
		return text;
	}

	/** The contract text with its line breaks restored from {@link #text()}. */
	public String lines() {
		return decodeLines(text);
	}

	/** Whether the stored text still produces the stored fingerprint. */
	public boolean matchesFingerprint() {
		// Fingerprints the decoded text, because the fingerprint was taken before encoding.
		return fingerprint(lines()).equals(fingerprint);
	}
}
