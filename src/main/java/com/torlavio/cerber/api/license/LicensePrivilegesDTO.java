/*
 * Serializable name-and-type pair for one license privilege, with Lombok accessors, equals,
 * hashCode, toString and Java's default no-argument constructor.
 */
package com.torlavio.cerber.api.license;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class LicensePrivilegesDTO implements Serializable {


    public static final long serialVersionUID = 6785600163219522473L;

    private String name;

    private String type;

}
