/*
 * Picks the output file for a format and suggested name. A null result stops the export.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import java.io.File;

@FunctionalInterface
public interface TargetChooser {

    File chooseTarget(ExportFormat format, String fileName);

}
