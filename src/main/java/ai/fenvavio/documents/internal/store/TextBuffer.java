/*
 * Stores characters as frozen strings of CHUNK_SIZE characters plus one StringBuilder tail;
 * appends fill the tail and freeze it each time it reaches CHUNK_SIZE, so every chunk but the tail
 * is full and position arithmetic is shifts and masks.
 */
package ai.fenvavio.documents.internal.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Appends through a mutable tail and freezes full chunks, keeping every character in a plain string and
 * random access a chunk and offset away.
 */
public final class TextBuffer {
	private static final int CHUNK_SHIFT = 17;
	private static final int CHUNK_SIZE = 1 << CHUNK_SHIFT;
	private static final int CHUNK_MASK = CHUNK_SIZE - 1;

	private final List<String> chunks = new ArrayList<>();
	private final StringBuilder tail = new StringBuilder();

	public int length() {
		// Holds because frozen chunks are always exactly CHUNK_SIZE long, 131072 characters.
		return (chunks.size() << CHUNK_SHIFT) + tail.length();
	}

	public char charAt(final int index) {
		final int chunkIndex = index >>> CHUNK_SHIFT;
		final int offset = index & CHUNK_MASK;
		// Index 131073 gives chunk 1, offset 1; an index past the frozen chunks reads the tail.
		return chunkIndex < chunks.size() ? chunks.get(chunkIndex).charAt(offset) : tail.charAt(offset);
	}

	public void append(final CharSequence sequence, final int start, final int end) {
		int pos = start;
		while (pos < end) {
			// With 131000 characters in the tail, appending 100 copies 72, freezes the chunk, then
			// puts 28 in a new tail.
			final int min = Math.min(end - pos, CHUNK_SIZE - tail.length());
			tail.append(sequence, pos, pos + min);
			pos += min;
			if (tail.length() == CHUNK_SIZE) {
				chunks.add(tail.toString());
				tail.setLength(0);
			}
		}
	}

	public void append(final char[] chars, final int start, final int end) {
		int pos = start;
		while (pos < end) {
			final int min = Math.min(end - pos, CHUNK_SIZE - tail.length());
			// StringBuilder takes an offset and a count here, so min is passed as a length.
			tail.append(chars, pos, min);
			pos += min;
			if (tail.length() == CHUNK_SIZE) {
				chunks.add(tail.toString());
				tail.setLength(0);
			}
		}
	}

	public void drainTo(final TextBuffer target) {
		for (int i = 0; i < chunks.size(); i++) {
			// Nulling each slot lets that string be collected once it has been copied.
			final String chunk = chunks.set(i, null);
			target.append(chunk, 0, chunk.length());
		}
		target.append(tail, 0, tail.length());
		clear();
	}

	public String substring(final int start, final int end) {
		final int firstChunk = start >>> CHUNK_SHIFT;
		// A single frozen chunk covers the range, so its String is cut directly with no builder.
		if (firstChunk == (end - 1) >>> CHUNK_SHIFT && firstChunk < chunks.size()) {
			return chunks.get(firstChunk).substring(start & CHUNK_MASK, ((end - 1) & CHUNK_MASK) + 1);
		}
		if (start == end) {
			return "";
		}
		final StringBuilder builder = new StringBuilder(end - start);
		for (int chunk = firstChunk; chunk <= (end - 1) >>> CHUNK_SHIFT; chunk++) {
			final int chunkStart = chunk << CHUNK_SHIFT;
			final CharSequence sequence = chunk < chunks.size() ? chunks.get(chunk) : tail;
			// Clips each chunk to the range: start 131070 and end 131075 take 2 characters from
			// chunk 0 and 3 from chunk 1.
			builder.append(
				sequence,
				Math.max(start - chunkStart, 0),
				Math.min(end - chunkStart, sequence.length()));
		}
		return builder.toString();
	}

	public void clear() {
		chunks.clear();
		tail.setLength(0);
	}

	/**
	 * Only the tail's spare capacity is released.
	 */
	public void trim() {
		tail.trimToSize();
	}
}
