package com.torlavio.cerber.api.license;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * this class represents data gathered from license file.
 */
@Data
@Builder
public class LicenseFileDTO implements Serializable {


    /**
     * Keep this value fixed; changing it makes stored files fail to deserialize. Writing succeeds
     * only if LicensePrivilegesDTO and LicenseProductDTO elements are Serializable too.
     */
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
     * License privileges.
     */
    private List<LicensePrivilegesDTO> licensePrivilegesList;

    /**
     * Number of users.
     */
    private Integer userNumbers;

    /**
     * List of products.
     */
    private List<LicenseProductDTO> products;

    private List<String> systems;

    private String licenseType;


}
