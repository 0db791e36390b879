package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.BlockWriter;
import ai.fenvavio.documents.model.MemberList;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.model.Range;

import java.util.List;
import java.util.Optional;

import javax.xml.namespace.QName;

/** Writes a field's instruction as a block, each piece placed at the element it came from. */
final class FieldResultBuilder {

    /** The instruction attribute of a simple field. */
    static final QName INSTR_NAME = WordNames.wordQName("instr");

    private FieldResultBuilder() {
    }

    /**
     * Writes the field's flat instruction as one block of the kind.
     *
     * @return the block and the range of the instruction in it, or empty for an empty instruction
     */
    static Optional<MemberList.Member> buildFieldResult(FieldState field, FieldCode code, BlockKind kind,
            ConversionContext context) {
        List<FieldState.FieldSegment> segments = field.segments;
        // No segments or no text opens no block.
        if (segments.isEmpty() || field.text.isEmpty()) {
            return Optional.empty();
        }
        BlockWriter writer = context.currentModel().openBlock(kind,
                BlockSource.atNamed(field.name, segments.getFirst().pos()));
        // Each piece runs to the next segment's offset, the last one to the end of the text.
        // Offsets 0 and 9 in a 14-character text give 0 to 9 and 9 to 14.
        for (int i = 0; i < segments.size(); i++) {
            FieldState.FieldSegment segment = segments.get(i);
            int end = i + 1 < segments.size() ? segments.get(i + 1).offset() : field.text.length();
            if (segment.simple()) {
                // A simple field's piece is placed in its instr attribute, from the attribute's
                // start.
                writer.addRange(new Position.InXmlAttribute(field.name, segment.pos(), INSTR_NAME.toString(), 0));
            } else {
                writer.addPart(field.name, segment.pos(), 0);
            }
            writer.appendText(field.text.subSequence(segment.offset(), end));
        }
        writer.close();
        // The range spans the whole instruction from 0, as the block holds nothing else.
        return Optional.of(new MemberList.Member(writer.startIndex(), new Range(0, field.text.length())));
    }
}
