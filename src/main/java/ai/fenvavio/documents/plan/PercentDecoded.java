package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.Range;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A text with its URL percent escapes decoded as UTF-8, remembering where each decoded char
 * came from so that ranges found in the decoded text map back to the source.
 */
final class PercentDecoded
{
	private final String text;
	/** For each decoded char and one past the end, the source offset it starts at. */
	private final int[] sourceOffsets;

	private PercentDecoded(String text, int[] sourceOffsets)
	{
		this.text = text;
		this.sourceOffsets = sourceOffsets;
	}

	/**
	 * Decodes the escapes of a text. An escape that is not two hex digits is kept as written, and
	 * byte runs that are not valid UTF-8 decode to replacement chars.
	 */
	static PercentDecoded of(String source)
	{
		StringBuilder out = new StringBuilder(source.length());
		// The decoded text is never longer than the source: each three-char escape gives at most
		// one char, so source length plus one slot is enough.
		int[] offsets = new int[source.length() + 1];
		int i = 0;
		while (i < source.length())
		{
			if (!isEscape(source, i))
			{
				offsets[out.length()] = i;
				out.append(source.charAt(i));
				i++;
				continue;
			}
			// A run of escapes is decoded together, so multi-byte UTF-8 sequences come out whole.
			int runStart = i;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while (isEscape(source, i))
			{
				bytes.write(Integer.parseInt(source.substring(i + 1, i + 3), 16));
				i += 3;
			}
			String decoded = bytes.toString(StandardCharsets.UTF_8);
			// Every char of a decoded run maps to the whole run in the source.
			for (int k = 0; k < decoded.length(); k++)
			{
				// A later char of a run stores its run's source end, negated. For example,
				// "%41%42" decodes to "AB" with offsets 0, -6, 6.
				offsets[out.length() + k] = k == 0 ? runStart : -i;
			}
			out.append(decoded);
		}
		offsets[out.length()] = source.length();
		// Trims the array to the decoded length plus the end slot.
		return new PercentDecoded(out.toString(), Arrays.copyOf(offsets, out.length() + 1));
	}

	private static boolean isEscape(String source, int i)
	{
		return i + 2 < source.length() && source.charAt(i) == '%'
				&& Character.digit(source.charAt(i + 1), 16) >= 0
				&& Character.digit(source.charAt(i + 2), 16) >= 0;
	}

	/** The decoded text. */
	String text()
	{
		return text;
	}

	/** The source range a range of the decoded text came from, widened to whole escape runs. */
	Range sourceRange(Range decoded)
	{
		return new Range(startOf(decoded.start()), endOf(decoded.end()));
	}

	private int startOf(int index)
	{
		// A char inside a decoded run starts where its run starts.
		int i = index;
		// The first char of a run is never negative, so the walk stops there at the latest.
		while (sourceOffsets[i] < 0)
		{
			i--;
		}
		return sourceOffsets[i];
	}

	private int endOf(int index)
	{
		// An end inside a decoded run reaches to the end of the run.
		int i = index;
		// The last slot holds the source length and is never negative, so the walk cannot run past
		// it.
		while (i < sourceOffsets.length - 1 && sourceOffsets[i] < 0)
		{
			i++;
		}
		// A negative entry holds the run's end, so it is negated back.
		return sourceOffsets[i] < 0 ? -sourceOffsets[i] : sourceOffsets[i];
	}
}
