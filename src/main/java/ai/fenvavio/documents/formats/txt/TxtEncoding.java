package ai.fenvavio.documents.formats.txt;

import ai.fenvavio.documents.model.DocumentModel;

import java.util.Arrays;
import java.util.Optional;

/**
 * The encodings a txt document can be read in.
 */
public enum TxtEncoding {
    /** UTF-8. */
    UTF_8("UTF-8"),

    /** UTF-16 little-endian. */
    UTF_16_LITTLE_ENDIAN("UTF-16LE"),

    /** UTF-16 big-endian. */
    UTF_16_BIG_ENDIAN("UTF-16BE"),

    /** The Windows-1250 code page. */
    WINDOWS_1250("windows-1250"),

    /** ISO-8859-2. */
    ISO_8859_2("ISO-8859-2");

    /** The format name this vocabulary belongs to. */
    public static final String FORMAT_NAME = "txt";

    private final String charsetName;

    TxtEncoding(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * Returns the charset name.
     *
     * @return the charset name
     */
    public String charsetName() {
        return charsetName;
    }

    /**
     * Reads the encoding a chosen model recorded, when it is a txt model.
     *
     * @param model the chosen model
     * @return the recorded encoding, or empty when the model is not a txt
     *     model or records none
     */
    public static Optional<TxtEncoding> of(DocumentModel model) {
        // A model from another format yields empty before any of its recorded facts are read.
        if (!model.getInfo().format().equals(FORMAT_NAME)) {
            return Optional.empty();
        }
        // The recorded fact's name must equal a charset name exactly, so "utf-8" would not match
        // UTF_8 and yields empty.
        return model.getTextSource()
                .flatMap(fact -> Arrays.stream(values())
                        .filter(encoding -> encoding.charsetName.equals(fact.name()))
                        .findFirst());
    }
}
