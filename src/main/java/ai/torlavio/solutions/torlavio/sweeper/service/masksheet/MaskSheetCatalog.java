package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * The one view of every mask sheet: the delivered ones and the ones the user has made.
 * <p>
 * When both sides carry the same id, the delivered sheet wins.
 */
@Slf4j
public class MaskSheetCatalog {

    private final DeliveredSheetLoader delivered;
    private final MaskSheetRepository userRepository;

    public MaskSheetCatalog(DeliveredSheetLoader delivered, MaskSheetRepository userRepository) {
        this.delivered = Objects.requireNonNull(delivered, "delivered");
        // Both sources must be present when the catalog is built, so the look-ups below never need
        // to check them for null.
        this.userRepository = Objects.requireNonNull(userRepository, "user");
    }

    /** Delivered sheets first, then the user's, each group ordered by name. */
    public List<MaskSheet> listSheets() {
        var sheets = new ArrayList<>(sortByName(delivered.loadAll()));
        // A delivered and a user's sheet with the same id both appear in the list; the delivered
        // one wins only when a sheet is looked up by id.
        sheets.addAll(sortByName(userRepository.list()));
        return List.copyOf(sheets);
    }

    /**
     * False for {@code null}; otherwise answered by the user's repository.
     */
    public boolean hasSheet(String fileAbsolutePath) {
        return fileAbsolutePath != null
                && userRepository.isTampered(fileAbsolutePath);
    }

    private static List<MaskSheet> sortByName(List<MaskSheet> sheets) {
        return sheets.stream()
                .sorted(Comparator.comparing(MaskSheet::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * The sheet a summary speaks about: the carried copy when its id matches, otherwise the
     * sheet looked up by the summary's id.
     */
    public Optional<MaskSheet> resolveSummary(MaskSheetSummary summary, Optional<MaskSheet> carriedCopy) {
        if (summary == null) {
            return Optional.empty();
        }
        // The carried copy is used only when its id matches the summary's; otherwise the sheet is
        // looked up again by id.
        var carried = carriedCopy.filter(sheet -> sheet.id().equals(summary.sheetId()));
        return carried.isPresent() ? carried : findSheet(summary.sheetId());
    }

    /**
     * The sheet with this id, looked for on both sides; a delivered sheet is taken over a
     * user's one with the same id, and the overlap is logged.
     */
    public Optional<MaskSheet> findSheet(String sheetId) {
        if (sheetId == null) {
            return Optional.empty();
        }
        // Both sources are read on every look-up, so the overlap warning is logged each time an id
        // is found on both sides.
        var fromDelivered = delivered.loadAll().stream()
                .filter(sheet -> sheetId.equals(sheet.id()))
                .findFirst();
        var fromUser = userRepository.list().stream()
                .filter(sheet -> sheetId.equals(sheet.id()))
                .findFirst();
        if (fromDelivered.isPresent() && fromUser.isPresent()) {
            log.warn("Mask sheet id {} is carried by both a delivered sheet ('{}') and one of the user's "
                            + "('{}'); the delivered one is used.",
                    sheetId, fromDelivered.get().name(), fromUser.get().name());
        }
        // The delivered sheet wins any overlap of ids; the user's sheet is used only when no
        // delivered sheet has that id.
        return fromDelivered.isPresent() ? fromDelivered : fromUser;
    }

}
