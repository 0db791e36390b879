package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;

import java.time.ZoneId;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.RequiredArgsConstructor;

/**
 * Stamps a record leaving review with the last edit its file's timeline keeps.
 */
@RequiredArgsConstructor
public class ReviewDateResolver {

    private final TimelineStore timelines;
    private final ZoneId zone;

    /** The update for the project's records leaving review; the timelines are read once. */
    public UnaryOperator<ProjectFileRecord> reviewerFor(ProjectEntity project) {
        Map<String, FileTimeline> byName = timelines.read(project);
        return record -> record.leavingReview(
                () -> Optional.ofNullable(byName.get(record.inputName())).flatMap(timeline -> timeline.edit(zone)),
                zone);
    }
}
