package ai.fenvavio.documents.model;

import java.util.Objects;
import java.util.Optional;

/**
 * An address recorded for a block.
 *
 * @param value the address text
 * @param entry the address's entry, if any
 */
public record StoredAddress(String value, Optional<StoredAddress.Entry> entry) {

    /** Rejects null components. */
    public StoredAddress {
        Objects.requireNonNull(value, "value");
        Objects.requireNonNull(entry, "entry");
    }

    /**
     * An entry of an address.
     *
     * @param part the entry's part name
     * @param varCount the entry's count
     */
    public record Entry(String part, int varCount) {

        public Entry {
            Objects.requireNonNull(part, "part");
        }

        @Override
        public String toString() {
            // Only the count is printed; the part name is left out.
            return "Entry[" + varCount + "]";
        }
    }

    @Override
    public String toString() {
        // Only the length of the address text is printed, never the text itself.
        return "StoredAddress[length " + value.length() + "]";
    }
}
