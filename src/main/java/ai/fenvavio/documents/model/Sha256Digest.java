package ai.fenvavio.documents.model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/**
 * SHA-256 digest of input bytes.
 *
 * @param hex the digest, lowercase hexadecimal
 */
public record Sha256Digest(String hex) {

    /** Rejects a null digest text. */
    public Sha256Digest {
        Objects.requireNonNull(hex, "hex");
    }

    /**
     * Digests input bytes.
     *
     * @param bytes the input bytes
     * @return the digest of those bytes
     */
    public static Sha256Digest fromBytes(byte[] bytes) {
        try {
            // The 32-byte digest becomes 64 lowercase hex characters; an empty input still yields
            // a full digest.
            return new Sha256Digest(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            // Standard Java platforms must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException("Every JDK has SHA-256", e);
        }
    }
}
