/*
 * Exports a document as JSON. It asks for a target file, reduces the document to approved content
 * and serialises it with Jackson. When a template trace is present it adds a "templates" section.
 * Writing goes through SafeFiles.writeAtomically with a callback that writes to the path it is
 * given. Success and failure are both logged and reported through the request's log sink, and a
 * failure also goes to its failure listener.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateFacts;
import ai.torlavio.solutions.torlavio.sweeper.entity.template.TemplateTrace;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JsonExporter extends BaseExporter {
    /**
     * Shared mapper: Jdk8Module lets Optional values serialise, and the exact-BigDecimal node
     * factory keeps decimal values as written when the entity is converted to a tree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .setNodeFactory(JsonNodeFactory.withExactBigDecimals(true));

    public JsonExporter(TargetChooser targetChooser, Supplier<OutputNaming> namingSupplier) {
        super(ExportFormat.JSON, targetChooser, namingSupplier);
    }

    @Override
    public void export(ExportRequest request) {
        File output = chooseFile(request);
        // With no target chosen, the export ends quietly without filtering or writing anything.
        if (output == null) {
            return;
        }
        DocumentEntity filteredEntity = ApprovedContentFilter.filterApproved(request.entity());
        try {
            SafeFiles.writeAtomically(output.toPath(), path -> {
                // The template trace is read from the original entity, because the filtered copy
                // is built only from pages and structures.
                MAPPER.writeValue(path.toFile(), buildTree(filteredEntity, request.entity().getTemplateTrace()));
                return true;
            });
            log.info("Exported {} to JSON as {}.", baseName(request), output.getName());
            request.log("Zapisano do pliku: " + output.getName());
        } catch (IOException e) {
            log.error("Could not export {} to JSON as {}.", baseName(request), output.getName(), e);
            request.log("Problem z zapisaniem do pliku: " + output.getName());
            request.reportFailure(output, e);
        }
    }

    private static JsonNode buildTree(DocumentEntity entity, TemplateTrace templateTrace) {
        // The entity is converted to a tree first so that the extra "templates" field can be set,
        // which replaces any property of the same name.
        ObjectNode document = MAPPER.valueToTree(entity);
        if (templateTrace != null) {
            document.set("templates", MAPPER.valueToTree(TemplateFacts.of(templateTrace)));
        }
        return document;
    }

}
