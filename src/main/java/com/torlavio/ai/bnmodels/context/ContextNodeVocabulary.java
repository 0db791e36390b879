package com.torlavio.ai.bnmodels.context;

import com.torlavio.ai.contract.Vocabulary;
import com.torlavio.cerber.dictionary.context.ContextNodeIds;
import com.torlavio.cerber.dictionary.context.MarkerClass;

import java.util.regex.Pattern;

/**
 * The node ids a context model may produce: {@code SHAPE}, an observation node as spelled by
 * {@link ContextNodeIds}, or a marker node of one of the real marker classes.
 */
public final class ContextNodeVocabulary implements Vocabulary {

    public static final ContextNodeVocabulary INSTANCE = new ContextNodeVocabulary();

    /**
     * The observation spellings; a match is only accepted if it equals the canonical spelling of its
     * offset. At least one digit is required.
     */
    private static final Pattern OBSERVATION = Pattern.compile("OBS_(PREV|NEXT)_([0-9]{1,9})");

    /**
     * The prefix of the marker node ids.
     */
    private static final String MARKER_PREFIX = "MARKER_";

    private ContextNodeVocabulary() {
    }

    @Override
    public String name() {

        return "context_node_ids";
    }

    @Override
    public String version() {

        return "1";
    }

    /**
     * Accepts exactly "SHAPE", observation ids that round-trip to their offset, or "MARKER_" plus
     * a real class name, an underscore and a non-empty rest.
     */
    @Override
    public boolean produces(final String nodeId) {

        if ("SHAPE".equals(nodeId)) {
            return true;
        }
        final var observation = OBSERVATION.matcher(nodeId);
        if (observation.matches()) {
            // At most nine digits always fit in an int, so parseInt cannot overflow here.
            final var offset = Integer.parseInt(observation.group(2));
            // Rebuilding the canonical id rejects alternate spellings such as leading zeros
            // ("OBS_PREV_02") if ContextNodeIds spells the offset without them.
            return ContextNodeIds.observationNodeId(observation.group(1).equals("PREV") ? -offset : offset).equals(nodeId);
        }
        if (nodeId.startsWith(MARKER_PREFIX)) {
            final var zone = nodeId.substring(MARKER_PREFIX.length());
            for (final var marker : MarkerClass.REAL_CLASSES) {
                final var prefix = marker.name() + "_";
                // The part after the class prefix must not be empty, so "MARKER_<class>_" alone is
                // not produced.
                if (zone.startsWith(prefix) && zone.length() > prefix.length()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {

        return name() + "/" + version();
    }
}
