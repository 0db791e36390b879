package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;

/**
 * Preview of the exported file name under an {@link OutputNaming}. A naming
 * with a fault yields a failed preview carrying the fault's message.
 */
public sealed interface NamingPreview {

    record OkPreview(OutputNaming naming) implements NamingPreview {}
    record FailedPreview(String reason) implements NamingPreview {}

    static NamingPreview preview(OutputNaming naming) {
        // A fault takes precedence, so a faulty naming never yields a preview.
        return naming.fault()
                .<NamingPreview>map(fail -> new FailedPreview(fail.message()))
                .orElseGet(() -> new OkPreview(naming));
    }

    /** The rendered example line shown under the naming fields. */
    static String example(OutputNaming naming) {
        // Renders with a fixed sample name, umowa.pdf, so the user sees the prefix and suffix
        // applied.
        return "Przykład: umowa.pdf → " + naming.fileName("umowa", "pdf");
    }
}
