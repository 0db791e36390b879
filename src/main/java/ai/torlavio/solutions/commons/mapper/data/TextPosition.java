package ai.torlavio.solutions.commons.mapper.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Armazena informações sobre a localização de um segmento de texto
 * dentro de um documento estruturado. Esta classe atua como um descritor de posição,
 * conectando um trecho de texto a um local no layout do documento,
 * como um parágrafo, uma célula de uma tabela ou uma nota de rodapé.
 * Ela foi desenhada para ser serializada em XML, utilizando as anotações do JAXB (Java Architecture for XML Binding).
 */
@XmlRootElement(name = "TextPosition")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
@AllArgsConstructor
public class TextPosition {

    // Descreve a categoria do texto (ex: PARA, TABLE_CELL, HEADER).
    private TextType textType;

    // O índice do contêiner. Por exemplo, qual parágrafo, tabela ou nota de rodapé contém o texto.
    private int containerIdx;

    // A linha onde o texto se encontra.
    private int rowIdx;

    // A coluna onde o texto se encontra.
    private int columnIdx;

    // A posição do caractere inicial do texto.
    private int startOffset;

    // A posição do caractere final do texto.
    private int endOffset;

    // O conteúdo textual encontrado na localização especificada.
    private String text;

    /**
     * Construtor protegido.
     * Inicializa todos os campos com valores padrão que indicam "não definido".
     */
    protected TextPosition() {
        // inicializar campos com valores que indicam que não estão configurados
        this.textType = null;
        // -1 marks "not set" because 0 is a valid index or offset; code reading these fields must
        // test for -1 before using them as positions.
        this.containerIdx = -1;
        this.rowIdx = -1;
        this.columnIdx = -1;
        this.startOffset = -1;
        // With both offsets unset, start and end are -1, so end minus start gives 0, not a length.
        this.endOffset = -1;
        this.text = null;
    }
    /**
     * Cria e retorna uma representação textual formatada de todos os dados da posição.
     * @return Uma String legível com todos os atributos do objeto.
     */
    @Override
    public String toString() {
        // Null text prints as the word null inside quotes, so a null text and the literal string
        // "null" look the same in this output. A null textType prints as null without quotes.
        return String.format("%s,c=%d,row=%d,col=%d,start=%d,end=%d,text=\"%s\"",
                this.textType, this.containerIdx, this.rowIdx,
                this.columnIdx, this.startOffset, this.endOffset,
                (this.text == null ? "null" : this.text));
    }
}
