package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * How a redacted file is named: a prefix and/or a suffix placed around the source file's base
 * name, in front of the extension.
 *
 * <p>By default only a suffix is added, so {@code contract.pdf} becomes
 * {@code contract_redacted_copy.pdf}.
 *
 * @param prefix text before the base name
 * @param suffix text after the base name, before the extension
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Persisted
public record OutputNaming(String prefix, String suffix) {

    /** The field name under which a project's output naming is stored. */
    public static final String FIELD = "outputNaming";

    /** The suffix a fresh project appends. */
    public static final String DEFAULT_SUFFIX = "_redacted_copy";

    /** The most characters one part may have. */
    public static final int MAX_PART_LENGTH = 50;

    /** Characters not allowed in a file name, besides control characters. */
    private static final String FORBIDDEN_CHARACTERS = "\\/:*?\"<>|";

    /** The same list with a space between characters, as error messages show it. */
    private static final String FORBIDDEN_LISTED = String.join(" ", FORBIDDEN_CHARACTERS.split(""));

    public OutputNaming {
        prefix = prefix == null ? "" : prefix;
        // A null suffix means the default suffix, but a null prefix means no prefix; an empty
        // suffix stays empty and so disables the default.
        suffix = suffix == null ? DEFAULT_SUFFIX : suffix;
    }

    /** The naming a fresh project starts with. */
    public static OutputNaming defaults() {
        return new OutputNaming("", DEFAULT_SUFFIX);
    }

    /** Whether this naming is exactly the default. */
    public boolean usesDefaults() {
        // Relies on record equality, so only an empty prefix together with exactly the default
        // suffix counts.
        return equals(defaults());
    }

    /** The output file name: {@code prefix + base + suffix}, then the extension if there is one. */
    public String fileName(String baseName, String extension) {
        String stem = prefix + baseName + suffix;
        // An empty extension gives no trailing dot, e.g. "notes" with the default suffix becomes
        // "notes_redacted_copy". A null extension is not handled.
        return extension.isEmpty() ? stem : stem + "." + extension;
    }

    /** What — if anything — is wrong with these parts. */
    public Optional<Fault> fault() {
        // The prefix is checked before the suffix and only the first fault is returned.
        return Stream.of(Part.values())
                .map(part -> faultOf(part, part.textOf(this)))
                .flatMap(Optional::stream)
                .findFirst();
    }

    /** What — if anything — is wrong with one part on its own, as it is typed. */
    public static Optional<Fault> faultOf(Part part, String text) {
        for (char character : text.toCharArray()) {
            // Characters below 0x20 are control characters; DEL (0x7F) is not caught by this test.
            if (character < 0x20 || FORBIDDEN_CHARACTERS.indexOf(character) >= 0) {
                return Optional.of(new ForbiddenCharacter(part, character));
            }
        }
        // Forbidden characters are reported before length, so a long part that also has a bad
        // character shows the character fault.
        if (text.length() > MAX_PART_LENGTH) {
            return Optional.of(new TooLong(part));
        }
        return Optional.empty();
    }

    /** Which of the two parts a {@link Fault} is about. */
    public enum Part {
        PREFIX("Przedrostek"),
        SUFFIX("Przyrostek");

        private final String label;

        Part(String label) {
            this.label = label;
        }

        private String textOf(final OutputNaming naming) {
            return this == PREFIX ? naming.prefix() : naming.suffix();
        }
    }

    /** Why one part of an {@link OutputNaming} will not do. */
    public sealed interface Fault {

        /** The part this fault is about. */
        Part part();

        /** What the person who typed the value needs to know and do. */
        String message();
    }

    /** A character not allowed in a file name. */
    public record ForbiddenCharacter(Part part, char character) implements Fault {

        @Override
        public String message() {
            return part.label + " zawiera znak, którego nie może mieć nazwa pliku: " + shown()
                    + ". Niedozwolone są " + FORBIDDEN_LISTED + ".";
        }

        private String shown() {
            // A control character is shown by its code because printing it would be invisible or
            // break the message.
            return character < 0x20
                    ? "znak sterujący o kodzie " + (int) character
                    : String.valueOf(character);
        }
    }

    /** More than {@link #MAX_PART_LENGTH} characters in one part. */
    public record TooLong(Part part) implements Fault {

        @Override
        public String message() {
            return part.label + " może mieć najwyżej " + MAX_PART_LENGTH + " znaków.";
        }
    }

    /** Equal to any {@link OutputNaming} that uses the defaults, so it can serve as a value filter. */
    public static final class OmitWhenDefault {

        @Override
        public boolean equals(Object object) {
            // Equality is deliberately one-sided: any default naming equals this object, so it
            // works as a filter that leaves default naming out of the stored form.
            return object instanceof OutputNaming naming && naming.usesDefaults();
        }

        @Override
        public int hashCode() {
            // A constant hash keeps hashCode consistent with equals.
            return 0;
        }
    }
}
