package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.model.Range;

import java.io.IOException;
import java.util.List;

/** Streams text through the masks planned for it, checking masked spans against the source text. */
final class MaskedWriter {

    private static final int BUFFER_LIMIT = 8192;

    private final SaveMerger.SaveSetup setup;
    private final StringBuilder pendingOut = new StringBuilder();
    private final ai.fenvavio.documents.internal.text.MaskedWriter attributeMapper;
    private final List<MaskTable.MaskMatch> matches;
    private final Sink sink;

    @FunctionalInterface
    interface Sink {
        void write(String text) throws IOException;
    }

    private final StringBuilder buffer = new StringBuilder();
    private int matchIndex;
    private int consumed;
    private int emitted;

    MaskedWriter(
            SaveMerger.SaveSetup setup,
            ai.fenvavio.documents.internal.text.MaskedWriter attributeMapper,
            List<MaskTable.MaskMatch> matches,
            Sink sink) {
        this.setup = setup;
        this.attributeMapper = attributeMapper;
        this.matches = matches;
        this.sink = sink;
    }

    private static int matchEnd(MaskTable.MaskMatch match) {
        return match.offset() + match.span().length();
    }

    /** Feeds the next piece of text; short pieces are buffered until the limit is reached. */
    boolean feed(String text) throws IOException {
        // Text pieces are joined until BUFFER_LIMIT so that small events are masked as one piece;
        // a piece of 8192 chars or more with nothing buffered skips the copy.
        if (buffer.isEmpty() && text.length() >= BUFFER_LIMIT) {
            // A long piece with nothing buffered goes straight through.
            return processText(text);
        }
        buffer.append(text);
        // Below the limit the piece is only held, so it counts as matched until a later flush.
        return buffer.length() < BUFFER_LIMIT || flushBuffer();
    }

    /** Processes and clears the buffered text. */
    private boolean flushBuffer() throws IOException {
        var pending = buffer.toString();
        buffer.setLength(0);
        return processText(pending);
    }

    private boolean processText(String text) throws IOException {
        var offset = 0;
        while (offset < text.length()) {
            if (!advanceMatches()) {
                return false;
            }
            var chunkLength = nextChunkLength();
            // For example, with consumed 10 and the next match at 15, 5 chars go straight out; a
            // shorter text cuts the chunk at its end.
            chunkLength = Math.min(chunkLength, text.length() - offset);
            if (consumed < nextMatchStart()) {
                sink.write(text.substring(offset, offset + chunkLength));
            } else if (!emitMatch(text, offset, chunkLength)) {
                return false;
            }
            offset += chunkLength;
            consumed += chunkLength;
        }
        return true;
    }

    /** At element end: the content must hold no unserved mask. */
    boolean finish() throws IOException {
        // The buffer is flushed first so that held text is masked before the check that every
        // match was passed.
        return flushBuffer() && advanceMatches() && matchIndex == matches.size();
    }

    /** Steps past matches that end within the consumed text; false if matches overlap. */
    private boolean advanceMatches() {
        while (matchIndex < matches.size() && matchEnd(matches.get(matchIndex)) <= consumed) {
            // A match that starts before the previous match ended overlaps it and fails the save.
            if (matches.get(matchIndex).offset() < emitted) {
                return false;
            }
            emitted = matchEnd(matches.get(matchIndex));
            matchIndex++;
        }
        return true;
    }

    private int nextMatchStart() {
        // With no match left, everything after is plain text.
        return matchIndex < matches.size() ? matches.get(matchIndex).offset() : Integer.MAX_VALUE;
    }

    private int nextChunkLength() {
        return consumed < nextMatchStart()
                ? nextMatchStart() - consumed
                : matchEnd(matches.get(matchIndex)) - consumed;
    }

    /** Emits one span of the current match; reports a content mismatch as false. */
    private boolean emitMatch(String text, int offset, int chunkLength)
            throws IOException {
        var match = matches.get(matchIndex);
        // The chunk's place in the stored unit: for example, a span starting at 3 with match
        // offset 10 and consumed 12 starts at 5.
        var start = match.span().start() + consumed - match.offset();
        var range = new Range(start, start + chunkLength);
        var segment = setup.document().getTextUnit(match.unit());
        // The source text must equal the stored unit under the match; a difference means the read
        // and the save disagree.
        if (!text.regionMatches(offset, segment.substring(range), 0, chunkLength)) {
            return false;
        }
        // A read-only match still checks the text but writes nothing, so its source text is
        // dropped.
        if (!match.readOnly()) {
            pendingOut.setLength(0);
            attributeMapper.appendSegments(
                    segment, setup.plan().masksFor(match.unit()), range, pendingOut);
            sink.write(pendingOut.toString());
        }
        return true;
    }
}
