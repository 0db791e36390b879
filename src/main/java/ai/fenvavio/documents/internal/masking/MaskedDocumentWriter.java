package ai.fenvavio.documents.internal.masking;

import ai.fenvavio.documents.format.FormatSave;
import ai.fenvavio.documents.internal.text.ByteEncodings;
import ai.fenvavio.documents.internal.text.GraphemeBreaker;
import ai.fenvavio.documents.internal.text.MaskedWriter;
import ai.fenvavio.documents.model.Anchor;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.SilentExitCounts;
import ai.fenvavio.documents.model.TextSegment;
import ai.fenvavio.documents.model.TextSource;
import ai.fenvavio.documents.save.SaveRefusal;
import ai.fenvavio.documents.save.SaveResult;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Saves a document by copying the original file's bytes and writing the
 * replacement over each masked span in place.
 *
 * <p>The planned ranges are character places in the document's parts; each
 * is mapped to its byte places in the original file before the file is
 * written.
 */
public final class MaskedDocumentWriter {

    /** The most characters marked between cancellation checks. */
    private static final int CHUNK_LIMIT = 1024 * 1024;

    /** The work between cancellation checks, and the most bytes written at a time. */
    private static final int CHUNK_BYTES = 1024 * 1024;

    private final FormatSave source;

    private final DocumentModel model;

    private final TextSource encoder;

    /**
     * One bit per byte of the original file: set bits are left out of the output.
     */
    private final BitSet redacted;

    /**
     * Each set bit makes writeRedacted emit one replacement, so adjacent spans each get their own.
     */
    private final BitSet redactedStarts;

    private final GraphemeBreaker walker = new GraphemeBreaker();

    /**
     * Carries across ranges and parts, so a check can fall in the middle of a range.
     */
    private int bytesSinceCheck;

    public MaskedDocumentWriter(FormatSave source) {
        this.source = source;
        this.model = source.document();
        this.encoder = ByteEncodings.encodingOf(model);
        this.redacted = new BitSet(source.bytes().length);
        this.redactedStarts = new BitSet(source.bytes().length);
    }

    /**
     * Marks every planned and metadata-matched place, then streams the file
     * writing the replacement in place.
     *
     * @return the masked document, or cancelled
     * @throws IOException when the file cannot be written
     */
    public SaveResult save() throws IOException {
        // Both marking passes finish before the output file is opened, so cancelling while marking
        // writes nothing.
        if (!processParts() || !maskMatchingParts()) {
            return new SaveResult.Failed(SaveRefusal.CANCELLED);
        }
        try (OutputStream stream = new BufferedOutputStream(Files.newOutputStream(source.outputPath()))) {
            // A cancel while writing leaves a partly written file at the output path.
            if (!writeContent(stream)) {
                return new SaveResult.Failed(SaveRefusal.CANCELLED);
            }
        }
        return new SaveResult.Completed(new SilentExitCounts(Map.of()), List.of());
    }

    /**
     * Marks the byte places of every planned range, part by part.
     *
     * @return true when the scan ran whole, false on cancellation
     */
    private boolean processParts() {
        // Cancellation is checked before each part as well as inside long ranges.
        for (int index : source.plan().maskKeysSet()) {
            if (source.cancelRequested() || !processPart(model.getTextUnit(index), index)) {
                return false;
            }
        }
        return true;
    }

    private boolean processPart(TextSegment unit, int index) {
        BytePlaceMapper mapper = new BytePlaceMapper(unit, encoder);
        for (Range range : source.plan().masksFor(index)) {
            if (!processRange(unit, range, mapper)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks one range in chunks, checking for cancellation between them.
     */
    private boolean processRange(TextSegment unit, Range range, BytePlaceMapper mapper) {
        int position = range.start();
        while (position < range.end()) {
            if (bytesSinceCheck >= CHUNK_BYTES) {
                bytesSinceCheck = 0;
                if (source.cancelRequested()) {
                    return false;
                }
            }
            // Shortens the chunk by the work already done since the last check; the long keeps the
            // sum from overflowing.
            long chunkEnd = position + (long) CHUNK_LIMIT - bytesSinceCheck;
            int chunkTarget = (int) Math.min(range.end(), chunkEnd);
            int next = markRange(unit, mapper, position, chunkTarget);
            // Counts characters, not bytes, toward the check budget.
            bytesSinceCheck += next - position;
            position = next;
        }
        return true;
    }

    /**
     * Marks a chunk's spans and maps their places to file bytes.
     *
     * @param unit the part
     * @param mapper the part's byte-place mapper
     * @param fromChar the chunk's first character
     * @param toChar the chunk's end, end-exclusive
     * @return the end of the consumed extent
     */
    private int markRange(
            TextSegment unit, BytePlaceMapper mapper, int fromChar, int toChar) {
        int[] lastPlace = new int[] {fromChar};
        // Spans come from the grapheme walker, so a span may stop short of chunkTarget or run past
        // it; the loop goes on from the returned end.
        walker.visitSpans(unit, fromChar, toChar, (searchFrom, placesEnd) -> {
            // Blank spans are left as they are.
            if (!MaskedWriter.isBlank(unit, searchFrom, placesEnd)) {
                // Marks only the span's first byte as a start, so the whole span is replaced once.
                redactedStarts.set(mapper.bytePlaceOf(searchFrom));
                mapper.mapRange(searchFrom, placesEnd, redacted::set);
            }
            // Blank spans also move the place forward, so the loop still progresses over them.
            lastPlace[0] = placesEnd;
        });
        return lastPlace[0];
    }

    /**
     * Masks every part the metadata rules select.
     *
     * @return true when every matched part was marked, false on cancellation
     */
    private boolean maskMatchingParts() {
        BitSet target = ai.fenvavio.documents.internal.notice.MetadataMasks
                .maskedIndices(model, source.plan(), source.metadata());
        for (int index = target.nextSetBit(0); index >= 0; index = target.nextSetBit(index + 1)) {
            if (source.cancelRequested()) {
                return false;
            }
            maskPart(model.getTextUnit(index));
        }
        return true;
    }

    /**
     * Marks a part's runs whose start the part does not hold as masked bytes
     * with no replacement of their own.
     *
     * @param unit the part to mark
     */
    private void maskPart(TextSegment unit) {
        BytePlaceMapper mapper = new BytePlaceMapper(unit, encoder);
        for (Anchor piece : unit.tokens()) {
            Range run = piece.range();
            // Only runs whose start the part does not hold are masked here.
            if (!unit.isInside(new Range.Offset(run.start()))) {
                mapper.mapRange(run.start(), run.end(), (start, end) -> {
                    redacted.set(start, end);
                    // Clears the starts so these bytes are dropped with no replacement written for
                    // them.
                    redactedStarts.clear(start, end);
                });
            }
        }
    }

    /**
     * Streams the original bytes out, replacing each masked stretch.
     *
     * @param stream the file's output
     * @return true when the file was written whole, false on cancellation
     * @throws IOException when the output fails
     */
    private boolean writeContent(OutputStream stream) throws IOException {
        // The output is the same length as the input only where no bytes are masked.
        byte[] bytes = source.bytes();
        // The replacement in the file's encoding.
        byte[] replacement = encoder.encode(source.plan().maskEnd());
        int position = 0;
        int sinceCheck = 0;
        while (position < bytes.length) {
            if (sinceCheck >= CHUNK_BYTES) {
                sinceCheck = 0;
                if (source.cancelRequested()) {
                    return false;
                }
            }
            // Each step ends at a masked or kept boundary, or after CHUNK_BYTES, so cancellation
            // is checked at least that often.
            int written = redacted.get(position)
                    ? writeRedacted(stream, replacement, position)
                    : writePlain(stream, bytes, position);
            sinceCheck += written - position;
            position = written;
        }
        return true;
    }

    /**
     * Writes one kept stretch, up to the next masked byte or a chunk's size.
     *
     * @param stream the file's output
     * @param bytes the original bytes
     * @param position the stretch's first byte
     * @return the end of the stretch covered, end-exclusive
     * @throws IOException when the output fails
     */
    private int writePlain(OutputStream stream, byte[] bytes, int position) throws IOException {
        int redactedStart = redacted.nextSetBit(position);
        // Caps a single write at CHUNK_BYTES so cancellation stays responsive on long kept
        // stretches.
        int chunkTarget = position + Math.min(CHUNK_BYTES, bytes.length - position);
        int next = Math.min(redactedStart < 0 ? bytes.length : redactedStart, chunkTarget);
        stream.write(bytes, position, next - position);
        return next;
    }

    /**
     * Writes one masked stretch: the replacement once for each masked span
     * that starts in it.
     *
     * @param stream the file's output
     * @param replacement the replacement, in bytes
     * @param position the stretch's first byte
     * @return the end of the stretch covered, end-exclusive
     * @throws IOException when the output fails
     */
    private int writeRedacted(OutputStream stream, byte[] replacement, int position)
            throws IOException {
        // A stretch with no start bits inside it is dropped and writes nothing.
        int redactedEnd = redacted.nextClearBit(position);
        int chunkTarget = position + Math.min(CHUNK_BYTES, source.bytes().length - position);
        int next = Math.min(redactedEnd, chunkTarget);
        int replacementStart = redactedStarts.nextSetBit(position);
        // Start bits are looked for only inside this call's part of the stretch, so a stretch
        // split by the chunk cap loses no replacements.
        while (replacementStart >= 0 && replacementStart < next) {
            stream.write(replacement);
            replacementStart = redactedStarts.nextSetBit(replacementStart + 1);
        }
        return next;
    }
}
