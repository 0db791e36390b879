package ai.fenvavio.documents.plan;

/**
 * The key of a count. The library's own entries live in {@link StandardNoticeCode}; a format may
 * add its own codes.
 */
public interface NamedCode {
    /** The code's name. */
    String name();
}
