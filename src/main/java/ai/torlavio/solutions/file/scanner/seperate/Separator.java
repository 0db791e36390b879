package ai.torlavio.solutions.file.scanner.seperate;

import java.util.Objects;

import lombok.Getter;

@Getter
public class Separator {

    private final Type type;
    private final String content;

    public Separator(Type type, String content) {
        this.type = Objects.requireNonNull(type, "Separator type is null");
        this.content = Objects.requireNonNull(content, "Separator is null");
    }

    /**
     * Checks if this is a complex separator that contains a line break.
     *
     * @return true if the separator is complex and has a line break, false otherwise.
     */
    public boolean hasLineBreak() {
        // Only complex separators are checked; a SPACE, DOT or HYPHEN separator reports no line
        // break whatever its content.
        if (type.equals(Type.COMPLEX)) {
            return content.contains("\r") || content.contains("\n");
        }
        return false;
    }

    public enum Type {
        SPACE,
        DOT,
        HYPHEN,
        COMPLEX
    }
}
