package ai.torlavio.solutions.commons.mapper.data;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * The lists are left null when absent; toString handles null, but other callers of the getters
 * must check for it.
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public final class FullNameData implements Data {

    /**
     * The wrapper keeps each name list under its own element; without it the firstName and
     * lastName items would sit loose inside data.
     */
    @XmlElementWrapper(name = "firstNames")
    @XmlElement(name = "firstName")
    private List<String> firstNames;

    @XmlElementWrapper(name = "lastNames")
    @XmlElement(name = "lastName")
    private List<String> lastNames;

    /**
     * First names always come before last names, each list in its own order. A null list counts as
     * empty, and null or blank entries are skipped, so the result can be "" but never null.
     */
    @Override
    public String toString() {
        // Combina nomes e sobrenomes em um único fluxo
        return Stream.concat(
                        // Se firstNames for null, usa stream vazio. Senão, usa o stream de firstNames.
                        firstNames != null ? firstNames.stream() : Stream.empty(),
                        // Faz o mesmo para lastNames.
                        lastNames != null ? lastNames.stream() : Stream.empty()
                )
                .filter(Objects::nonNull) // Ignora elementos que são nulos.
                .map(String::trim)        // Remove espaços em branco no início e fim.
                .filter(s -> !s.isEmpty())// Ignora strings vazias após o trim.
                .collect(Collectors.joining(" ")); // Junta tudo com um espaço como separador.
    }
}
