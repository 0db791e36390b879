package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Which files a person has open for aiming and which the engine is working on, so that neither
 * runs over the other.
 *
 * <p>A file is held by one of them at a time, or by neither; the engine cannot take a file that is
 * held, and a file the engine holds is not opened for aiming.
 */
@Slf4j
public class FileHolds {

  /** Who has a file. */
  private enum Holder {
    /** A person has it open for aiming. */
    PERSON,
    /** The engine is working on it. */
    ENGINE
  }

  /**
   * Holds are per project and file name, so the same file name in two projects is held separately.
   */
  private record HoldKey(String projectId, String fileName) {}

  private final Map<HoldKey, Hold> holds = new HashMap<>();

  /**
   * Opens a file for aiming, taking it for the person — or declines when the engine is working on
   * it.
   */
  public synchronized Optional<Hold> openForAiming(ProjectEntity project, String fileName) {
    var key = new HoldKey(project.id(), fileName);
    // A file held by a person may be opened again; the new hold replaces the old in the map.
    Hold holder = holds.get(key);
    if (holder != null && holder.holder == Holder.ENGINE) {
      log.info(
          "{} in project {} is being processed; it is not opened for aiming.",
          fileName,
          project.id());
      return Optional.empty();
    }
    log.info(
        "{} in project {} is open for aiming; the engine passes over it until the screen is left.",
        fileName,
        project.id());
    // Replacing makes the earlier PERSON hold's release() a no-op, because remove(key, this) no
    // longer matches it.
    return Optional.of(register(key, Holder.PERSON));
  }

  /** Takes a file for the engine, or declines when the file is already held. */
  public synchronized Optional<Hold> acquireEngine(ProjectEntity project, String fileName) {
    var key = new HoldKey(project.id(), fileName);
    // Any existing hold, person or engine, blocks the engine, so the engine never holds one file
    // twice.
    if (holds.containsKey(key)) {
      log.info(
          "{} in project {} was opened for aiming before the engine took it; it is passed over.",
          fileName,
          project.id());
      return Optional.empty();
    }
    return Optional.of(register(key, Holder.ENGINE));
  }

  /** Whether a person has this file open for aiming. */
  public synchronized boolean isOpenForAiming(ProjectEntity project, String fileName) {
    Hold holder = holds.get(new HoldKey(project.id(), fileName));
    return holder != null && holder.holder == Holder.PERSON;
  }

  private Hold register(HoldKey key, Holder holder) {
    var hold = new Hold(key, holder);
    holds.put(key, hold);
    return hold;
  }

  /** One hold on a file. */
  public final class Hold {

    private final HoldKey key;
    private final Holder holder;

    private Hold(HoldKey key, Holder holder) {
      this.key = key;
      this.holder = holder;
    }

    /** Hands the file back; only the hold that still keeps the file removes it. */
    public void release() {
      synchronized (FileHolds.this) {
        // Remove by key and instance, so a stale hold cannot remove a newer hold on the same file.
        if (holds.remove(key, this) && holder == Holder.PERSON) {
          log.info(
              "{} in project {} is no longer open for aiming; the engine may take it.",
              key.fileName(),
              key.projectId());
        }
      }
    }

    /** Runs the action under the lock, unless the engine now holds the file. */
    public <T> Optional<T> guard(Supplier<T> action) {
      synchronized (FileHolds.this) {
        // Looked up again under the lock, since the engine may have taken the file after this hold
        // was replaced and released.
        Hold holder = holds.get(key);
        if (holder != null && holder.holder == Holder.ENGINE) {
          return Optional.empty();
        }
        // The action runs while FileHolds is locked, so it should be short and must not wait on
        // another thread that needs this lock.
        return Optional.of(action.get());
      }
    }
  }
}
