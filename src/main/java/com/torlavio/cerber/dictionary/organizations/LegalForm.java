/*
 * OrgRecord packs these into a byte mask by ordinal, so order matters.
 */
package com.torlavio.cerber.dictionary.organizations;

public enum LegalForm {
    LIMITED_LIABILITY,
    JOINT_STOCK,
    CIVIL_PARTNERSHIP,
    GENERAL_PARTNERSHIP,
    LIMITED_PARTNERSHIP,
    LIMITED_JOINT_STOCK,
    PROFESSIONAL_PARTNERSHIP
}
