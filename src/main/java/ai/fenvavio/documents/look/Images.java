package ai.fenvavio.documents.look;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The images of a model: where they are placed, and the deduplicated
 * picture parts they refer to.
 */
public record Images(List<ImagePlace> places, List<Picture> pictures) {
	public Images {
		Objects.requireNonNull(places, "places");
		Objects.requireNonNull(pictures, "pictures");

		// Copies keep the record unchanged by later changes to the given lists; null elements are
		// refused.
		places = List.copyOf(places);
		pictures = List.copyOf(pictures);
	}

	/**
	 * An image placed in the document: the block and offset it stands at, and the picture
	 * part to place.
	 */
	public record ImagePlace(int blockOrdinal, int offset, String partName) {
		public ImagePlace {
			// The part name must match a picture's part for the place to resolve.
			Objects.requireNonNull(partName, "part");
		}

		@Override
		public String toString() {
			return "ImagePlace[" + blockOrdinal + ", " + offset + "]";
		}
	}

	public record Picture(String part, String contentType, byte[] bytes) {
		public Picture {
			Objects.requireNonNull(part, "part");
			Objects.requireNonNull(contentType, "contentType");
			Objects.requireNonNull(bytes, "bytes");

			// Cloned on the way in and on the way out, so no caller can change the bytes held by a
			// record.
			bytes = bytes.clone();
		}

		/** The picture's bytes, copied. */
		public byte[] getBytes() {
			return this.bytes.clone();
		}

		@Override
		public boolean equals(Object other) {
			// Compares the bytes by content, because the generated record equality would compare
			// array identity.
			return other instanceof Picture picture
					&& this.part.equals(picture.part)
					&& this.contentType.equals(picture.contentType)
					&& Arrays.equals(this.bytes, picture.bytes);
		}

		@Override
		public int hashCode() {
			// The content type is left out, which is allowed since equal pictures still get equal
			// hashes.
			return this.part.hashCode() * 31 + Arrays.hashCode(this.bytes);
		}

		@Override
		public String toString() {
			return "Picture[" + bytes.length + " bytes]";
		}

		public String getPart() {
			return this.part;
		}

		public String getContentType() {
			return this.contentType;
		}
	}
}
