package ai.fenvavio.documents.scan;

/**
 * All the ways mapping can refuse a hit.
 */
public enum MappingRefusal {

    /**
     * Returned in a MappingFailure when mapping is refused; the shown code gives no further
     * meaning for each constant.
     */
    ADDRESS_MISMATCH,

    TOO_MANY_HITS
}
