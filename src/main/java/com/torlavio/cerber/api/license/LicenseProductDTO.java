/*
 * Serializable data holder carrying one product name, with Lombok generating getters, setters,
 * equals, hashCode and toString.
 */
package com.torlavio.cerber.api.license;

import java.io.Serializable;

import lombok.Data;

@Data
public class LicenseProductDTO implements Serializable {

    public static final long serialVersionUID = 6785600163219522474L;

    /**
     * Human-readable product name.
     */
    private String name;

}
