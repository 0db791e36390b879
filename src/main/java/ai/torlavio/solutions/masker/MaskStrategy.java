package ai.torlavio.solutions.masker;

/**
 * A per-format rendering strategy - the common root of the two capabilities every supported
 * format implements: {@link MaskingStrategy} writes a masked or highlighted copy of the file,
 * {@link PreviewStrategy} extracts a viewer-facing {@link MaskPreview} of its current content.
 */
public sealed interface MaskStrategy permits MaskingStrategy, PreviewStrategy {
}
