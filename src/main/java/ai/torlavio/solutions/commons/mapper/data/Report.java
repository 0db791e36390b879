package ai.torlavio.solutions.commons.mapper.data;

import ai.torlavio.solutions.commons.report.RiskLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Representa a estrutura principal de um relatório de análise de documentos.
 * Esta classe serve como um DTO (Data Transfer Object) e é a raiz (root) da árvore de objetos
 * que será serializada para um documento XML.
 * Ela contém o resumo geral dos resultados da verificação, como o nível de risco,
 * score, datas, status, e as listas detalhadas de contadores (`counters`), ocorrências
 * (`hits`) e textos.
 * A estrutura e formatação do XML gerado são controladas pelas anotações JAXB.
 */
@XmlRootElement(name = "report")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public class Report {

    // O nível de risco geral avaliado para o documento.
    private RiskLevel risk;

    // A pontuação geral do documento.
    private double score;

    // A data (como String) em que a verificação do documento foi realizada.
    @XmlElement(name = "scanned-at")
    private String scanDate;

    // A data de criação do arquivo original.
    @XmlElement(name = "created-at")
    private String creationDate;

    // A data da última modificação do arquivo original.
    @XmlElement(name = "modified-at")
    private String modificationDate;

    // Uma descrição da estrutura do documento.
    private String structure;

    // O status da verificação.
    private String status;

    // Uma lista de objetos `Counters`, onde cada um contabiliza a frequência de um `PiType` no documento.
    // Gera tags XML como <counters> e <counter>.
    @XmlElementWrapper(name = "counters")
    @XmlElement(name = "counter")
    private List<Counters> counters;

    // A lista dos objetos `Hit` detalhados, contendo cada ocorrência encontrada.
    // Gera tags XML como <results> e <hit>.
    @XmlElementWrapper(name = "results")
    @XmlElement(name = "hit")
    private List<Hit> hitList = new ArrayList<>();

    // Uma lista de objetos `Text` do resumo.
    // Gera tags XML como <summary> e <text>.
    @XmlElementWrapper(name = "summary")
    @XmlElement(name = "text")
    private List<Text> textList = new ArrayList<>();

    // Um conjunto de objetos `Structure` que descrevem a estrutura do documento.
    // Gera tags XML como <structures> e <item>.
    @XmlElementWrapper(name = "structures")
    @XmlElement(name = "item")
    private Set<Structure> structureList;
}
