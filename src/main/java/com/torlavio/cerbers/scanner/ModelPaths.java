package com.torlavio.cerbers.scanner;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import java.nio.file.Path;

/**
 * Resolves the on-disk model bundles and their key.
 *
 * <p>Paths come from JVM system properties, falling back to the defaults.
 * The key is the {@code TORLAVIO_MODEL_KEY} environment variable, with a
 * default used when it is not set.
 */
public final class ModelPaths {

    public static final String CONTEXT_MODEL_PROPERTY = "torlavio.contextmodel.path";
    public static final String NAME_MODEL_PROPERTY = "torlavio.namemodel.path";

    public static final String DEFAULT_CONTEXT_MODEL_PATH = "config/ai_models/2.0.0/pl_context_model.ai.torlavio2";
    public static final String DEFAULT_NAME_MODEL_PATH = "config/ai_models/2.0.0/pl_name_model.ai.torlavio2";

    public static final String MODEL_KEY_ENV_VAR = "TORLAVIO_MODEL_KEY";

    /** Fallback key used when the environment variable is not set. */
    private static final String DEFAULT_MODEL_KEY = "<model-key>";

    private static final String MODEL_FILE_SUFFIX = ".torlavio2";

    private ModelPaths() {
    }

    /**
     * Context-requirement model, or null when no model of that kind is
     * configured for the language.
     */
    public static Path resolveContextModelPath(DictionaryLanguage language) {
        // Only PL has a default context model; for other languages a blank fallback makes the
        // result null unless the property is set.
        String fallback = (language == DictionaryLanguage.PL) ? DEFAULT_CONTEXT_MODEL_PATH : "";
        String value = System.getProperty(CONTEXT_MODEL_PROPERTY, fallback);
        // A blank property value turns the model off instead of giving an empty path.
        return value.isBlank() ? null : normalizeModelPath(value);
    }

    /** Name model, or null when absent. */
    public static Path resolveNameModelPath() {
        String value = System.getProperty(NAME_MODEL_PROPERTY, DEFAULT_NAME_MODEL_PATH);
        return value.isBlank() ? null : normalizeModelPath(value);
    }

    /** Key material for .torlavio2 bundles, from {@link #MODEL_KEY_ENV_VAR} or the default key. */
    public static String resolveModelKey() {
        String key = System.getenv(MODEL_KEY_ENV_VAR);
        // A blank environment value is treated like a missing one.
        return (key == null || key.isBlank()) ? DEFAULT_MODEL_KEY : key;
    }

    /**
     * Accepts the configured path with or without the bundle extension;
     * paths ending in .xdsl are taken as they are.
     */
    static Path normalizeModelPath(String value) {
        String trimmed = value.trim();
        if (trimmed.endsWith(MODEL_FILE_SUFFIX) || trimmed.endsWith(".xdsl")) {
            return Path.of(trimmed);
        }
        return Path.of(trimmed + MODEL_FILE_SUFFIX);
    }
}
