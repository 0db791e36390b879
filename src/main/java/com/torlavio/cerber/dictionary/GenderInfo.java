/*
 * Serializable pair of doubles, one for first names and one for last names, with generated
 * accessors.
 */
package com.torlavio.cerber.dictionary;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class GenderInfo implements Serializable {
    private double firstNameMuscularity;
    private double lastNameMuscularity;

}
