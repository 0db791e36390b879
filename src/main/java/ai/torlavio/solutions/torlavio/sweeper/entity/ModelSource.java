package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.fenvavio.documents.formats.docx.DocxReadOption;
import ai.fenvavio.documents.formats.txt.TxtEncoding;
import ai.fenvavio.documents.formats.txt.TxtReadOption;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.model.Sha256Digest;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * What is needed to read one file again the same way: the reader's version,
 * the file's hash, and the read options used.
 */
public record ModelSource(
        /** version of the library that read the file */
        int readerModelVersion,
        /** hash of the file that was read */
        Sha256Digest sha256,
        /** the text encoding settled on, if any */
        Optional<TxtEncoding> encoding,
        /** whether the encoding was uncertain */
        boolean encodingUncertain,
        /** whether the encoding was chosen as a read option */
        boolean encodingChosen,
        /** whether tracked changes were accepted on read */
        boolean changesAccepted,
        /** whether older versions read this file otherwise */
        boolean olderVersionsReadOtherwise
) {

    /**
     * The encoding is an Optional and must never itself be null; use Optional.empty() for none.
     */
    public ModelSource {
        Objects.requireNonNull(sha256, "sha256");
        Objects.requireNonNull(encoding, "encoding");
    }

    /** A source with neither accepted changes nor older readings marked. */
    public ModelSource(int readerModelVersion, Sha256Digest sha256, Optional<TxtEncoding> encoding,
                       boolean encodingUncertain, boolean encodingChosen) {
        // The last two flags default to false; use withOlderVersionsReadOtherwise() to set the
        // last one.
        this(readerModelVersion, sha256, encoding, encodingUncertain, encodingChosen, false, false);
    }

    /** A copy marked as read otherwise by older versions. */
    public ModelSource withOlderVersionsReadOtherwise() {
        return new ModelSource(
                readerModelVersion, sha256, encoding, encodingUncertain, encodingChosen,
                changesAccepted, true);
    }

    /** Whether the given bytes hash to this record's sha256. */
    public boolean isReadOf(byte[] bytes) {
        // Compares the digest of the whole byte array, so any changed byte makes this false.
        return Sha256Digest.fromBytes(bytes).equals(sha256);
    }

    /** Whether the encoding maps to a text read option. */
    public boolean encodingNameable() {
        return encoding.flatMap(TxtReadOption::of).isPresent();
    }

    /** The options to read the file again with. */
    public Set<ModelOption> readOptions() {
        // Built mutable, then copied to an unmodifiable set on return.
        Set<ModelOption> options = new HashSet<>();

        // The encoding becomes a read option only when it was chosen, not merely detected, so a
        // detected encoding is found again on reread.
        if (encodingChosen) {
            // An encoding with no matching text read option is left out silently.
            encoding.flatMap(TxtReadOption::of).ifPresent(options::add);
        }

        if (changesAccepted) {
            options.add(DocxReadOption.ACCEPT_TRACKED_CHANGES);
        }

        return Set.copyOf(options);
    }

    /** Whether the options accept tracked changes. */
    public static boolean acceptsChanges(Set<ModelOption> options) {
        return options.contains(DocxReadOption.ACCEPT_TRACKED_CHANGES);
    }

    /** The source a model was read from. */
    public static ModelSource of(DocumentModel model) {
        var hadTextSettings = model.getOptions().stream()
                .anyMatch(TxtReadOption.class::isInstance);

        // Older readings start unmarked for a freshly read model.
        return new ModelSource(
                model.getVersion(),
                model.getSourceDigest(),
                TxtEncoding.of(model),
                model.hasPages(),
                hadTextSettings,
                acceptsChanges(model.getOptions()),
                false);
    }
}
