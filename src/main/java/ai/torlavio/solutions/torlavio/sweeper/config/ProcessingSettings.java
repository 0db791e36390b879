/*
 * Mutable processing options exposed through Lombok accessors. The defaults are three retries,
 * enabled, and a worker count read from Parallelism.defaultWorkers() when each instance is
 * created.
 */
package ai.torlavio.solutions.torlavio.sweeper.config;

import ai.torlavio.solutions.torlavio.sweeper.util.Parallelism;

import lombok.Getter;
import lombok.Setter;

public class ProcessingSettings {
    public static final int DEFAULT_LIMIT = 12;
    
    @Getter
    @Setter
    private int retryCount = 3;
    
    @Getter
    @Setter
    private boolean enabled = true;

    /** Number of workers; defaults to {@link Parallelism#defaultWorkers()}. */
    @Getter
    @Setter
    private int workerCount = Parallelism.defaultWorkers();
}
