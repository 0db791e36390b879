package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import java.util.List;

/**
 * What a document view's search shows for a query: the listed rows and the total number of hits,
 * which may be more than the rows listed.
 *
 * @param listed the rows the results list carries
 * @param total  how many hits the query has in all — as many as {@code listed} holds or more
 */
public record SearchResults(List<String> listed, int total) {
	/** The most rows a results list carries. */
	public static final int LISTED_AT_MOST = 1000;

	/** A query with no hits. */
	public static final SearchResults NONE = new SearchResults(List.of(), 0);

	public SearchResults {
		// The rows are copied into an unmodifiable list, so later changes to the caller's list do
		// not alter the result.
		listed = List.copyOf(listed);

		// A total below the number of listed rows is rejected, e.g. 5 rows with a total of 3; a
		// higher total marks the list as cut.
		if (total < listed.size()) {
			throw new IllegalArgumentException(
				"A search lists " + listed.size() + " of " + total + " results");
		}
	}

	/** True when the list carries only part of the hits. */
	public boolean cut() {
		return total > listed.size();
	}

	@Override
	public String toString() {
		return "SearchResults[listed=" + listed.size() + ", total=" + total + "]";
	}
}
