/*
 * Turns a text selection into state-change commands for matching boxes under a hit group, and
 * finds the hit group that encloses a box.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.match;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.BoxEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.HitGroupModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.TreeNode;

import java.util.List;
import java.util.Optional;

public class ActionFinder {

  /**
   * Finds every box under {@code hostNode} whose word matches {@code selectedText} and builds a
   * change to {@code newState} for each one not already in that state.
   */
  public List<ActionCommand> findCommands(
      HitGroupModel hostNode, String selectedText, BoxState newState) {
    // Built once from the selection; matches re-keys each box word, and an empty key matches
    // nothing, so blank selections yield no commands.
    SearchKey searchKey = SearchKey.of(selectedText);
    // Expands each item's children to their leaves, and skips boxes already in newState, so
    // repeating a call with the same state returns an empty list.
    return hostNode.getItems().stream()
        .flatMap(it -> it.getChildren().stream())
        .flatMap(it -> it.leafStream())
        // Annotation boxes whose type is declared are left alone.
        .filter(entry -> !(entry instanceof AnnotationBox annotationBox
            && annotationBox.annotation().isDeclared()))
        .filter(annotationBox -> searchKey.matches(annotationBox.getWord()))
        .filter(annotationBox -> annotationBox.getState() != newState)
        .flatMap(annotationBox -> stateChangeCommand(annotationBox, newState).stream())
        .toList();
  }

  private Optional<ActionCommand> stateChangeCommand(BoxEntry box, BoxState newState) {
    // Optional lets the flatMap above drop boxes for which Action.stateChange returns null.
    return Optional.ofNullable(Action.stateChange(box, box.getState(), newState));
  }

  /**
   * Checks the box itself first, then its ancestors, and returns null when the root has no
   * HitGroupModel above it.
   */
  public HitGroupModel findHitGroup(BoxEntry box) {
    TreeNode newParent = box;
    while (newParent != null) {
      if (newParent instanceof HitGroupModel result) {
        return result;
      }
      newParent = newParent.getParent();
    }
    return null;
  }
}
