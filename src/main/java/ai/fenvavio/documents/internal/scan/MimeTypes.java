package ai.fenvavio.documents.internal.scan;

import java.util.Locale;

/** MIME type normalization. */
public final class MimeTypes {
    private MimeTypes() { }

    // Drops the parameters after ';', then trims and lower-cases the rest.
    public static String normalizeMimeType(String mimeType) {
        // Example: " Text/XML; charset=UTF-8" becomes "text/xml".
        int semicolon = mimeType.indexOf(';');
        String base = semicolon < 0 ? mimeType : mimeType.substring(0, semicolon);
        return base.strip().toLowerCase(Locale.ROOT);
    }
}
