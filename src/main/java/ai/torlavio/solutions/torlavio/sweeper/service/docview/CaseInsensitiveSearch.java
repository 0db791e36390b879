package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import java.util.ArrayList;
import java.util.List;

/** Case-insensitive substring search. */
final class CaseInsensitiveSearch {

  private CaseInsensitiveSearch() {
  }

  /**
   * Every offset where {@code needle} starts in {@code haystack}, matches resuming past the
   * previous hit: "aa" finds two places in "aaaa".
   */
  static List<Integer> findAll(String haystack, String needle) {
    List<Integer> hits = new ArrayList<>();
    // An empty needle would match at every offset, so it returns no hits.
    if (needle.isEmpty()) return hits;
    for (int at = 0; at + needle.length() <= haystack.length(); at++) {
      if (haystack.regionMatches(true, at, needle, 0, needle.length())) {
        hits.add(at);
        // Combined with the loop's at++, the next search starts just past this hit, so hits never
        // overlap.
        at += needle.length() - 1;
      }
    }
    return hits;
  }
}
