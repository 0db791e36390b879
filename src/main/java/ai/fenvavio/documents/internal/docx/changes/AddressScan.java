/*
 * Collects the link addresses that HYPERLINK fields in the given story trees point to. For each
 * story, scan joins the text of its field instructions into one string: the instrText content,
 * each fldSimple instr attribute, and a space at each fldChar. It then matches that string, so an
 * instruction split across several runs is still found.
 */
package ai.fenvavio.documents.internal.docx.changes;

import org.w3c.dom.Element;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The link addresses the HYPERLINK fields of the stories still name. */
final class AddressScan {

    /**
     * Takes the quoted address when there is one (group 1), else the first word without spaces
     * (group 2); for example HYPERLINK "a b" \o "tip" yields a b.
     */
    private static final Pattern hyperlinkField =
            Pattern.compile("\\bHYPERLINK\\s+(?:\"([^\"]*)\"|(\\S+))", Pattern.CASE_INSENSITIVE);

    private final Set<String> addresses;

    private AddressScan(Set<String> addresses) {
        this.addresses = Set.copyOf(addresses);
    }

    static AddressScan scan(Collection<WordTree> stories) {
        Set<String> found = new HashSet<>();
        for (WordTree story : stories) {
            StringBuilder instructions = new StringBuilder();
            for (Element element : story.getElements()) {
                if (WordTree.isNamed(element, "instrText")) {
                    instructions.append(element.getTextContent());
                } else if (WordTree.isNamed(element, "fldSimple")) {
                    // The spaces around the attribute keep a simple field's instruction from
                    // running into the instruction text before or after it.
                    instructions.append(' ').append(WordTree.getAttribute(element, "instr")).append(' ');
                } else if (WordTree.isNamed(element, "fldChar")) {
                    // Each field's instruction is read on its own.
                    instructions.append(' ');
                }
            }
            Matcher matcher = hyperlinkField.matcher(instructions);
            while (matcher.find()) {
                found.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
            }
        }
        return new AddressScan(found);
    }

    Set<String> addresses() {
        return addresses;
    }
}
