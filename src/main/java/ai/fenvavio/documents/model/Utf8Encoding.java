package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;

import java.nio.charset.StandardCharsets;

/**
 * UTF-8: a code point takes one to four bytes depending on its value.
 */
final class Utf8Encoding implements TextSource {
	static final TextSource INSTANCE = new Utf8Encoding();

	/**
	 * The last code point that holds one byte: values above need multi-byte sequences.
	 */
	private static final int MAX_ONE_BYTE = 0x7F;
	/**
	 * Upper bounds of the two- and three-byte ranges; for example 0x20AC needs three bytes and
	 * 0x1F600 four.
	 */
	private static final int MAX_TWO_BYTE = 0x7FF;
	private static final int MAX_THREE_BYTE = 0xFFFF;

	private Utf8Encoding() {
	}

	@Override
	public String name() {
		return StandardCharsets.UTF_8.name();
	}

	@Override
	public int byteWidth(int codePoint) {
		// Counts UTF-8 bytes for a code point, from 1 to 4, without checking that the code point
		// is valid.
		if(codePoint <= MAX_ONE_BYTE){
			return 1;
		}else if(codePoint <= MAX_TWO_BYTE){
			return 2;
		}else if(codePoint <= MAX_THREE_BYTE){
			return 3;
		}else{
			return 4;
		}
	}

	@Override
	public boolean canEncode(int codePoint) {
		// Covers the whole surrogate range, high and low, 0xD800 to 0xDFFF.
		boolean isSurrogate = codePoint >= Character.MIN_HIGH_SURROGATE
				&& codePoint <= Character.MAX_LOW_SURROGATE;

		return Character.isValidCodePoint(codePoint) && !isSurrogate;
	}

	@Override
	public byte[] encode(int codePoint) {
		// Surrogates and values beyond the Unicode range are refused before encoding.
		if(!this.canEncode(codePoint)){
			throw new MaskingException(
					"A code point UTF-8 cannot hold was to be encoded");
		}

		return Character.toString(codePoint).getBytes(StandardCharsets.UTF_8);
	}
}
