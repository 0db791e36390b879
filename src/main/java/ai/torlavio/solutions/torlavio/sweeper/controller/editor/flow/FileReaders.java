package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The load tasks reading a file in the background.
 */
final class FileReaders {

  private record Read(File file, CompletableFuture<Void> ended) {
  }

  private final Set<Read> running = ConcurrentHashMap.newKeySet();

  void track(File file, CompletableFuture<Void> ended) {
    Read read = new Read(file, ended);
    running.add(read);
    // Each task removes itself when it ends, successfully or with a failure, so the set holds only
    // running reads.
    ended.whenComplete((ok, error) -> running.remove(read));
  }

  /** Completes once every task that was reading {@code file} has finished — at once if none was. */
  CompletableFuture<Void> whenDoneReading(File file) {
    // Only tasks running at the moment of the call are waited for; reads tracked later are not. A
    // failed read also makes the result fail.
    return CompletableFuture.allOf(
        running.stream()
            .filter(read -> read.file().equals(file))
            .map(Read::ended)
            .toArray(CompletableFuture[]::new));
  }
}
