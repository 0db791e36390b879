/*
 * The preview pane's contract: one node whose content switches between loading, a failure, a
 * document with highlights, or nothing. recolour repaints highlight states in place.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.preview;

import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.service.preview.PreviewHighlight;

import java.util.List;

import javafx.scene.Node;

public interface DocumentPreview {

    Node getNode();

    void showLoading();

    void showFailure();

    void show(MaskPreview content, DocumentType format, List<PreviewHighlight> highlights);

    void recolour(List<PreviewHighlight> highlights);

    void clear();
}
