/*
 * Checks one part position against one line of the scan text. It walks, in order, the pieces that
 * the span from column to offset overlaps, and moves a single count forward through the normalized
 * needle. Pieces with no block, and positions the block reports as inside, move the count only on
 * matching letters. Other block segments must match letter for letter and add their addresses to
 * the caller's list.
 */
package ai.fenvavio.documents.internal.mapping;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.scan.ScanPosition;
import ai.fenvavio.documents.scan.ScanText;

import java.util.List;

/**
 * Checks one part position against the scan text: the letters and digits of the pieces
 * the part covers must spell the part's text. Collects the block ranges the part runs
 * through.
 */
final class TermMatcher {

    private final HitIndex index;

    private final ScanPosition query;

    /**
     * Owned by the caller and shared by the hit's other parts; each segment that matches letter
     * for letter adds one address here.
     */
    private final List<HitAddress> ranges;

    private final String needle;

    /**
     * Needle characters matched so far, carried across pieces; it only grows.
     */
    private int matched;

    TermMatcher(HitIndex index, ScanPosition query, List<HitAddress> ranges) {
        this.index = index;
        this.query = query;
        this.ranges = ranges;
        this.needle = normalize(query.text());
    }

    /**
     * Keeps letters and digits only, so "a-b 1" becomes "ab1" and spacing or punctuation never has
     * to match.
     */
    private static String normalize(String label) {
        StringBuilder normalized = new StringBuilder(label.length());
        for (int i = 0; i < label.length(); i++) {
            if (Character.isLetterOrDigit(label.charAt(i))) {
                normalized.append(label.charAt(i));
            }
        }
        return normalized.toString();
    }

    boolean matches() {
        // Lines are one-based.
        if (query.line() < 1 || query.line() > index.length()) {
            return false;
        }
        List<ScanText.Piece> hits = index.hitsAt(query.line());
        int rowEnd = hits.isEmpty() ? 0 : hits.getLast().getEnd();
        // The span must be ordered and end within the line's pieces; an empty line allows only
        // column and offset zero.
        if (query.column() < 0 || query.column() > query.offset() || query.offset() > rowEnd) {
            return false;
        }
        // Pieces ending at or before the column cannot overlap; the walk stops at the first piece
        // starting at or after the offset.
        int index = HitIndex.upperBound(hits, query.column());
        while (index < hits.size() && hits.get(index).start() < query.offset()) {
            if (!matchHit(hits.get(index))) {
                return false;
            }
            index++;
        }
        // A needle left partly unmatched fails, even if every piece passed.
        return matched == needle.length();
    }

    private boolean matchHit(ScanText.Piece hit) {
        // Clips the span to the piece in piece-local offsets: column 5 and offset 12 on a piece
        // spanning 8 to 20 give 0 to 4.
        int start = Math.max(query.column(), hit.start()) - hit.start();
        int end = Math.min(query.offset(), hit.getEnd()) - hit.start();
        if (start >= end) {
            return true;
        }
        if (hit.block().isEmpty()) {
            consumeLetters(hit, start, end);
            return true;
        }
        return matchSpan(hit, hit.block().get(), start, end);
    }

    private boolean matchSpan(ScanText.Piece hit, Block block, int offset, int end) {
        while (offset < end) {
            Range.Offset at = new Range.Offset(offset);
            if (block.isInside(at)) {
                consumeLetters(hit, offset, offset + 1);
                offset++;
                continue;
            }
            // A segment ends at the block range's end or the span's end, whichever comes first.
            int segmentEnd = Math.min(block.rangeOf(at).end(), end);
            if (!matchLetters(block, offset, segmentEnd)) {
                return false;
            }
            ranges.add(HitAddress.of(block, new Range(offset, segmentEnd)));
            offset = segmentEnd;
        }
        return true;
    }

    private void consumeLetters(ScanText.Piece hit, int start, int end) {
        for (int position = start; position < end; position++) {
            char current = hit.charAt(position);
            // A letter that does not match is skipped rather than failing, so these stretches can
            // only add to the count.
            if (Character.isLetterOrDigit(current)
                    && matched < needle.length() && needle.charAt(matched) == current) {
                matched++;
            }
        }
    }

    private boolean matchLetters(Block block, int start, int end) {
        for (int position = start; position < end; position++) {
            char current = block.charAt(position);
            if (!Character.isLetterOrDigit(current)) {
                continue;
            }
            // A wrong letter, or any letter after the needle is used up, fails the whole part.
            if (matched == needle.length() || needle.charAt(matched) != current) {
                return false;
            }
            matched++;
        }
        return true;
    }

}
