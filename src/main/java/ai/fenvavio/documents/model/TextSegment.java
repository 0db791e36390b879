/*
 * Shared read contract for Block and BlockCopy; because it is sealed, a switch over those two
 * types covers every segment.
 */
package ai.fenvavio.documents.model;

import java.util.List;

/**
 * Common contract for {@link Block} and {@link BlockCopy}.
 */
public sealed interface TextSegment permits Block, BlockCopy {
    int length();

    int id();

    int offset();

    char charAt(int index);

    String text();

    String substring(Range range);

    Position locate(Range.Offset offset);

    boolean isInside(Range.Offset offset);

    Range rangeOf(Range.Offset offset);

    List<Anchor> tokens();
}
