package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import ai.fenvavio.documents.save.LeftoverEntry;

import java.util.List;

/**
 * The caller's decision on whether a saved copy that still carries approved
 * values at places the program does not read may be kept.
 */
@FunctionalInterface
public interface LeftoverKeeper {

    /**
     * Keeps no such copy. The default of the save entry points.
     */
    LeftoverKeeper KEEP_NOTHING = (fileName, leftovers) -> false;

    /**
     * Decide on a saved copy whose values survive at {@code leftovers}.
     *
     * @return {@code true} to keep the copy; {@code false} to refuse the save
     */
    boolean keep(String fileName, List<LeftoverEntry> leftovers);
}
