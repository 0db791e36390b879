/*
 * Contract for one export format: a format key, a check for whether a request can be exported, and
 * the export itself.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

public interface Exporter {

    ExportFormat format();

    /**
     * By default a request is accepted only if it is non-null, has an entity and that entity has
     * at least one page.
     */
    default boolean accepts(ExportRequest request) {
        return request != null && request.entity() != null
                && !request.entity().getPages().isEmpty();
    }

    void export(ExportRequest request);
}
