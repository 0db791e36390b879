package ai.torlavio.solutions.torlavio.sweeper.entity.template;

/**
 * A field of a template.
 *
 * @param templateCode the code of the template carrying the field
 * @param fieldCode the field's code within the template
 */
public record TemplateField(String templateCode, String fieldCode) {

    /**
     * This method returns the template code and the field code, separated by a colon.
     */
    public String label() {
        // A null code shows as "null" in the label.
        return templateCode + ": " + fieldCode;
    }
}
