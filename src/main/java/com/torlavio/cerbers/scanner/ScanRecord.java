/*
 * Abstract base for one scanned item, holding its position, status, scan time and profile, with
 * Lombok accessors. toString shows the profile name, or an empty string when the profile or its
 * name is null.
 */
package com.torlavio.cerbers.scanner;

import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.profiles.Profile;

import java.time.ZonedDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class ScanRecord {
    protected long position;
    protected Status status;
    protected ZonedDateTime scannedAt;
    protected Profile profile;

    @Override
    public String toString() {
        return (profile != null && profile.getProfileName() != null) ?
                profile.getProfileName() :
                "";
    }
}
