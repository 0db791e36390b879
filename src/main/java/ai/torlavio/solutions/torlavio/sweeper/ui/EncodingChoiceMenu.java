package ai.torlavio.solutions.torlavio.sweeper.ui;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveWarnings;
import ai.fenvavio.documents.formats.txt.TxtReadOption;

import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.Region;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * What we know about the document's encoding, as far as the reader is allowed to see it.
 *
 * <p>A menu to reopen the file with another encoding, a small label with the name of the
 * encoding that was read, and a gray bar asking the reader to check the text when the
 * encoding is uncertain. Encoding names come from {@link SaveWarnings}.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class EncodingChoiceMenu {

    /**
     * Fills the "reopen the file with another encoding" menu, one item per read option.
     */
    public static void wire(MenuButton menu, DocumentEditorModel state, Consumer<TxtReadOption> chosen) {
        menu.setText("Otwórz ponownie z kodowaniem…");
        // One item per read option, in the enum's declared order.
        for (var option : TxtReadOption.values()) {
            // display name, not the raw charset name
            var item = new MenuItem(SaveWarnings.encodingName(option.encoding()));
            // The listener only reports the chosen option; reopening the file is up to the caller.
            item.setOnAction(e -> chosen.accept(option));
            menu.getItems().add(item);
        }
        // shown only when the encoding has a name, and hidden while loading
        showWhen(menu, nameable(state).and(state.loading().not()));
        // disabled when the text cannot be re-encoded
        menu.disableProperty().bind(state.canEncode().not());
    }

    /** Name of the read encoding, the same wording as in the menu, on a small gray label. */
    public static void wireName(Label name, DocumentEditorModel state) {
        // Recomputed only when the source property changes; a null source gives an empty name.
        name.textProperty().bind(Bindings.createStringBinding(() -> {
            var source = state.source().get();
            return source == null ? "" : source.encoding().map(SaveWarnings::encodingName).orElse("");
        }, state.source()));
        // An empty name hides the label and frees its space.
        showWhen(name, name.textProperty().isNotEmpty());
    }

    /**
     * The gray "check whether the Polish letters look correct" bar. Its sentence follows
     * the loading flag; it is shown while the source's encoding is uncertain.
     */
    public static void wireUncertainBar(Region bar, Label sentence, DocumentEditorModel state) {
        // While loading, the sentence says the encoding was guessed; otherwise it points to
        // reopening or saving as UTF-8.
        sentence.textProperty().bind(
                Bindings.when(state.loading())
                        .then("Sprawd\u017a, czy polskie litery wygl\u0105daj\u0105 poprawnie: program odgad\u0142 kodowanie tego pliku.")
                        .otherwise("Sprawd\u017a, czy polskie litery wygl\u0105daj\u0105 poprawnie. Je\u015bli nie, otw\u00f3rz plik ponownie z innym kodowaniem albo zapisz go w innym programie jako UTF-8."));
        // Hidden when there is no source; shown only when the source reports its encoding as
        // uncertain.
        showWhen(bar, Bindings.createBooleanBinding(() -> {
            var source = state.source().get();
            return source != null && source.encodingUncertain();
        }, state.source()));
    }

    private static BooleanBinding nameable(DocumentEditorModel state) {
        return Bindings.createBooleanBinding(() -> {
            var source = state.source().get();
            return source != null && source.encodingNameable();
        }, state.source());
    }

    /** Moves the node out of the layout altogether when it has nothing to say. */
    static void showWhen(Node node, ObservableBooleanValue shown) {
        // Binding managed as well as visible keeps a hidden node from still taking room in the
        // layout; both are bound, so neither can be set directly afterwards.
        node.visibleProperty().bind(shown);
        node.managedProperty().bind(shown);
    }
}
