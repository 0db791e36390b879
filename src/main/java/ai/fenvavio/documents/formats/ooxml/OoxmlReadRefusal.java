package ai.fenvavio.documents.formats.ooxml;

import ai.fenvavio.documents.read.ReadRefusal;

/**
 * The OOXML shapes the reader refuses by name.
 */
public enum OoxmlReadRefusal implements ReadRefusal {
    /**
     * The package uses the Strict form of OOXML.
     */
    STRICT_FORMAT,

    /**
     * The document holds {@code mc:AlternateContent}.
     */
    ALTERNATE_CONTENT,

    /**
     * The document holds SmartArt.
     */
    SMART_ART,

    /**
     * The document holds ink.
     */
    INK,

    /**
     * The body holds mixed content.
     */
    MIXED_CONTENT
}
