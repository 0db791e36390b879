/*
 * String helpers for package part names. They fold ASCII case, extract extensions, map a part to
 * its relationship part, and resolve relationship targets into paths with no leading slash.
 */
package ai.fenvavio.documents.internal.scan;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

public final class PartNames {

    static final String CONTENT_TYPES_PART = "[Content_Types].xml";
    private static final String RELS_DIR = "_rels/";
    private static final String RELS_SUFFIX = ".rels";
    private static final String SEPARATOR = "/";
    private static final int ASCII_CASE_OFFSET = 'a' - 'A';

    private PartNames() {
    }

    /**
     * Only A–Z change, so the result does not depend on the default locale. Non-ASCII letters are
     * left as they are.
     */
    public static String toAsciiLower(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= 'A' && chars[i] <= 'Z') {
                chars[i] += ASCII_CASE_OFFSET;
            }
        }
        return new String(chars);
    }

    static boolean equalsIgnoreAsciiCase(String first, String second) {
        return toAsciiLower(first).equals(toAsciiLower(second));
    }

    /**
     * Looks only at the last segment. "a.b/c" and "x." give empty, while "dir/f.XML" gives "XML"
     * with its case kept.
     */
    static Optional<String> extensionOf(String partName) {
        int dot = partName.lastIndexOf('.');
        int slash = partName.lastIndexOf(SEPARATOR);
        if (dot <= slash || dot == partName.length() - 1) {
            return Optional.empty();
        }
        return Optional.of(partName.substring(dot + 1));
    }

    static boolean isRelationshipPart(String partName) {
        return toAsciiLower(partName).endsWith(RELS_SUFFIX);
    }

    /**
     * "word/document.xml" becomes "word/_rels/document.xml.rels", and "a.xml" becomes
     * "_rels/a.xml.rels".
     */
    public static String relationshipPartOf(String partName) {
        int slash = partName.lastIndexOf(SEPARATOR) + 1;
        return partName.substring(0, slash) + RELS_DIR + partName.substring(slash) + RELS_SUFFIX;
    }

    /**
     * An absolute target only loses its slash and is not normalized. Relative targets join the
     * source part's folder. For example, "word/_rels/document.xml.rels" with "media/a.png" gives
     * "word/media/a.png".
     */
    static String resolveTarget(String sourcePart, String target) {
        if (target.startsWith(SEPARATOR)) {
            return target.substring(1);
        }
        String base = toSourcePart(sourcePart);
        return normalizePath(base.substring(0, base.lastIndexOf(SEPARATOR) + 1) + target);
    }

    // Maps "dir/_rels/name.rels" back to "dir/name".
    private static String toSourcePart(String relsPart) {
        int slash = relsPart.lastIndexOf(SEPARATOR) + 1;
        int withoutSuffix = relsPart.length() - RELS_SUFFIX.length();
        // For the root "_rels/.rels", slash is 6 and withoutSuffix is 6, so both pieces are "".
        // Math.max keeps the first index from going negative.
        return relsPart.substring(0, Math.max(0, slash - RELS_DIR.length()))
                + relsPart.substring(slash, withoutSuffix);
    }

    /**
     * A ".." past the root is dropped, because pollLast on an empty deque does nothing. "a//./b"
     * becomes "a/b".
     */
    private static String normalizePath(String rawPath) {
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : rawPath.split(SEPARATOR)) {
            if (segment.equals("..")) {
                segments.pollLast();
            } else if (!segment.equals(".") && !segment.isEmpty()) {
                segments.addLast(segment);
            }
        }
        return String.join(SEPARATOR, segments);
    }
}
