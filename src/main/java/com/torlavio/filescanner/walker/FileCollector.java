/*
 * Collects the full path strings of regular files whose extension is in a configured set, while a
 * raw SimpleFileVisitor is walked over a directory tree. Extensions are added first through
 * addExtension or addExtensions, each stored with a leading dot. For each file, collectMatch
 * checks the listener for cancellation and skips files under several fixed Windows system and
 * application-data locations. It then compares the lower-cased extension. Directories whose walk
 * finished are remembered in lastPath, and visit failures are logged and kept in errors, so the
 * walk always continues.
 */
package com.torlavio.filescanner.walker;

import com.torlavio.cerbers.exceptions.CancelException;
import com.torlavio.cerbers.scanner.ScanProgressListener;
import com.torlavio.cerbers.scanner.Settings;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
public class FileCollector extends SimpleFileVisitor {

    /**
     * Looked up once, when the class loads, from the shared language properties.
     */
    private final static String cancelMessage = Settings.INSTANCE.getLangProperties().getProperty("file.status.info.cancelled");
    private HashSet<String> extensions = new HashSet<>();
    private List<String> matches = new ArrayList<>();
    private List<FileVisitFailure> errors = new ArrayList<>();
    private Path lastPath;
    private ScanProgressListener monitor;

    public FileCollector(ScanProgressListener monitor) {
        this.monitor = monitor;
    }

    public void addExtension(String glob) {
        if (glob == null)
            throw new NullPointerException();

        // Stores "pdf" as ".pdf" and ".pdf" unchanged. Only lower-case entries can match, because
        // extensionOf lower-cases the file's extension.
        if (!glob.startsWith("."))
            this.extensions.add("." + glob);
        else
            this.extensions.add(glob);
    }

    public void addExtensions(Collection<String> glob) {
        if (glob == null)
            throw new NullPointerException();

        // A null element throws NullPointerException from addExtension. Elements before it have
        // already been added.
        for (String s: glob)
            addExtension(s);
    }

    private String extensionOf(String fileName) {
        if (fileName == null)
            throw new NullPointerException();

        // Uses the last dot: "a.tar.gz" gives ".gz", ".bashrc" gives ".bashrc", "README" gives "".
        // A name without a dot never matches, because addExtension cannot store "".
        int i = fileName.lastIndexOf(".");
        if (i == -1)
            return "";
        return fileName.substring(i).toLowerCase();
    }

    public FileVisitResult collectMatch(Path file, BasicFileAttributes attr) {

        // Checked before any filter, once per visited file. The unchecked CancelException ends the
        // whole walk.
        if (monitor != null && monitor.isCancelled()) {
            monitor.reportCurrentFile(cancelMessage);
            throw new CancelException(cancelMessage);
        }
        if (attr.isRegularFile()) {
            String name = file.getFileName().toString();

            // Each filter compares the path as a case-sensitive string with backslash separators.
            // A skipped file is neither matched nor recorded as an error.
            if (file.toString().contains("$Recycle.Bin"))
                return FileVisitResult.CONTINUE;

            if (file.toString().startsWith("C:\\Program Files"))
                return FileVisitResult.CONTINUE;

            if (file.toString().startsWith("C:\\Program Files (x86)"))
                return FileVisitResult.CONTINUE;

            if (file.toString().startsWith("C:\\Users\\Administrator\\AppData"))
                return FileVisitResult.CONTINUE;

            if (file.toString().startsWith("C:\\ProgramData"))
                return FileVisitResult.CONTINUE;

            if (file.toString().startsWith("C:\\Windows\\SystemApps"))
                return FileVisitResult.CONTINUE;

            if (file.toString().startsWith("C:\\Windows\\servicing\\LCU"))
                return FileVisitResult.CONTINUE;

            // Matches an AppData folder at any depth and under any user, not only the
            // Administrator profile listed above.
            if (file.toString().contains("\\AppData\\"))
                return FileVisitResult.CONTINUE;

            if (file.toString().contains("C:\\Windows\\WinSxS\\"))
                return FileVisitResult.CONTINUE;

            String ext = extensionOf(name);

            if (extensions.contains(ext))
                matches.add(file.toString());
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Called after a directory's contents are visited, so lastPath holds the most recently
     * completed directory; exc is ignored.
     */
    public FileVisitResult recordLastDirectory(Path dir, IOException exc) {
        lastPath = dir;
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Object dir, IOException exc) throws IOException {
        // The class extends the raw SimpleFileVisitor, so the overrides receive Object and cast to
        // Path.
        return recordLastDirectory((Path) dir, exc);
    }

    public FileVisitResult recordVisitFailure(Path file, IOException exc) {
        // Logs only the message. The failure is then kept with its path and the walk continues.
        log.error("File visit problem: " + exc.getMessage() );
        errors.add(new FileVisitFailure(file, exc));
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFileFailed(Object p, IOException e) throws IOException {
        return recordVisitFailure((Path) p, e);
    }

    @Override
    public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
        return collectMatch((Path) file, attrs);
    }
}
