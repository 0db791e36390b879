package ai.torlavio.solutions.commons.mapper.data;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Representa um fragmento de texto de um documento, incluindo sua localização original.
 * Esta classe funciona como um DTO (Data Transfer Object) simples, encapsulando o
 * identificador do texto e seus dados posicionais, como o índice da página e da palavra.
 * A classe é mapeável para um item XML através de anotações JAXB.
 */
@XmlRootElement(name = "summary")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Text {

    // O identificador do fragmento.
    private String id;

    // O número da página do documento onde o texto foi encontrado. Este campo é ignorado pela serialização XML.
    @XmlTransient
    private int pageIdx;

    // O número da palavra (ou índice) onde o texto foi encontrado dentro da página. Este campo é ignorado pela serialização XML.
    @XmlTransient
    private int wordIdx;

    /**
     * Compara este objeto com outro para verificar igualdade.
     * A igualdade é baseada na combinação dos campos `pageIdx`, `wordIdx` e `id`.
     */
    @Override
    public boolean equals(Object o) {
        // getClass rather than instanceof, so a subclass never equals a Text, keeping equals
        // symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Text text = (Text) o;
        // pageIdx and wordIdx take part in equality although they are XmlTransient, so two Texts
        // that serialize identically can still be unequal in memory, and after unmarshalling both
        // indexes read 0.
        return pageIdx == text.pageIdx && wordIdx == text.wordIdx && Objects.equals(id, text.id);
    }

    /**
     * Gera um código hash consistente para o objeto, alinhado com o método equals.
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields used by equals, keeping the two consistent for use in hash
        // sets and maps; changing either method alone would break lookups.
        return Objects.hash(id, pageIdx, wordIdx);
    }
}
