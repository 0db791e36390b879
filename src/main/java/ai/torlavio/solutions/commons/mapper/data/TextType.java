package ai.torlavio.solutions.commons.mapper.data;

/**
 * Define os diferentes tipos ou localizações onde um trecho de texto pode ser encontrado
 * dentro da estrutura de um documento.
 * Esta enumeração categoriza o contexto de um pedaço de texto, como se ele pertence
 * a um parágrafo, uma tabela, um rodapé, etc.
 */
public enum TextType {
    PARA, // Indica que o texto pertence a um parágrafo.
    PAGE, // Indica que o texto pertence a uma página.
    LINE, // Indica que o texto corresponde a uma linha.
    FOOTER, // Indica que o texto está localizado no rodapé do documento.
    HEADER, // Indica que o texto está localizado no cabeçalho do documento.
    ENDNOTE, // Indica que o texto é parte de uma nota de fim.
    FOOTNOTE, // Indica que o texto é parte de uma nota de rodapé.
    COMMENT, // Indica que o texto é parte de um comentário no documento.
    IMAGE, // Indica que o texto está associado a uma imagem.
    TABLE, // Indica que o texto faz parte de uma tabela.
    /**
     * UNDEFINED is a real constant, distinct from a null textType, which is what the protected
     * TextPosition constructor sets.
     */
    UNDEFINED, // Representa um tipo de texto desconhecido ou não categorizado.
    /**
     * New constants should go last: anything that stores or compares ordinals would shift if an
     * entry were inserted before TABLE_CELL.
     */
    TABLE_CELL // Indica que o texto está especificamente dentro de uma célula de uma tabela.
}
