package ai.torlavio.solutions.masker;

import static lombok.AccessLevel.PRIVATE;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;

import java.nio.file.Path;
import java.util.List;

import lombok.NoArgsConstructor;

/**
 * The entry point of format-specific masking: renders the file at {@code source} to {@code output}
 * with every {@link TextPosition} overwritten by {@code maskChar} - or, with
 * {@link MaskOptions#ofColor}, highlighted instead.
 *
 * <p>Strategy selection by file extension follows {@link MaskFormat} (extension -> masker ->
 * previewer), based on the source path only.
 */
@NoArgsConstructor(access = PRIVATE)
public final class FileMasker {

    public static void mask(Path source, Path output, List<TextPosition> positions) throws Exception {
        // The default renders hits as U+2588 full-block characters, subject to per-charset
        // fallback where a masker applies one.
        mask(source, output, positions, MaskOptions.ofMask());
    }

    public static void mask(Path source, Path output, List<TextPosition> positions, MaskOptions options) throws Exception {
        // The format is chosen from the source path only, so output may carry any name, but the
        // written content keeps the source format.
        MaskFormat.of(source).mask(source, output, positions, options);
    }
}
