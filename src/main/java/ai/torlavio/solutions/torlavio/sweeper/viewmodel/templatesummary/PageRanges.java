package ai.torlavio.solutions.torlavio.sweeper.viewmodel.templatesummary;

import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.experimental.UtilityClass;

/**
 * Renders a set of page numbers as compact ranges: the contiguous runs
 * collapsed into spans ("2–4") and the runs joined with ", "
 * ("2–4, 6, 9–11"). One occurrence per page, sorted regardless of input
 * order; an empty set renders empty. Each page is shown as
 * {@link TemplateTrace#shown} gives it.
 */
@UtilityClass
public class PageRanges {

    /** The ranges of {@code pages}, joined by ", ". */
    public String format(Collection<Integer> pages) {
        return String.join(", ", toRanges(pages));
    }

    /**
     * {@link #format}, limited: at most {@code maxRanges} runs, the rest
     * collapsed to "i N więcej".
     */
    public String formatLimited(Collection<Integer> pages, int maxRanges) {
        List<String> runs = toRanges(pages);
        // A maxRanges at or above the run count shows every run with no suffix; for five runs with
        // maxRanges 3 the text ends "i 2 więcej".
        if (runs.size() <= maxRanges) {
            return String.join(", ", runs);
        }
        return String.join(", ", runs.subList(0, maxRanges))
            + " i " + (runs.size() - maxRanges) + " więcej";
    }

    private List<String> toRanges(Collection<Integer> pages) {
        // Duplicates are dropped before sorting, so the run logic never sees the same page twice
        // and a repeated page cannot end a run early.
        List<Integer> sorted = pages.stream().distinct().sorted().toList();
        List<String> ranges = new ArrayList<>();
        // An empty input returns no runs; without this check, get(0) would throw.
        if (sorted.isEmpty()) {
            return ranges;
        }
        int runStart = sorted.get(0);
        int runEnd = runStart;
        // The walk starts at the second page because the first already opened the run.
        for (int page : sorted.subList(1, sorted.size())) {
            if (page == runEnd + 1) {
                runEnd = page;
            } else {
                ranges.add(formatRange(runStart, runEnd));
                // A gap closes the run just built and opens a new one at this page; for 2, 3, 4, 6
                // the run 2–4 is closed when 6 arrives.
                runStart = runEnd = page;
            }
        }
        // The last run is never closed inside the loop, so it is added here.
        ranges.add(formatRange(runStart, runEnd));
        return ranges;
    }

    private String formatRange(int start, int end) {
        return start == end
            ? String.valueOf(TemplateTrace.shown(start))
            : TemplateTrace.shown(start) + "–" + TemplateTrace.shown(end);
    }
}
