package ai.torlavio.solutions.masker;

import static lombok.AccessLevel.PRIVATE;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;

import java.nio.file.Path;
import java.util.List;

import lombok.NoArgsConstructor;

/**
 * The entry point of document review: turns a file plus its {@link TextPosition}s into a
 * {@link MaskPreview} for the UI. Strategy selection by file extension follows {@link MaskFormat},
 * mirroring {@link FileMasker}.
 */
@NoArgsConstructor(access = PRIVATE)
public final class FilePreviewer {

    public static MaskPreview preview(Path source, List<TextPosition> positions) throws Exception {
        // Delegates with mask options by default; preview implementations may ignore options
        // altogether, as the CSV previewer does.
        return preview(source, positions, MaskOptions.ofMask());
    }

    public static MaskPreview preview(Path source, List<TextPosition> positions, MaskOptions options) throws Exception {
        // Throws IllegalArgumentException for an unsupported extension before the file is opened.
        return MaskFormat.of(source).preview(source, positions, options);
    }
}
