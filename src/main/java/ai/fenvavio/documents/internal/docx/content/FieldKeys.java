package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.model.StoredAddress;

import java.util.Optional;

/** Keys and addresses for a field's stored entries. */
final class FieldKeys {

    private FieldKeys() {}

    /** A field entry's key: a NUL character, the field, '#' and the index. */
    static String key(String field, int index) {
        return "\u0000" + field + "#" + index;
    }

    /** An address standing for a field entry, carrying that key. */
    static StoredAddress tokenFor(String field, int index) {
        return new StoredAddress(key(field, index),
            Optional.of(new StoredAddress.Entry(field, index)));
    }
}
