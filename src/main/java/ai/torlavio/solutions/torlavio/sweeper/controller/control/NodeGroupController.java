package ai.torlavio.solutions.torlavio.sweeper.controller.control;

import java.util.Arrays;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;

/**
 * Groups interactive controls so they can be toggled as a set. A control whose disable property
 * is bound is left alone.
 */
public class NodeGroupController {

    /**
     * Each group stays null until its setter runs. setDisabled skips a null group, so toggling
     * before setup does nothing.
     */
    private List<Node> navNodes;
    private List<Node> zoomNodes;
    private List<Node> fileNodes;

    public void setNavNodes(Node... controls) {
        this.navNodes = Arrays.asList(controls);
    }

    public void setFileNodes(ButtonBase... buttons) {
        // List.of throws on a null button, while Arrays.asList in the other setters keeps nulls
        // and reads through to the passed array.
        this.fileNodes = List.of(buttons);
    }

    public void setZoomNodes(Node... controls) {
        this.zoomNodes = Arrays.asList(controls);
    }

    public void disableAll() {
        setDisabled(navNodes, true);
        setDisabled(zoomNodes, true);
        setDisabled(fileNodes, true);
    }

    /** Enables the navigation controls and the zoom controls. */
    public void enableNavigation() {
        setDisabled(navNodes, false);
        enableZoom();
    }

    public void enableZoom() {
        setDisabled(zoomNodes, false);
    }

    public void enableFileButtons() {
        setDisabled(fileNodes, false);
    }

    private void setDisabled(List<Node> nodes, boolean disabled) {
        if (nodes == null) {
            return;
        }
        for (Node node : nodes) {
            // Setting a bound property throws, so a bound control keeps whatever state its binding
            // gives it.
            if (!node.disableProperty().isBound()) {
                node.setDisable(disabled);
            }
        }
    }
}
