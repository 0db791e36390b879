/*
 * Supplies layout options through a callback. Exporters treat a null value as a request to skip
 * the export.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import java.util.function.Consumer;

@FunctionalInterface
public interface OptionsProvider {

    void requestOptions(Consumer<LayoutTextExporter.LayoutOptions> callback);
}
