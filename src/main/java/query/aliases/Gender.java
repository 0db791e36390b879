package query.aliases;

/**
 * Enum to describe Gender
 */
public enum Gender {
    /**
     * represents male gender
     */
    MALE,
    /**
     * represents female gender
     */
    FEMALE,
    /**
     * represents undefined or unspecified gender, returned when the gender of a word cannot be determined
     */
    NOT_DEFINED
}
