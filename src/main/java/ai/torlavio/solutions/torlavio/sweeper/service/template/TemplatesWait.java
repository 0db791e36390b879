package ai.torlavio.solutions.torlavio.sweeper.service.template;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Why a project is waiting for its document templates.
 * <ul>
 *   <li>{@link Reason#MISSING}  – the install does not deliver every model the project ticked.</li>
 *   <li>{@link Reason#UNREADABLE} – the install's models could not be read.</li>
 *   <li>{@link Reason#LICENCE}  – the licence does not grant {@code document-template.use}.</li>
 * </ul>
 *
 * @param reason the blocking reason
 * @param missingFields the ticked template codes the install does not deliver, sorted
 * @param refusedModels the file names of the template models delivered but refused
 */
public record TemplatesWait(Reason reason, List<String> missingFields, List<String> refusedModels) {

    /**
     * The lists are copied so the record never changes after it is built; List.copyOf throws on a
     * null list or a null element.
     */
    public TemplatesWait {
        missingFields = List.copyOf(missingFields);
        refusedModels = List.copyOf(refusedModels);
    }

    public static TemplatesWait licence() {
        return new TemplatesWait(Reason.LICENCE, List.of(), List.of());
    }

    public static TemplatesWait unreadable() {
        return new TemplatesWait(Reason.UNREADABLE, List.of(), List.of());
    }

    /**
     * Only the missing codes are sorted here; the refused file names are kept in the order given.
     */
    public static TemplatesWait missing(Collection<String> missingFields, List<String> refusedModels) {
        return new TemplatesWait(Reason.MISSING,
                missingFields.stream().sorted().toList(), refusedModels);
    }

    public Reason getReason() {
        return reason;
    }

    public List<String> getMissingFields() {
        return missingFields;
    }

    public List<String> getRefusedModels() {
        return refusedModels;
    }

    /**
     * Why the project is waiting, rendered as its lowercase name.
     */
    public enum Reason {

        /**
         * The licence does not grant {@code document-template.use}.
         */
        LICENCE,

        /**
         * Ticked template models the install does not deliver.
         */
        MISSING,

        /**
         * The install's template models could not be read.
         */
        UNREADABLE;

        /**
         * @return the reason's name in lower case
         */
        public String label() {
            // Locale.ROOT keeps the label the same on every default locale; MISSING always renders
            // as "missing".
            return name().toLowerCase(Locale.ROOT);
        }

    }
}
