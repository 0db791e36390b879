package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.model.TextSource;
import ai.fenvavio.documents.read.ReadRefusal;

/**
 * The result of a container detection.
 *
 * @param container     the text source of the detected encoding
 * @param length        offset at which the text begins
 * @param codeUnits     how one code unit is made of bytes
 * @param decoder       the decoder the body is read with
 * @param refusal       the refusal given when reading fails
 */
record Detection(
        TextSource container,
        int length,
        CodeUnits codeUnits,
        ByteDecoder decoder,
        ReadRefusal refusal) {
}
