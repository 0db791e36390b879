/*
 * Serializable holder pairing the user's settings with their resource list. Both fields start as
 * fresh empty instances, and the Lombok setters can replace either one.
 */
package com.torlavio.cerbers.resources;

import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.settings.user.UserSettings;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserResources implements Serializable {
    @Serial
    private static final long serialVersionUID = 3125600963267423976L;

    private UserSettings userSettings = new UserSettings();

    private List<Resource> resources = new ArrayList<>();
}
