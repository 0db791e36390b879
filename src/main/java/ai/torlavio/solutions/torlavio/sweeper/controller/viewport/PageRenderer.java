package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import java.io.IOException;

/**
 * Renders page images for {@link PageImageCache}.
 *
 * @param <I> the image as the platform draws it
 */
interface PageRenderer<I> {

    /** Renders page {@code page} at {@code scale} of its full resolution. */
    Rendered<I> render(int page, double scale) throws IOException;

    /** What a page of the document weighs at {@code scale}, once rendered. */
    long bytes(int page, double scale);

    /** One rendered page and the memory it takes. */
    record Rendered<I>(I image, long bytes) {}
}
