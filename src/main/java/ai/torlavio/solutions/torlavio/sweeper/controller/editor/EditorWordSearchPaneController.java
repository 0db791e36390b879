package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.Action;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionCommand;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.ActionType;
import ai.torlavio.solutions.torlavio.sweeper.ui.action.BatchAction;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.PolishCount;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AnnotationBox;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;

import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * The controller of the editor's word search panel: the field with previous/next navigation and the
 * results list, whose entries can be anonymized. On a document view it searches through
 * {@link DocumentViewPanels}; otherwise it searches the overlay's boxes.
 */
public class EditorWordSearchPaneController extends EditorPanel {
	/**
	 * Shown when search results are to be anonymized on a document view that shows no hits yet.
	 */
	static final String NO_HITS_YET = "Wyniki można zanonimizować dopiero po udanym skanowaniu dokumentu.";

	@FXML
	private TextField rightSearchField;

	@FXML
	private Label searchResultsLabel;

	@FXML
	private Button searchPrevBtn;

	@FXML
	private Button searchNextBtn;

	@FXML
	private ListView<String> searchResultsList;

	@FXML
	private Button anonymizeAllSearchResultsBtn;

	@FXML
	private Button anonymizeSelectedSearchResultsBtn;

	@FXML
	private Label searchCutLabel;

	/**
	 * The overlay boxes behind the current results when searching outside a document view, matched
	 * case–insensitively; empty on a document view.
	 */
	private final List<AnnotationBox> boxResults = new ArrayList<>();

	/**
	 * The navigation position into the current results (previous/next moves from it); -1 when there
	 * is none.
	 */
	private int searchResultIndex = -1;

	@FXML
	public void initialize() {
		initSearchField();
		initResultsList();
		initActionButtons();
	}

	private void initSearchField() {
		// Every edit of the field reruns the search, so results always match the current text.
		rightSearchField.textProperty().addListener((obs, oldVal, newVal) -> performWordSearch(newVal));
		// Enter steps the results like the arrow buttons do: forward for Enter, backward for
		// Shift+Enter; Ctrl/Alt+Enter are left alone.
		rightSearchField.addEventFilter(KeyEvent.KEY_PRESSED, this::stepOnEnter);
	}

	private void stepOnEnter(KeyEvent key) {
		// Enter with Ctrl, Cmd or Alt passes through untouched, so other key handlers can act on
		// it.
		if (key.getCode() != KeyCode.ENTER || key.isShortcutDown() || key.isAltDown()) {
			return;
		}

		// The event is consumed so Enter does not also reach the field's own or its parents'
		// handlers.
		key.consume();

		if (key.isShiftDown()) {
			searchPrev();
		} else {
			searchNext();
		}
	}

	private void initResultsList() {
		// A click on a result shows it and makes it the navigation position.
		searchResultsList.setOnMouseClicked(e -> {
			int selectedIndex = searchResultsList.getSelectionModel().getSelectedIndex();

			// A click landing off any row leaves the index at -1 and changes nothing.
			if (selectedIndex >= 0 && context != null) {
				searchResultIndex = selectedIndex;
				showResult(selectedIndex);
				updateSearchNavigationState();
			}
		});

		// Multiple selection is what feeds the selected-results action; navigation narrows it back
		// to one row with clearAndSelect.
		searchResultsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		searchResultsList.getSelectionModel().getSelectedIndices().addListener((ListChangeListener<Object>) c -> {
			boolean hasSelection = !searchResultsList.getSelectionModel().getSelectedIndices().isEmpty();
			anonymizeSelectedSearchResultsBtn.setDisable(!hasSelection || isReadOnly());

			// The counter follows the selection: single picks read «n/N», multi picks clear it.
			updateSearchNavigationState();
		});
	}

	private void initActionButtons() {
		searchPrevBtn.setDisable(true);
		searchNextBtn.setDisable(true);
		anonymizeAllSearchResultsBtn.setDisable(true);
		anonymizeSelectedSearchResultsBtn.setDisable(true);
	}

	// Leaving the document view clears the search and its results.
	@Override
	protected void onContextReady() {
		context.viewModel().lockedProperty().addListener((obs, was, onView) -> {
			// Only a change from shown to not shown clears; opening a view keeps the current
			// results.
			if (was && !onView) {
				clearResults();
			}
		});
	}

	/**
	 * Focuses the search field.
	 */
	public void focusField() {
		rightSearchField.requestFocus();
	}

	public void clear() {
		clearResults();
		minimize();
	}

	private void clearResults() {
		rightSearchField.clear();
		boxResults.clear();
		searchResultIndex = -1;
		searchResultsList.getItems().clear();
		// Clearing the field fires the text listener, which runs a search on the empty text; the
		// explicit resets here still cover the cut notice, which that search does not touch
		// outside a document view.
		showCut(SearchResults.NONE);
		searchResultsLabel.setText("");
		searchPrevBtn.setDisable(true);
		searchNextBtn.setDisable(true);
	}

	private void performWordSearch(String query) {
		boxResults.clear();
		searchResultIndex = -1;

		// A null query counts as empty; surrounding spaces are dropped before searching.
		String term = query == null ? "" : query.trim();

		if (onDocumentView()) {
			SearchResults found = context.documentView().search(term);
			searchResultsList.getItems().setAll(found.listed());
			showCut(found);
			// On a document view the position starts on the first hit; off it, it stays -1, so the
			// first Next goes to row 0 and the first Previous to the last row.
			searchResultIndex = searchResultsList.getItems().isEmpty() ? -1 : 0;
		} else {
			boxResults.addAll(matchingBoxes(term));
			// Pages are shown one-based: a box on page index 0 reads "Str. 1: word".
			searchResultsList.getItems().setAll(boxResults.stream()
				.map(box -> "Str. " + (box.annotation().getPage() + 1) + ": " + box.getWord())
				.toList());
		}

		updateSearchNavigationState();
	}

	/**
	 * Shows the cut notice under the list when it holds only part of the hits, with the real total.
	 */
	private void showCut(SearchResults found) {
		searchCutLabel.setText(found.cut() ? cutLine(found.listed().size(), found.total()) : "");
		searchCutLabel.setVisible(found.cut());
		searchCutLabel.setManaged(found.cut());
	}

	/**
	 * The cut notice's wording: how many results are listed out of the total, and that anonymizing
	 * all results covers every one of them.
	 */
	static String cutLine(int listed, int total) {
		return "Lista pokazuje pierwsze " + listed + " z " + PolishCount.number(total)
			+ " wyników. „Zanonimizuj wszystkie wyniki” obejmie wszystkie.";
	}

	private List<AnnotationBox> matchingBoxes(String query) {
		// Lower-casing in the root locale keeps the match independent of the user's locale.
		String needle = query.toLowerCase(Locale.ROOT);
		DocumentTree tree = context == null ? null : context.state().viewModel();

		// An empty query or a missing tree gives no results rather than matching every box.
		if (needle.isEmpty() || tree == null) {
			return List.of();
		}

		return tree.allEntries().stream()
			.filter(AnnotationBox.class::isInstance)
			.map(AnnotationBox.class::cast)
			.filter(boxVM -> boxVM.matchesWord(needle))
			.toList();
	}

	private boolean onDocumentView() {
		return context != null && context.viewModel().lockedProperty().get();
	}

	private boolean isReadOnly() {
		return context != null && context.state().isLoading();
	}

	private int resultCount() {
		return searchResultsList.getItems().size();
	}

	/**
	 * Syncs the counter label and the action buttons with the current results; a cleared field shows
	 * nothing. Also called on every selection change, so the counter matches the selection.
	 */
	private void updateSearchNavigationState() {
		boolean hasResults = resultCount() > 0;

		searchPrevBtn.setDisable(!hasResults);
		searchNextBtn.setDisable(!hasResults);
		anonymizeAllSearchResultsBtn.setDisable(!hasResults || isReadOnly());

		if (!hasResults) {
			searchResultsLabel.setText(rightSearchField.getText().isBlank() ? "" : "Brak wyników");
		} else if (searchResultsList.getSelectionModel().getSelectedIndices().size() > 1) {
			searchResultsLabel.setText("");
		} else {
			// With no navigation position yet the counter reads 1, e.g. "1/12" right after an
			// off-view search.
			int displayIndex = searchResultIndex >= 0 ? searchResultIndex + 1 : 1;
			searchResultsLabel.setText(displayIndex + "/" + resultCount());
		}
	}

	@FXML
	private void anonymizeSelectedSearchResults() {
		// The indices are copied, since the live selection list can change while approvals run.
		anonymize(new ArrayList<>(searchResultsList.getSelectionModel().getSelectedIndices()),
			count -> "Zanonimizowano " + PolishCount.selected(count));
	}

	@FXML
	private void anonymizeAllSearchResults() {
		// On a document view every match is approved, not only the listed ones.
		IntFunction<String> allMessage = count -> "Zanonimizowano " + PolishCount.occurrences(count);

		// On a document view, approval covers every hit, including those the cut list does not
		// show.
		if (onDocumentView() && resultCount() > 0) {
			anonymizeOnView(DocumentViewPanels::approveAllMatches, allMessage);
		} else {
			// Off a document view the listed rows are all the results, so every list position is
			// approved.
			anonymize(IntStream.range(0, resultCount()).boxed().toList(), allMessage);
		}
	}

	/**
	 * Anonymizes the results at the given list positions; does nothing for an empty list.
	 */
	private void anonymize(List<Integer> indices, IntFunction<String> message) {
		if (indices.isEmpty() || context == null) {
			return;
		}

		if (onDocumentView()) {
			anonymizeOnView(panels -> panels.approveMatches(indices), message);
		} else {
			// Off a document view, list positions line up one to one with boxResults, which this
			// lookup relies on.
			anonymizeBoxes(indices.stream().map(boxResults::get).toList(), message);
		}
	}

	/**
	 * Approves matches on the document view and reports how many, or says that the view shows no
	 * hits yet.
	 */
	private void anonymizeOnView(ToIntFunction<DocumentViewPanels> approve, IntFunction<String> message) {
		if (!context.documentView().showsHits()) {
			// Not an error: the hits have not been found yet on this view.
			context.showMessage().accept(NO_HITS_YET);
			return;
		}

		int approved = approve.applyAsInt(context.documentView());

		if (approved > 0) {
			context.refreshTreeAndOverlay().run();
			context.showMessage().accept(message.apply(approved));
		}
	}

	private void anonymizeBoxes(List<AnnotationBox> boxes, IntFunction<String> message) {
		DocumentTree tree = context.state().viewModel();

		if (tree == null) {
			return;
		}

		List<ActionCommand> actionList = new ArrayList<>();

		for (AnnotationBox box : boxes) {
			BoxState state = box.getState();

			// Boxes already approved make no action, so the reported count covers only real
			// changes.
			if (state != BoxState.APPROVED) {
				actionList.add(new Action(ActionType.STATE_CHANGE, box.annotation(), state, BoxState.APPROVED));
			}
		}

		if (!actionList.isEmpty()) {
			// If history refuses the batch, nothing is refreshed and no message is shown.
			if (!context.history().perform(new BatchAction(actionList), tree)) {
				return;
			}

			context.refreshTreeAndOverlay().run();
			context.showMessage().accept(message.apply(actionList.size()));
		}
	}

	@FXML
	private void searchNext() {
		stepSearchResult(1);
	}

	@FXML
	private void searchPrev() {
		stepSearchResult(-1);
	}

	private void stepSearchResult(int step) {
		if (resultCount() == 0) {
			return;
		}

		if (searchResultIndex >= 0) {
			// floorMod wraps both ways: from row 0 with step -1 over 5 results gives 4, and from
			// row 4 with step 1 gives 0.
			searchResultIndex = Math.floorMod(searchResultIndex + step, resultCount());
		} else {
			searchResultIndex = step > 0 ? 0 : resultCount() - 1;
		}

		// clearAndSelect narrows a multi-row selection to the one row being stepped to.
		searchResultsList.getSelectionModel().clearAndSelect(searchResultIndex);
		searchResultsList.scrollTo(searchResultIndex);
		showResult(searchResultIndex);
		updateSearchNavigationState();
	}

	private void showResult(int index) {
		if (onDocumentView()) {
			context.documentView().showMatch(index);
		} else {
			context.navigateToBox().accept(boxResults.get(index));
		}
	}
}
