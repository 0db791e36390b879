/*
 * One matched person: up to two surname tokens plus given-name tokens, built through Lombok's
 * builder.
 */
package com.torlavio.cerbers.scanner.dto;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class PersonDto {

	private WordToken lastName;
	private WordToken lastName2;
	private List<WordToken> firstNames;
}
