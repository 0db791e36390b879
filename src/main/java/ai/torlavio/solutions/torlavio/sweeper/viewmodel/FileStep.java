/*
 * Names the steps of handling one file, each paired with a Polish word read through the fluent
 * word() accessor.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
@RequiredArgsConstructor
public enum FileStep {

    PREPARING("Przygotowywanie"),
    SCANNING("Skanowanie"),
    SAVING("Zapisywanie"),
    STOPPING("Zatrzymywanie");

    private final String word;

}
