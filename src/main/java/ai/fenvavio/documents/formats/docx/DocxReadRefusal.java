package ai.fenvavio.documents.formats.docx;

import ai.fenvavio.documents.read.ReadRefusal;

/**
 * The Word-file shapes the reader refuses to read.
 */
public enum DocxReadRefusal implements ReadRefusal {
    /**
     * An {@code altChunk}: content embedded from another file.
     */
    ALT_CHUNK
}
