/*
 * Holds the license terms used for crawling as one serializable value: region, GUI language and
 * dictionary lists, a start and expiry date, a license type and a list of domain entries.
 */
package com.torlavio.cerber.api.license;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * Lombok adds accessors, equals, hashCode, toString and a builder, which is how instances are
 * made.
 */
@Data
@Builder
public class CrawlerLicenseFileDTO implements Serializable {


    public static final long serialVersionUID = 6785600163219522472L;

    /**
     * regions
     */
    private List<String> regions;

    /**
     * gui languages
     */
    private List<String>  guiLanguages;

    /**
     * dictionaries
     */
    private List<String>  dictionaries;

    /**
     * expiryDate
     */
    private LocalDateTime expDate;

    /**
     * Start date
     */
    private LocalDateTime startDate;

    /**
     * domains
     */
    private List<DomainDTO> domains;

    private String licenseType;


}
