/*
 * Attaches the hit address a text position came from. The address stays reachable in code but is
 * left out of JSON, where its block index and range appear as plain numbers instead. One
 * constructor derives the position from the address plus a line offset; the other copies an
 * existing position and attaches the address.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.fenvavio.documents.model.HitAddress;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class AddressedTextPosition extends TextPosition {

    private final HitAddress address;

    public AddressedTextPosition(
            TextType textType,
            int lineNo,
            int lineOffset,
            HitAddress address
    ) {
        // Container and row both take lineNo, and the column is -1. The offsets are the address
        // range shifted by lineOffset, so range 3..7 with offset 100 gives 103..107.
        super(
                textType,
                lineNo,
                lineNo,
                -1,
                address.range().start() + lineOffset,
                address.range().end() + lineOffset,
                address.text()
        );
        this.address = address;
    }

    public AddressedTextPosition(TextPosition textPosition, HitAddress address) {
        super(
                textPosition.getTextType(),
                textPosition.getContainerIdx(),
                textPosition.getRowIdx(),
                textPosition.getColumnIdx(),
                textPosition.getStartOffset(),
                textPosition.getEndOffset(),
                textPosition.getText()
        );
        this.address = address;
    }

    @JsonIgnore
    public HitAddress getAddress() {
        return address;
    }

    /**
     * These getters return the address's own unshifted range, not the shifted offsets.
     */
    public int getBlock() {
        return address.index();
    }

    public int getBlockStart() {
        return address.range().start();
    }

    public int getBlockEnd() {
        return address.range().end();
    }
}
