package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.format.DefaultSaveFormat;
import ai.fenvavio.documents.format.FormatInput;
import ai.fenvavio.documents.formats.txt.TxtReadOption;
import ai.fenvavio.documents.internal.text.ByteEncodings;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.ModelOption;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * The txt format: plain text bytes in one of the supported encodings.
 */
public final class TxtFormat implements DefaultSaveFormat {

    /**
     * Priority of this format.
     */
    private static final int PRIORITY = 6;

    /**
     * {@inheritDoc}
     */
    @Override
    public String formatName() {
        return "txt";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<ContainerKind> containerKinds() {
        // Using Set.of gives an unmodifiable set.
        return Set.of(ContainerKind.OTHER);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int versionNumber() {
        return PRIORITY;
    }

    /**
     * {@inheritDoc} TXT only accepts its own {@link TxtReadOption}.
     */
    @Override
    public boolean acceptsPart(ModelOption option) {
        return option instanceof TxtReadOption;
    }

    /**
     * {@inheritDoc} Detects the encoding, with the chosen option if there is one, and reads the text;
     * bytes that are not text are refused as not this format.
     */
    @Override
    public ReadOutcome read(FormatInput input) {
        // A chosen option replaces detection; if detection finds no text, the read fails as not
        // this format rather than by encoding.
        return optionFrom(input.options())
                .map(option -> TxtDetector.detectWithOption(option, input.bytes(), input.cancel()))
                .orElseGet(() -> TxtDetector.detect(input.bytes(), input.cancel()))
                .<ReadOutcome>map(result -> new PlainTextReader(this, input, result).read())
                .orElseGet(() -> new ReadOutcome.Failed(StandardReadRefusal.NOT_THIS_FORMAT));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsMaskCharacter(DocumentModel model, int codePoint) {
        return ByteEncodings.encodingOf(model).canEncode(codePoint);
    }

    private static Optional<TxtReadOption> optionFrom(Set<ModelOption> set) {
        // The cast assumes every option is a TxtReadOption, as acceptsPart allows; any other type
        // throws ClassCastException.
        List<TxtReadOption> list = set.stream().map(TxtReadOption.class::cast).toList();
        // Two different encodings cannot both apply, so more than one option stops the read with
        // an exception.
        if (list.size() > 1) {
            throw new MaskingException("A txt read names more than one encoding");
        }
        return list.stream().findFirst();
    }
}
