package ai.fenvavio.documents.format.handler;

import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.read.ReadRefusal;

import org.w3c.dom.Document;

/**
 * Output part operations for a built format.
 */
public interface PartWriter extends PackageReader {

    /** Completes the write. */
    void finish();

    /**
     * Writes a part carrying {@code data}.
     */
    void writeBytes(String name, byte[] data);

    /**
     * Removes a part.
     */
    void deletePart(String name);

    /** Loads a part as an XML document. */
    Document loadXml(String name);

    /**
     * Stores an XML document for a named part.
     */
    void writeXml(String name, Document document);

    /**
     * Applies one named edit.
     */
    void applyEdit(NamedCode edit);

    /** Records a refusal. */
    void recordRefusal(ReadRefusal refusal);
}
