package ai.torlavio.solutions.commons.mapper.data;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Representa um par simples de índice e texto, utilizado no mapeamento de dados de
 * Reconhecimento Óptico de Caracteres (OCR). Associa um identificador numérico
 * a um conteúdo textual específico.
 */
@Getter // Lombok: Gera automaticamente os métodos getIndex() e getText().
@Setter // Lombok: Gera automaticamente os métodos setIndex() e setText().
@AllArgsConstructor // Lombok: Gera um construtor que aceita todos os campos como argumentos.
public class OcrTextEntry {

    // O número/índice associado ao texto.
    private Integer index;


    // O conteúdo textual propriamente dito.
    private String text;

}
