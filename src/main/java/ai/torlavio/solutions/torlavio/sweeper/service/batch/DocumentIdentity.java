/*
 * Pairs a document with the scan identity it is checked against; the constructor rejects a null
 * document or identity.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;

import java.util.Objects;

/** A document together with its scan identity. */
public record DocumentIdentity(DocumentEntity document, ScanIdentity identity) {

    public DocumentIdentity {
        Objects.requireNonNull(document, "document");
        Objects.requireNonNull(identity, "identity");
    }
}
