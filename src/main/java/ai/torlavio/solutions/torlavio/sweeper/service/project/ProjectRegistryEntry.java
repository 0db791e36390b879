package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** One entry of the projects index, as the registry writes it. */
@Persisted
@JsonIgnoreProperties(ignoreUnknown = true)
record ProjectRegistryEntry(
        String id,
        String name,
        String documentsPath,
        String appDataPath,
        String createdAt
) {}
