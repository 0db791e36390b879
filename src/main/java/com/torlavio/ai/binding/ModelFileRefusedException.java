package com.torlavio.ai.binding;

import java.nio.file.Path;
import java.util.Objects;

/** A model file that does not meet the contract, and why, as data rather than a message to parse. */
public final class ModelFileRefusedException extends IllegalArgumentException {

    /** Coarse reason; {@code detail} carries the found and expected values. */
    public enum Reason {
        UNSUPPORTED_FORMAT,
        NO_STAMP,
        FOREIGN_CONTRACT,
        FINGERPRINT_MISMATCH,
        STAMP_TEXT_MISMATCH,
        SURFACE_MISMATCH,
        PARTIAL_SPEC,
        PRECONDITION_FAILED
    }

    /** Appended to the stamp refusals that a re-stamp of the file can resolve. */
    static final String RESTAMP_HINT =
            "; if the file's surface is right, stamp it with the re-stamp tool in torlavio-ai";

    /**
     * Transient, so a serialized refusal keeps its message and reason but comes back with a null
     * file.
     */
    private final transient Path file;
    private final Reason reason;

    /**
     * Package-private so that only the binding code raises refusals. The message is built before
     * the null checks, so a null file or reason still fails with the null-check message.
     */
    ModelFileRefusedException(Path file, Reason reason, String detail) {
        super("Model file " + file + " refused (" + reason + "): " + detail);
        this.file = Objects.requireNonNull(file, "File is null");
        this.reason = Objects.requireNonNull(reason, "Reason is null");
    }

    /** The refused file. */
    public Path getFile() {
        return file;
    }

    public Reason getReason() {
        return reason;
    }
}
