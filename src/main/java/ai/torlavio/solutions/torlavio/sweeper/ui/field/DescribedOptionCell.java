package ai.torlavio.solutions.torlavio.sweeper.ui.field;

import java.util.function.Function;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.VBox;

/**
 * A dropdown list row that names an option and says, underneath and in full, what the option is
 * for.
 */
public final class DescribedOptionCell<T> extends ListCell<T> {

    /**
     * Horizontal room taken by the row's padding, kept clear of the wrapped labels.
     */
    private static final double ROW_INSETS = 28.0;

    private final Function<T, String> name;
    private final Function<T, String> description;
    private final Label nameLabel = new Label();
    private final Label descriptionLabel = new Label();
    private final VBox lines = new VBox(2.0, nameLabel, descriptionLabel);

    /**
     * @param owner       the dropdown whose width the rows follow
     * @param name        the option's name
     * @param description the option, said at length; blank when there is nothing to add to the name
     */
    public DescribedOptionCell(ComboBox<T> owner, Function<T, String> name, Function<T, String> description) {
        this.name = name;
        this.description = description;
        getStyleClass().add("config-option-cell");
        nameLabel.getStyleClass().add("config-option-name");
        descriptionLabel.getStyleClass().add("config-option-desc");
        nameLabel.setWrapText(true);
        descriptionLabel.setWrapText(true);
        // The labels wrap within the dropdown's width, less the row's insets.
        nameLabel.maxWidthProperty().bind(owner.widthProperty().subtract(ROW_INSETS));
        descriptionLabel.maxWidthProperty().bind(owner.widthProperty().subtract(ROW_INSETS));
        // A zero preferred width keeps long descriptions from widening the dropdown; width comes
        // from the bound maximum instead.
        setPrefWidth(0.0);
    }

    @Override
    protected void updateItem(T item, boolean empty) {
        super.updateItem(item, empty);
        // Recycled cells can turn empty, so both text and graphic are cleared, not just left over.
        if (empty || item == null) {
            setText(null);
            setGraphic(null);
            return;
        }
        nameLabel.setText(name.apply(item));
        String text = description.apply(item);
        // Null and blank descriptions alike hide the line.
        boolean described = text != null && !text.isBlank();
        descriptionLabel.setText(described ? text : null);
        descriptionLabel.setVisible(described);
        // Unmanaged as well as invisible, so a hidden description leaves no gap under the name.
        descriptionLabel.setManaged(described);
        setText(null);
        setGraphic(lines);
    }

}
