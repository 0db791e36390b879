package ai.fenvavio.documents.format.handler;

import ai.fenvavio.documents.read.ReadRefusal;

import java.util.Optional;

/**
 * A format's recognition of refusals from a package source.
 */
@FunctionalInterface
public interface RefusalLookup {

    /** The refusal, when the source proves one. */
    Optional<ReadRefusal> refusalOf(PackageReader source);
}
