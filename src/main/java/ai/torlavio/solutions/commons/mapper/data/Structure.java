package ai.torlavio.solutions.commons.mapper.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Representa a análise da estrutura de um documento. Esta classe serve como um
 * DTO (Data Transfer Object) para encapsular uma descrição da estrutura,
 * a probabilidade dessa identificação e um caminho associado.
 * A classe é mapeada para um item XML através das anotações JAXB.
 */
@XmlRootElement(name = "item")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public class Structure {

    // A descrição textual do tipo de estrutura identificado.
    private String description;

    // A probabilidade de que a estrutura descrita corresponde ao documento analisado.
    private double probability;

    // O caminho associado à estrutura.
    private String path;

}
