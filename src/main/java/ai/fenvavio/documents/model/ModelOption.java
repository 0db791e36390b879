package ai.fenvavio.documents.model;

/**
 * An option that is part of a {@link ModelKey}.
 */
public interface ModelOption {

    /**
     * The option's name.
     *
     * @return the option name
     */
    String name();
}
