package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.MaskSheetWait;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplatesWait;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.Generated;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One module's wait gate: records why a project's files wait in input/,
 * logs the start and the end of a wait once each, and writes them into
 * the project's event log.
 */
@RequiredArgsConstructor
class WaitGate<W> {

    @Generated
    private static final Logger LOG = LoggerFactory.getLogger(WaitGate.class);

    private final BatchLogger logger;
    private final BatchLogger.Event waitingEvent;
    private final BatchLogger.Event resumedEvent;
    private final Predicate<ProjectEntity> appliesTo;
    private final Function<W, List<String>> waitLabels;
    private final String waitName;

    /** The wait last announced for each project. */
    private final Map<String, W> waitingByProject = new ConcurrentHashMap<>();

    /** Projects whose log was already read for a previous wait. */
    private final Set<String> checkedProjects = ConcurrentHashMap.newKeySet();

    /** Projects whose log ended in a wait that has not been resumed yet. */
    private final Set<String> waitingProjects = ConcurrentHashMap.newKeySet();

    static WaitGate<TemplatesWait> forTemplates(final BatchLogger logger) {
        return new WaitGate<>(logger,
                BatchLogger.Event.TEMPLATES_WAITING,
                BatchLogger.Event.TEMPLATES_RESUMED,
                project -> project.config().documentTemplates().enabled(),
                WaitGate::templateLabels,
                "document templates");
    }

    static WaitGate<MaskSheetWait> forMaskSheet(final BatchLogger logger) {
        return new WaitGate<>(logger,
                BatchLogger.Event.MASK_SHEET_WAITING,
                BatchLogger.Event.MASK_SHEET_RESUMED,
                project -> project.config().maskSheet().isPresent(),
                wait -> List.of("reason=" + wait.label()),
                "the mask sheet licence");
    }

    /** Records the project's current wait (null when none). A new wait is
     * announced only when the project has files. */
    void update(final ProjectEntity project, final W wait, final boolean hasFiles) {
        final boolean resuming = refreshWaiting(project);
        if (wait == null) {
            if (waitingByProject.remove(project.id()) != null || resuming) {
                waitingProjects.remove(project.id());
                LOG.info("Project {}: its files no longer wait for {}; they are taken from input/.",
                        project.id(), waitName);
                logger.logEvent(project, resumedEvent);
            }
            return;
        }
        if (!hasFiles || wait.equals(waitingByProject.get(project.id()))) {
            return;
        }
        waitingProjects.remove(project.id());
        waitingByProject.put(project.id(), wait);
        final List<String> labels = waitLabels.apply(wait);
        LOG.warn("Project {}: its files wait in input/ for {} — {}.",
                project.id(), waitName, labels);
        logger.logEvent(project, waitingEvent, labels.toArray(String[]::new));
    }

    /**
     * Reads the project's log once to learn whether its last recorded event
     * is a wait; returns whether the project is known to wait from its log.
     */
    private boolean refreshWaiting(final ProjectEntity project) {
        if (appliesTo.test(project) && checkedProjects.add(project.id())) {
            final BatchLogger.Event latest = logger.lastEvent(
                    project, Set.of(waitingEvent, resumedEvent)).orElse(null);
            if (latest == waitingEvent) {
                waitingProjects.add(project.id());
            }
        }
        return waitingProjects.contains(project.id());
    }

    private static List<String> templateLabels(final TemplatesWait wait) {
        final List<String> labels = new ArrayList<>();
        labels.add("reason=" + wait.getReason().label());
        if (!wait.getMissingFields().isEmpty()) {
            labels.add("missing=" + String.join(",", wait.getMissingFields()));
        }
        if (!wait.getRefusedModels().isEmpty()) {
            labels.add("refused=" + String.join(",", wait.getRefusedModels()));
        }
        return labels;
    }
}
