package com.torlavio.ai.bnmodels.context;

/**
 * The marker and type features, read by the legacy context model.
 */
public enum StandardFeature implements ContextFeature {

    MARKER,
    TYPE;

    /**
     * The id is the constant name, so MARKER and ContextFeature.of("MARKER") share one key in a
     * spec.
     */
    @Override
    public String id() {

        return name();
    }
}
