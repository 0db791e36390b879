/*
 * Holds the record id and content hash that a persisted scan must agree with; either may be null,
 * and a null acts as unknown when matching.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.session.ReviewSession;

/** The record id and content hash a persisted scan is checked against. */
public record ScanIdentity(String recordId, String contentHash) {

    public static final ScanIdentity EMPTY = new ScanIdentity(null, null);

    public static ScanIdentity fromSession(ReviewSession session) {
        return new ScanIdentity(session.getRecordId(), session.getContentHash());
    }

    public boolean matches(String sessionRecordId, String sessionContentHash) {
        // A null record id on either side matches, but a hash set here needs an equal session
        // hash: hash "a" against a null session hash fails.
        var recordMatches = recordId == null || sessionRecordId == null || recordId.equals(sessionRecordId);
        var hashMatches = contentHash == null || contentHash.equals(sessionContentHash);
        return recordMatches && hashMatches;
    }

    public ScanIdentity withDefaults(String fallbackRecordId, String fallbackContentHash) {
        return new ScanIdentity(
                recordId != null ? recordId : fallbackRecordId,
                contentHash != null ? contentHash : fallbackContentHash);
    }

    @Override
    public String toString() {
        // The content hash is left out of this text form.
        return "ScanIdentity[recordId=" + recordId + "]";
    }
}
