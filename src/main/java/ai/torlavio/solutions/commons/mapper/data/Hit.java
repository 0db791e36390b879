package ai.torlavio.solutions.commons.mapper.data;

import ai.torlavio.solutions.commons.mapper.data.category.IHitCategory;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Representa um "hit" ou uma "ocorrência" de uma informação do tipo PI encontrada durante a análise.
 * Esta classe atua como um DTO (Data Transfer Object) que agrega todas as informações
 * de uma ocorrência específica, como o tipo, o valor, a categoria,
 * e sua localização no documento.
 * A classe é mapeada para uma estrutura de XML através das anotações JAXB.
 */
@XmlRootElement(name = "hit")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Hit {

    // O tipo de PI encontrado.
    private PiType type;

    // O objeto de dados extraído.
    @XmlElements({
            // Each type has its own element name, so reading picks the subtype from it. DateData
            // keeps "data", the name all types were once written under, so such saved hits still
            // read as before. Every type permitted by Data must be listed here.
            @XmlElement(name = "address", type = AddressData.class),
            @XmlElement(name = "id", type = IdData.class),
            @XmlElement(name = "fullName", type = FullNameData.class),
            @XmlElement(name = "data", type = DateData.class)
    })
    private Data data;

    // O texto encontrado no documento.
    private String text;

    // A pontuação da ocorrência.
    private double score;

    // A categoria associada a esta ocorrência.
    @XmlTransient // Não é serializado.
    private IHitCategory hitCategory;

    // Lista de objetos Text associados à ocorrência.
    @XmlElementWrapper(name = "summary")
    @XmlElement(name = "text")
    @Builder.Default
    private List<Text> textList = new ArrayList<>();


    // Lista das posições onde esta ocorrência foi encontrada.
    @XmlElementWrapper(name = "positions")
    @XmlElement(name = "position")
    @Builder.Default
    private List<TextPosition> positions = new ArrayList<>();


    // Índice da página da ocorrência.
    @XmlTransient
    private int pageIdx;


    // Índice da palavra da ocorrência dentro da página.
    @XmlTransient
    private int wordIdx;

    /**
     * Transient like the other index fields, so it lives only in memory and is lost after an XML
     * round trip.
     */
    @XmlTransient
    private int woIIdx;

    // Conjunto de objetos OcrTextEntry associados a esta ocorrência.
    @XmlTransient
    @Builder.Default
    private Set<OcrTextEntry> entries = new HashSet<>();

    // Chave de ordenação por posição.
    @XmlTransient
    private String positionSortKey;
}
