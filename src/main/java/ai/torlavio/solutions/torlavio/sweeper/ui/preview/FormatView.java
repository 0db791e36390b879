/*
 * A rendered document: its node, plus a repaint of highlight states.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import javafx.scene.Node;

interface FormatView {

    Node node();

    void recolour(HighlightIndex highlights);
}
