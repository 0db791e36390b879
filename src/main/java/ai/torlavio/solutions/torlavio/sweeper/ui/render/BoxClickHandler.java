/*
 * Callback that receives the view model of a box clicked with the primary mouse button.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.render;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;

@FunctionalInterface
public interface BoxClickHandler {
    void onClick(AnnotationBox box);
}
