package query.aliases.api;

import java.util.List;

import query.aliases.Gender;

/**
 * Case forms of a name for one gender; the nominative is among them.
 */
public interface Declension {
    /**
     * The list holds forms of this name for the given gender.
     */
    List<String> decline(String nominative, Gender gender);
}
