/*
 * Pairs one main domain name with a list of related domain names, as a serializable, builder-made
 * value nested in the crawler license's domain list.
 */
package com.torlavio.cerber.api.license;

import java.io.Serializable;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DomainDTO implements Serializable {


    public static final long serialVersionUID = 6785600163219522473L;

    /**
     * main domain name
     */
    private String mainDomain;


    /**
     * related domains
     */
    private List<String> listOfRelatedDomains;

}
