package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryIds;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File writes whose bytes reach the disk before their name does: content goes to a temporary copy
 * beside the target, is forced onto the disk and only then moved under the target's name. A sync
 * that fails is logged and the move goes on without it.
 */
public final class SafeFiles {

    private static final Logger log = LoggerFactory.getLogger(SafeFiles.class);

    public static final String PART_SUFFIX = ".part";

    /** The longest name a temporary copy is given, suffix included. */
    public static final int MAX_NAME_LENGTH = 255;

    /** How often a taken temporary name is swapped for a random one before giving up. */
    private static final int MAX_ATTEMPTS = 8;

    private static final SecureRandom random = new SecureRandom();

    @FunctionalInterface
    public interface ContentWriter {
        /** Fills the given file and reports whether there was anything to land. */
        boolean writeTo(Path part) throws IOException;
    }

    @FunctionalInterface
    private interface FileLander {
        void land(Path partial, Path target) throws IOException;
    }

    /** The options a stream is opened with when the caller passes none. */
    private static final Set<OpenOption> WRITE_OPTIONS = Set.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.WRITE);

    private static final AtomicBoolean replaceWarned = new AtomicBoolean();

    private SafeFiles() {
    }

    /**
     * Writes the content to a temporary copy beside the target and moves that copy over the
     * target.
     *
     * @return {@code true} when the writer produced a file and it was landed, {@code false} when
     *         the writer had nothing to write
     */
    public static boolean writeReplacing(Path path, ContentWriter writeContent) throws IOException {
        return writeThenLand(tempPartPath(path), path, writeContent, SafeFiles::moveReplacing);
    }

    /**
     * Like {@link #writeReplacing}, but the temporary copy gets a name no other writer holds, and a
     * target that cannot be replaced is written over where it stands. In a folder that takes new
     * files only, the content is written straight under the target's name.
     */
    public static boolean writeAtomically(Path path, ContentWriter writeContent) throws IOException {
        if (isCreateOnlyFolder(path)) {
            log.info("{} is in a folder that takes new files only; it is written straight under its name.",
                    path.getFileName());
            // Here the target itself is the file being written, so a writer that fails midway
            // leaves it partly written.
            return writeContent.writeTo(path);
        }
        return writeThenLand(createUniqueTemp(path), path, writeContent, SafeFiles::replaceOrOverwrite);
    }

    /**
     * Moves the finished copy over the target; where that is refused, the copy's bytes are written
     * over the target in place.
     */
    private static void replaceOrOverwrite(Path partial, Path target) throws IOException {
        try {
            moveReplacing(partial, target);
        } catch (AccessDeniedException refused) {
            log.info("{} cannot be replaced ({}); it is written over where it stands.", target.getFileName(),
                    refused.getClass().getSimpleName());
            // With no options given the target is created or truncated, and the stream forces its
            // bytes onto the disk when closed.
            try (OutputStream out = newOutputStream(target)) {
                Files.copy(partial, out);
            }
        }
    }

    /**
     * Probes the folder with a throwaway file that is removed again. A folder that refuses the
     * probe is taken for one that takes new files only; any other failure decides nothing.
     */
    private static boolean isCreateOnlyFolder(Path path) {
        Path probe = path.resolveSibling(
                partName(path.getFileName().toString(), HexFormat.of().toHexDigits(random.nextInt())));
        try {
            // DELETE_ON_CLOSE also removes the probe if the explicit delete below fails; a refusal
            // to create it is what marks the folder as create-only.
            try (FileChannel ignored = FileChannel.open(probe, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, StandardOpenOption.DELETE_ON_CLOSE)) {
                Files.deleteIfExists(probe);
                return false;
            }
        } catch (AccessDeniedException refused) {
            return true;
        } catch (IOException unusual) {
            return false;
        }
    }

    /**
     * The temporary copy's path: the target's name with {@value #PART_SUFFIX} added, or, when that
     * would be longer than {@link #MAX_NAME_LENGTH}, a shortened name marked with the name's hash.
     */
    static Path tempPartPath(Path path) {
        String name = path.getFileName().toString();
        // Example: a 250-character name plus the 5-character suffix is exactly 255 and keeps the
        // plain form; 251 characters switch to the hashed form.
        return path.resolveSibling(name.length() + PART_SUFFIX.length() <= MAX_NAME_LENGTH
                ? name + PART_SUFFIX
                : partName(name, HexFormat.of().toHexDigits(name.hashCode())));
    }

    /**
     * Writes the content and lands it over the target. The temporary copy is removed whatever
     * happens.
     */
    private static boolean writeThenLand(Path part, Path target, ContentWriter writeContent, FileLander land)
            throws IOException {
        try {
            // When the writer reports nothing, the target is left untouched and any copy it began
            // is still removed below.
            if (!writeContent.writeTo(part)) {
                return false;
            }
            land.land(part, target);
            return true;
        } finally {
            // After a successful move the copy no longer exists, so this is a no-op; after a
            // failure it removes the leftover bytes.
            deletePartial(part);
        }
    }

    /**
     * Creates an empty temporary copy beside the target, moving on to random names while the name
     * is taken.
     */
    private static Path createUniqueTemp(Path path) throws IOException {
        Path candidate = tempPartPath(path);
        for (int attempt = 0; ; attempt++) {
            try {
                return Files.createFile(candidate);
            } catch (FileAlreadyExistsException alreadyOpen) {
                // The loop makes MAX_ATTEMPTS + 1 tries in all: the plain part name first, then up
                // to eight random ones, and the last clash is rethrown.
                if (attempt == MAX_ATTEMPTS) {
                    throw alreadyOpen;
                }
                candidate = path.resolveSibling(partName(path.getFileName().toString(),
                        HexFormat.of().toHexDigits(random.nextInt())));
            }
        }
    }

    /**
     * Appends {@code ~suffix.part} to the name, cutting the name short so the result stays within
     * {@link #MAX_NAME_LENGTH}.
     */
    private static String partName(String name, String suffix) {
        String marked = "~" + suffix + PART_SUFFIX;
        // Example: an 8-digit hex suffix makes the mark "~" plus 8 plus ".part", 14 characters, so
        // at most 241 characters of the name are kept.
        int keep = Math.min(name.length(), MAX_NAME_LENGTH - marked.length());
        // A surrogate pair is never cut in half.
        if (keep < name.length() && Character.isHighSurrogate(name.charAt(keep - 1))) {
            keep--;
        }
        return name.substring(0, keep) + marked;
    }

    static void deletePartial(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException problem) {
            log.warn("Could not remove the half-written {}.", path, problem);
        }
    }

    /**
     * Moves the file, forcing a regular file onto the disk before the move and again under its new
     * name after it.
     */
    public static Path moveDurably(Path from, Path to, CopyOption... options) throws IOException {
        // The sync before the move makes the bytes durable before the name points at them; the one
        // after covers the file under its new name.
        syncIfRegular(from);
        Path moved = Files.move(from, to, options);
        syncIfRegular(moved);
        return moved;
    }

    /**
     * Moves the file over the target in one step, falling back to a plain replacing move on a file
     * system that cannot do that. The fallback is reported once per run.
     */
    public static Path moveReplacing(Path from, Path to) throws IOException {
        try {
            return moveDurably(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException oneStepMissing) {
            // Only the first fallback in the whole process logs; later ones across all targets
            // stay silent.
            if (replaceWarned.compareAndSet(false, true)) {
                log.warn("{} cannot be replaced in one step on this file system; it and every file "
                                + "like it are replaced by a plain move. Reported once for this run.",
                        to.getFileName());
            }
            // The fallback is still a move, but the target may briefly be missing or half-replaced
            // depending on the file system.
            return moveDurably(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Writes the bytes to the path and forces them onto the disk before returning. */
    public static Path writeBytes(Path path, byte[] content, OpenOption... options) throws IOException {
        try (OutputStream out = newOutputStream(path, options)) {
            out.write(content);
        }
        return path;
    }

    /**
     * Opens a stream on the file that forces it onto the disk when closed. The file is always
     * opened for writing.
     */
    public static OutputStream newOutputStream(Path path, OpenOption... options) throws IOException {
        // WRITE is always added, so read-only option sets still yield a writable channel.
        return new SyncingOutputStream(FileChannel.open(path, withWriteOption(options)));
    }

    /** Reopens the file for writing and forces it onto the disk. */
    static void forceToDisk(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /** Forces a regular file onto the disk; anything else is left alone, and a failure is only logged. */
    private static void syncIfRegular(Path path) {
        // Directories and links are skipped, since they cannot be reopened for writing to be
        // forced.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            forceToDisk(path);
        } catch (IOException problem) {
            log.warn("{} could not be put on the disk; it is moved without that ({}).",
                    HistoryIds.maskEmbeddedIds(path), problem.getClass().getSimpleName());
        }
    }

    /**
     * The given options with {@link StandardOpenOption#WRITE} added; no options at all stand for
     * create, truncate and write.
     */
    private static Set<OpenOption> withWriteOption(OpenOption... options) {
        if (options.length == 0) {
            // The shared set is immutable, so it is returned as is.
            return WRITE_OPTIONS;
        }
        // LinkedHashSet keeps the caller's order and drops duplicate options.
        Set<OpenOption> all = new LinkedHashSet<>(List.of(options));
        all.add(StandardOpenOption.WRITE);
        return all;
    }

    /**
     * Writes through a file channel and forces the channel onto the disk before the stream is
     * closed. Closing a second time does nothing.
     */
    private static final class SyncingOutputStream extends FilterOutputStream {

        private final FileChannel channel;
        private boolean closed;

        private SyncingOutputStream(FileChannel channel) {
            super(Channels.newOutputStream(channel));
            this.channel = channel;
        }

        /** Passes whole segments straight through rather than one byte at a time. */
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // FilterOutputStream would otherwise write one byte at a time.
            out.write(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            // The flag keeps a second close from forcing a channel that is already closed.
            if (closed) {
                return;
            }
            closed = true;
            // The inner stream is closed even when the force fails, and closing it closes the
            // channel.
            try (OutputStream out = this.out) {
                channel.force(true);
            }
        }
    }
}
