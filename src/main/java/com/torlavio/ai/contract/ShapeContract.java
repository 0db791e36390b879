package com.torlavio.ai.contract;

import java.util.List;
import java.util.Objects;

/**
 * A contract that names its vocabulary, a shape, and the target node of that
 * shape.
 *
 * <p>Of the vocabulary only its identity, name and version, enters the
 * contract's lines and its comparison.
 */
public final class ShapeContract implements Contract {

	/** The shapes a model can keep. Shaped contracts are built with {@link #of}. */
	public enum Shape {

		/** One target node around which every observation node orbits. */
		STAR("star");

		private final String id;

		Shape(String id) {
			this.id = id;
		}

		/** The stable id, as it appears in the contract's lines. */
		public String id() {
			return id;
		}
	}

	private final String name;

	private final String version;

	private final Shape shape;

	private final String targetId;

	private final Vocabulary vocabulary;

	private ShapeContract(String name, String version, Shape shape, String targetId, Vocabulary vocabulary) {
		this.name = Contract.requireName(name, "Contract name");
		this.version = Contract.requireVersion(version, "Contract version");
		this.shape = Objects.requireNonNull(shape, "Shape is null");
		this.targetId = Contract.requireName(targetId, "Target id");
		this.vocabulary = Objects.requireNonNull(vocabulary, "Vocabulary is null");
		// Only the vocabulary's name and version enter lines and equality, so both must pass the
		// same name rules as the contract's own fields.
		Contract.requireName(vocabulary.name(), "Vocabulary name");
		Contract.requireVersion(vocabulary.version(), "Vocabulary version");
	}

	/**
	 * Builds a {@link Shape#STAR} contract.
	 *
	 * @param name       the issuer's name
	 * @param version    the issuer's version
	 * @param targetId   the node the model answers; in a STAR it is the hub
	 * @param vocabulary what a token may mean; only its name and version enter the contract's lines
	 */
	public static ShapeContract of(String name, String version, String targetId, Vocabulary vocabulary) {
		return new ShapeContract(name, version, Shape.STAR, targetId, vocabulary);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String version() {
		return version;
	}

	public Shape shape() {
		return shape;
	}

	public String targetId() {
		return targetId;
	}

	public Vocabulary vocabulary() {
		return vocabulary;
	}

	@Override
	public List<String> lines() {
		// The field order here is part of the fingerprint; reordering or renaming any line changes
		// every fingerprint of this contract kind.
		return List.of(
				Contract.VERSION_TAG,
				"name=" + name,
				"shape=" + shape.id(),
				"target=" + targetId,
				"vocabulary=" + vocabularyId());
	}

	/** The vocabulary's {@code name/version} identity. */
	private String vocabularyId() {
		return vocabulary.name() + "/" + vocabulary.version();
	}

	@Override
	public boolean equals(Object obj) {
		// Vocabularies compare by name/version identity only, so two vocabulary objects with equal
		// identity give equal contracts.
		return this == obj || obj instanceof ShapeContract other
				&& name.equals(other.name)
				&& version.equals(other.version)
				&& shape == other.shape
				&& targetId.equals(other.targetId)
				&& vocabularyId().equals(other.vocabularyId());
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, keeping the two consistent.
		return Objects.hash(name, version, shape, targetId, vocabularyId());
	}

	@Override
	public String toString() {
		return "ShapeContract[" + id() + ", " + shape.id() + ", target=" + targetId
				+ ", vocabulary=" + vocabularyId() + "]";
	}
}
