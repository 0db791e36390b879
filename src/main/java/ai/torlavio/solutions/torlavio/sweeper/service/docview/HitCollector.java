package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns text matches into a plan: the existing hits taken for each match, approved, and own
 * hits for the parts of a match that remain as gaps. Counts the matches that need manual work.
 */
public final class HitCollector {

    private final BoxStateResolver source;

    public HitCollector(final BoxStateResolver source) {
        this.source = source;
    }

    /** Every occurrence of {@code text}, as the address space a hit addresses. */
    public List<TextMatch> findMatches(final DocumentModel model, final ViewLayout view, final String text) {
        final var matches = new ArrayList<TextMatch>();
        // Matches come in drawing order first and then from the off-page groups, so their order
        // follows the view.
        for (int position = 0; position < view.blockOrder().getSize(); position++) {
            addMatches(model.getBlock(view.blockOrder().orderAt(position)), text, matches);
        }
        view.offPageGroups().forEach(group -> group.rows().forEach(
                row -> addMatches(model.getBlock(row.index()), text, matches)));
        return matches;
    }

    private static void addMatches(final Block block, final String text, final List<TextMatch> out) {
        for (final int start : CaseInsensitiveSearch.findAll(block.text(), text)) {
            // One address per match; a match never crosses a block.
            out.add(new TextMatch(List.of(HitAddress.of(block, new Range(start, start + text.length())))));
        }
    }

    public Plan plan(final DocumentModel model, final CommentIndex comments,
            final List<TextMatch> matches) {
        final var hits = new LinkedHashMap<Tick, ViewHit>();
        final var gaps = new ArrayList<Draft.OwnHitDraft>();
        final PageFieldIndex documentIndex = PageFieldIndex.of(model);
        int manual = 0;
        for (final var match : matches) {
            boolean manualMatch = false;
            for (final var address : match.addresses()) {
                final int blockIndex = address.index();
                final List<ViewHit> existing = comments.commentsIn(blockIndex, address.range());
                final var in = Map.of(blockIndex, address.range());
                // When a hit reaching past the match is not approved, only the hits inside the
                // match are taken, and only approved hits count when the gaps are computed.
                final boolean straddling = existing.stream()
                        .anyMatch(hit -> !hit.matches(in) && hit.getState() != BoxState.APPROVED);
                final List<ViewHit> body = straddling
                        ? existing.stream().filter(hit -> hit.matches(in)).toList()
                        : existing;
                // Keyed by id, so a hit met by several matches is taken once, keeping first-seen
                // order.
                body.forEach(hit -> hits.put(hit.getId(), hit));
                manualMatch |= body.stream().anyMatch(hit -> hit.getState() != BoxState.APPROVED);
                final List<ViewHit> plannable = straddling
                        ? existing.stream().filter(hit -> hit.getState() == BoxState.APPROVED).toList()
                        : existing;
                final List<Range> ranges = comments.gapsExcluding(blockIndex, address.range(), plannable);
                final List<HitAddress> pieces = new ArrayList<>();
                ranges.forEach(gap -> pieces.addAll(GapFinder.findGaps(model.getBlock(blockIndex), gap, documentIndex)));
                // Any gap left means manual work for this match.
                if (!pieces.isEmpty()) {
                    gaps.add(new Draft.OwnHitDraft(pieces));
                    manualMatch = true;
                }
            }
            if (manualMatch) {
                // A match counts once, however many of its addresses need work.
                manual++;
            }
        }
        // Every taken hit is set to approved in the draft's changes.
        final var base = source.withState(List.copyOf(hits.values()), BoxState.APPROVED);
        return new Plan(new Draft(base.getChanges(), gaps, List.of()), manual);
    }

    /**
     * {@code matchCount} — how many matches need manual work: those with a taken hit that is
     * not approved and those with gaps left for own hits.
     */
    public record Plan(Draft draft, int matchCount) {
    }
}
