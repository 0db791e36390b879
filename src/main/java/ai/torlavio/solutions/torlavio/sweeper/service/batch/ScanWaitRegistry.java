package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import lombok.extern.slf4j.Slf4j;

/**
 * Lets an Open wait until a document's scan has been written: a scan registers a latch per project and
 * file name and releases it once it is done.
 */
@Slf4j
public class ScanWaitRegistry {

    /**
     * One latch per key of the form "projectId|fileName"; only the newest registration stays in
     * the map.
     */
    private final Map<String, CountDownLatch> latches = new ConcurrentHashMap<>();

    /** A registration: its key and its latch. */
    public static final class Ticket {
        private final String key;
        private final CountDownLatch latch;

        private Ticket(String key, CountDownLatch latch) {
            this.key = key;
            this.latch = latch;
        }
    }

    private static String keyOf(ProjectEntity project, String fileName) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(fileName, "fileName");
        // Example: project id "p1" and file "a.pdf" give the key "p1|a.pdf".
        return project.id() + "|" + fileName;
    }

    /**
     * Registers a new latch for the file. A latch registered before under the same key is released.
     */
    public Ticket register(ProjectEntity project, String fileName) {
        var ticket = new Ticket(keyOf(project, fileName), new CountDownLatch(1));
        // put replaces the older latch, and counting it down wakes its waiters so they do not
        // hang.
        var superseded = latches.put(ticket.key, ticket.latch);
        if (superseded != null) {
            superseded.countDown();
        }
        return ticket;
    }

    /** Settles a registration whatever the outcome; an already-settled ticket is a no-op. */
    public void release(Ticket ticket) {
        // This registration only: a newer one under the same key keeps holding it.
        latches.remove(ticket.key, ticket.latch);
        // Counting down a latch already at zero does nothing, so releasing a ticket twice is
        // harmless.
        ticket.latch.countDown();
    }

    /** Removes and releases the file's latch, if one is registered. */
    public void complete(ProjectEntity project, String fileName) {
        // Unlike release, this removes whatever latch is current under the key, including a newer
        // registration.
        var latch = latches.remove(keyOf(project, fileName));
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Parks the caller until the registered scan has released or no registration exists.
     */
    public void awaitWriting(ProjectEntity project, String fileName) throws InterruptedException {
        var latch = latches.get(keyOf(project, fileName));
        // A latch already at zero is skipped, so nothing is logged for a released latch that is
        // still mapped.
        if (latch != null && latch.getCount() > 0) {
            log.info("Opening {} (project {}) waits for the engine to finish writing its scan.",
                    fileName, project.id());
            // Waits with no timeout: it returns on countDown or throws InterruptedException.
            latch.await();
        }
    }

    /** Releases and removes every latch of the project. */
    public void releaseProject(ProjectEntity project) {
        // The prefix ends with "|", so project "p1" does not match keys of project "p10".
        var prefix = keyOf(project, "");
        latches.entrySet().removeIf(entry -> {
            var matching = entry.getKey().startsWith(prefix);
            if (matching) {
                entry.getValue().countDown();
            }
            return matching;
        });
        log.info("Released the scan writings waited on in project {}.", project.id());
    }
}
