package ai.fenvavio.documents;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.format.DocumentFormat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The document formats a {@link DocumentFacade} knows about.
 */
public final class FormatRegistry {
	private final Map<String, DocumentFormat> formats;

	private FormatRegistry(Map<String, DocumentFormat> formats) {
		// Map.copyOf takes a snapshot, so formats registered on the builder after build() never
		// reach this registry, and the builder can go on being used.
		this.formats = Map.copyOf(formats);
	}

	/**
	 * Creates a builder.
	 *
	 * @return a builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Returns the format with the given name.
	 *
	 * @param formatName a format name
	 * @return the format, or empty if no format has it
	 */
	public Optional<DocumentFormat> findFormat(String formatName) {
		// A null name gives empty here too, since the stored map rejects null keys on lookup only
		// through Optional's handling of a null result.
		return Optional.ofNullable(formats.get(formatName));
	}

	/**
	 * Collects formats for a {@link FormatRegistry}. The built registry is
	 * immutable.
	 */
	public static final class Builder {
		/**
		 * A LinkedHashMap keeps registration order while building, though the copy made in the
		 * constructor does not keep that order.
		 */
		private final Map<String, DocumentFormat> formats = new LinkedHashMap<>();

		private Builder() {
		}

		/**
		 * Registers a format.
		 *
		 * @param format a format
		 * @return this builder
		 * @throws NullPointerException if {@code format} is null
		 * @throws MaskingException     if the format has no name, or another
		 *                              format of the same name is registered
		 */
		public Builder register(DocumentFormat format) {
			Objects.requireNonNull(format, "format");
			// The name is checked before putIfAbsent because the copied map would reject a null
			// key only at build time, far from the faulty registration.
			if (format.formatName() == null) {
				throw new MaskingException("A format has no name");
			}
			// putIfAbsent keeps the first format of a name, so a duplicate throws without
			// replacing the one already registered.
			if (formats.putIfAbsent(format.formatName(), format) != null) {
				throw new MaskingException("Two formats are named " + format.formatName());
			}
			return this;
		}

		/**
		 * Returns a registry holding the registered formats.
		 *
		 * @return the registry
		 */
		public FormatRegistry build() {
			return new FormatRegistry(formats);
		}
	}
}
