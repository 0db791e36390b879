package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.model.BlockWriter;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * Decodes the byte body of a text container into a {@link BlockWriter}, according to the container's encoding.
 */
interface ByteDecoder {
        /**
        * Decodes the remaining bytes of the buffer into the sink.
        *
        * @param sink   receiver of the decoded text
        * @param buffer the bytes to decode
        * @param cancel poll whether to abandon
        * @return {@code true} if the bytes decoded without error
        */
        boolean decodeInto(BlockWriter sink, ByteBuffer buffer, BooleanSupplier cancel);
}
