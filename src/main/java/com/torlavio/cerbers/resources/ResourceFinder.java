/*
 * Answers lookup queries against the resource list returned by
 * SingletonEnumResources.INSTANCE.getUserResources(), rereading that list on every call. Each
 * method walks the list until it finds a match, so the cost grows with the number of resources and
 * their profiles. The match keys differ between methods: findByName uses the resource id, while
 * containsResource and findResource use the unique name together with the resource type.
 */
package com.torlavio.cerbers.resources;

import ai.torlavio.solutions.commons.scanner.profiles.Profile;
import ai.torlavio.solutions.commons.scanner.profiles.type.file.FileProfile;
import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.type.cloud.onedrive.OneDriveResource;
import ai.torlavio.solutions.commons.scanner.resource.type.email.EmailResource;
import ai.torlavio.solutions.commons.scanner.resource.type.file.FileResource;

import com.drew.lang.annotations.NotNull;

import java.util.List;
import java.util.Optional;

public class ResourceFinder {

    /**
     * Matches on getId(), not on the unique name. An empty Optional means no resource has that id;
     * if several do, findAny does not promise which one comes back.
     */
    @NotNull
    public Optional<Resource> findByName(String name) {
        return SingletonEnumResources.INSTANCE.getUserResources()
                .getResources()
                .stream()
                .filter(resource -> resource.getId().equals(name))
                .findAny();
    }

    /**
     * Returns every resource of the given type in list order. Stream.toList gives an unmodifiable
     * list, which is empty when nothing matches.
     */
    @NotNull
    public List<Resource> findByType(ResourceType type) {
        return SingletonEnumResources.INSTANCE.getUserResources()
                .getResources()
                .stream()
                .filter(resource -> resource.getResourceType().equals(type))
                .toList();
    }

    /**
     * True only when one resource has both this unique name and this type; a resource that matches
     * just one of the two does not count.
     */
    public boolean containsResource(String name, ResourceType type) {
        return SingletonEnumResources.INSTANCE.getUserResources()
                .getResources()
                .stream()
                .anyMatch(resource -> resource.getUniqueName().equals(name) && type.equals(resource.getResourceType()));
    }

    /**
     * Compares profiles, not the resources that own them, and returns true at the first profile
     * whose name and resource type both match.
     */
    public boolean hasProfile(String name, ResourceType type) {
        for(Resource resource :SingletonEnumResources.INSTANCE.getUserResources().getResources()){
            if(
                    resource
                    .getProfileList()
                    .stream()
                    .anyMatch(profile ->
                            profile.getProfileName().equals(name)
                            && profile.getResourceType().equals(type))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only FileProfile entries inside FileResource entries, by exact string equality of
     * the path. A path that differs only in case does not match.
     */
    public boolean hasFileProfile(String name) {

        for(Resource resource :SingletonEnumResources.INSTANCE.getUserResources().getResources()){
            if(resource instanceof FileResource fileResource
                    && fileResource
                    .getProfileList()
                    .stream()
                    .anyMatch(profile ->
                            profile instanceof FileProfile fileProfile
                            && name.equals(fileProfile.getPath()))) {
                return true;
            }

        }
              return false;
    }

    /**
     * Needs both a matching username and a non-empty profile list, so an email resource with that
     * username but no profiles gives false.
     */
    public boolean hasEmailResource(String name) {
        for(Resource resource :SingletonEnumResources.INSTANCE.getUserResources().getResources()){
            if(resource instanceof EmailResource emailResource
                    && emailResource.getUsername().equals(name)
                    && !emailResource.getProfileList().isEmpty()
            ) {
                return true;
            }

        }
        return false;
    }

    /**
     * Same rule as hasEmailResource, applied to OneDrive resources.
     */
    public boolean hasOneDriveResource(String name) {
        for(Resource resource :SingletonEnumResources.INSTANCE.getUserResources().getResources()){
            if(resource instanceof OneDriveResource oneDriveResource
                    && oneDriveResource.getUsername().equals(name)
                    && !oneDriveResource.getProfileList().isEmpty()
            ) {
                return true;
            }

        }
        return false;
    }

    /**
     * Visits resources in list order, and the first one that holds a matching profile wins; within
     * that resource, findAny picks among the matches.
     */
    @NotNull
    public Optional<Profile> findProfile(String name, ResourceType type) {
        for(Resource resource : SingletonEnumResources.INSTANCE.getUserResources().getResources()){
            Optional<Profile> profile = resource
                    .getProfileList()
                    .stream()
                    .filter(prf -> prf.getProfileName().equals(name) && prf.getResourceType().equals(type))
                    .findAny();
            if(profile.isPresent()) {
                return profile;
            }

        }
        return Optional.empty();
    }

    /**
     * Uses the same name-and-type rule as containsResource but returns the resource itself.
     */
    @NotNull
    public Optional<Resource> findResource(String name, ResourceType type) {
        return SingletonEnumResources.INSTANCE.getUserResources().getResources().stream().filter(r -> r.getUniqueName().equals(name) &&r.getResourceType().equals(type))
                .findAny();
    }
}
