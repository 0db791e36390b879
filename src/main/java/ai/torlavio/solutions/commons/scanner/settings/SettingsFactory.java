/*
 * Builds settings of type T, either from a data path or without one.
 */
package ai.torlavio.solutions.commons.scanner.settings;

public interface SettingsFactory<T> {

    T create(String dataPath);

    T create();

}
