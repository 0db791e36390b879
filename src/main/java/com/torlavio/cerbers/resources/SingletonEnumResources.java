/*
 * Keeps the current user's resources, meaning file-system drives and their scan profiles, in one
 * enum singleton. They are stored encrypted on disk and matched against a web application.
 * initialize makes sure a key file exists. Without an access token it starts with empty resources;
 * otherwise it loads the user's encrypted file and registers each resource remotely. Loading
 * adopts the first ".aes" file whose login and realm match, or creates a new file, then adds a
 * resource and app-made profiles for each root drive and prunes app-made profiles whose folders
 * are gone. The methods share mutable state in userResources and resourcePath, and
 * saveUserResources writes userResources to resourcePath.
 */
package com.torlavio.cerbers.resources;

import ai.torlavio.solutions.commons.scanner.ScannerPaths;
import ai.torlavio.solutions.commons.scanner.encryption.CipherFactory;
import ai.torlavio.solutions.commons.scanner.profiles.Profile;
import ai.torlavio.solutions.commons.scanner.profiles.type.file.FileProfile;
import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.converter.ResourceConverter;
import ai.torlavio.solutions.commons.scanner.resource.dto.ResourceCreateForm;
import ai.torlavio.solutions.commons.scanner.resource.collector.SystemInfoCollector;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.MachineInformation;
import ai.torlavio.solutions.commons.scanner.resource.details.OsInformation;
import ai.torlavio.solutions.commons.scanner.resource.dto2.ResourceContentDTO;
import ai.torlavio.solutions.commons.scanner.resource.dto2.ResourceDTO;
import ai.torlavio.solutions.commons.scanner.resource.dto2.ResourceDTOList;
import ai.torlavio.solutions.commons.scanner.resource.type.file.FileResource;
import ai.torlavio.solutions.commons.scanner.settings.user.PrivilegesEnum;
import ai.torlavio.solutions.commons.scanner.settings.user.UserSettings;
import ai.torlavio.solutions.file.scanner.storage.ComputerStorage;
import ai.torlavio.solutions.scanner.report.service.controller.resource.ResourceService;

import com.torlavio.cerbers.scanner.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SealedObject;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;

@Slf4j
@Getter
public enum SingletonEnumResources {

    /**
     * The single instance that every caller shares.
     */
    INSTANCE;
    // Algorithm
    private static final String KEY = "key";
    private static final String ALGORITHM = "algorithm";
    private static final String IV = "iv";
    private static final String CBC_PKCS_5_PADDING = "/CBC/PKCS5Padding";

    //Cipher
    private static final CipherFactory hashService = new CipherFactory();

    /**
     * Null until initialize runs; it is later replaced by loading, by creating a new file, or by
     * removeResource.
     */
    private UserResources userResources;

    /**
     * Path of the encrypted file for the current user. Null means no file has been chosen yet,
     * which ifResourceFileNotExistCreateNew checks before creating one.
     */
    private String resourcePath;
    /**
     * Set only by initialize and read when decrypting. saveUserResources reads the key path
     * constant directly instead.
     */
    private String keyPath;

    /**
     * Order matters here: the key file must exist before anything is loaded or saved, and
     * ComputerStorage is initialized at the end of both branches.
     */
    public void initialize() {

        keyPath = ScannerPaths.USER_RESOURCES_KEY_FILE;
        // Create Key File if not exist

        if (!Files.exists(Paths.get(ScannerPaths.USER_RESOURCES_KEY_FILE))) {
            // The key is created only when the file is missing, so an existing key keeps earlier
            // encrypted files readable.
            hashService.createEncryptCipher(keyPath);
        }
        // A missing or blank access token leaves an empty UserResources with no settings, and
        // skips disk loading and the remote calls.
        if (Settings.INSTANCE.getUserSettings().getTokenStorage() == null || Settings.INSTANCE.getUserSettings().getTokenStorage().getAccessToken() == null || Settings.INSTANCE.getUserSettings().getTokenStorage().getAccessToken().isBlank()) {
            userResources = new UserResources();
        } else {
            userResources = new UserResources();
            userResources.setUserSettings(Settings.INSTANCE.getUserSettings());
            // This call may replace userResources with the decrypted file's contents, so the loop
            // below runs over whatever it loaded.
            loadUserResources(Settings.INSTANCE.getUserSettings());
            for (Resource resource : userResources.getResources()) {
                sendResourceToWebAppIfIsNotConnected(resource);
            }
        }

        ComputerStorage.INSTANCE.initialize();

    }


    /**
     * Goes through each root from File.listRoots, ensures a resource and profiles exist for it,
     * and then prunes stale profiles. Any exception stops the remaining drives and skips the
     * pruning; it is only logged.
     */
    private void createAndUpdateDiscInResources() {
        try {
            ResourceFinder resourcesService = new ResourceFinder();

            File[] roots = File.listRoots();
            for (File root : roots) {
                String drivePath = root.getAbsolutePath();
                SystemInfoCollector systemInfoCollector = new SystemInfoCollector();
                MachineInformation machineInformation = systemInfoCollector.collectMachineInformationForDrive(drivePath);
                OsInformation osInformation = systemInfoCollector.collectOsInformationForDrive(drivePath);
                HostInformation hostInformation = systemInfoCollector.collectHostInformation();

                createResourceAndProfileIfNotExist(resourcesService, drivePath, machineInformation, osInformation, hostInformation);

                //Check provided path to profile, if is correct
            }
            // Pruning runs after all drives are processed, so it also covers profiles created in
            // this pass.
            checkCreatedResourcesByApp();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Looks up resources by the drive's hard drive serial number. For a known drive it adds
     * whichever of its two profiles is missing. For an unknown drive it creates and saves the
     * resource, then adds both profiles. Both cases end with the remote sync.
     */
    private void createResourceAndProfileIfNotExist(ResourceFinder resourcesService, String drivePath, MachineInformation machineInformation, OsInformation osInformation, HostInformation hostInformation) {
        if (resourcesService.containsResource(machineInformation.getHardDriveSerialNumber(), ResourceType.FILE_SYSTEM)) {
            Optional<Resource> opResource = resourcesService.findResource(machineInformation.getHardDriveSerialNumber(), ResourceType.FILE_SYSTEM);
            // If containsResource is true but findResource comes back empty, nothing is created or
            // sent.
            if (opResource.isPresent()) {
                FileResource fileResource = (FileResource) opResource.get();
                if (resourcesService.findProfile(osInformation.getFileStore(), ResourceType.FILE_SYSTEM).isEmpty()) {
                    crateDiscProfile(drivePath, osInformation, fileResource);
                }
                // The second profile's name is derived from the file store; for example, a file
                // store "Data" gives "Data documents, downloads".
                String dDName = osInformation.getFileStore() + " documents, downloads";
                if (resourcesService.findProfile(dDName, ResourceType.FILE_SYSTEM).isEmpty()) {
                    createDocumentDownloadProfile(dDName, drivePath, fileResource);
                }
                sendResourceToWebAppIfIsNotConnected(fileResource);
            }
        } else {

            //Create resources and profile
            FileResource resource = new FileResource(drivePath, machineInformation, osInformation, hostInformation);
            log.info("Created resource: " + resource.getUniqueName());
            // The new resource is added and saved before its profiles, because the profile helpers
            // look it up in this list.
            INSTANCE.getUserResources().getResources().add(resource);
            INSTANCE.saveUserResources();
            crateDiscProfile(drivePath, osInformation, resource);
            createDocumentDownloadProfile(osInformation.getFileStore() + " documents, downloads", drivePath, resource);
            sendResourceToWebAppIfIsNotConnected(resource);
        }

    }

    /**
     * Creates an app-made profile at the drive root, named after the file store, and puts it first
     * in the resource's list. indexOf uses equals to find the stored entry; if the resource is
     * absent, it returns -1 and get throws IndexOutOfBoundsException.
     */
    private void crateDiscProfile(String drivePath, OsInformation osInformation, FileResource resource) {
        FileProfile fileProfile = FileProfile.builder().profileName(osInformation.getFileStore()).isCreatedByApp(true).path(drivePath).parent(resource).build();
        int index = INSTANCE.getUserResources().getResources().indexOf(resource);
        Resource resourceFinal = INSTANCE.getUserResources().getResources().get(index);
        resourceFinal.addProfileFirst(fileProfile);
        INSTANCE.saveUserResources();
        log.info("Created profile: " + fileProfile.getProfileName());
    }

    /**
     * Only applies to the drive that holds the user's home directory. For example, home
     * "C:\Users\a" starts with drive "C:\" and qualifies, while drive "D:\" does not.
     */
    private void createDocumentDownloadProfile(String profileName, String drivePath, FileResource resource) {
        if (System.getProperty("user.home").startsWith(drivePath)) {
            String documentsPathStr = System.getProperty("user.home") + "\\Documents";
            File documentsPath = new File(documentsPathStr);
            String downloadsPathStr = System.getProperty("user.home") + "\\Downloads";
            File downloadsPath = new File(downloadsPathStr);
            // Both the Documents and Downloads folders must exist as directories; otherwise no
            // profile is created.
            if (documentsPath.exists() && documentsPath.isDirectory() && downloadsPath.exists() && downloadsPath.isDirectory()) {

                // Uses multiplePaths instead of path, which is how checkCreatedResourcesByApp
                // tells the two kinds of app-made profile apart.
                FileProfile fileProfile = FileProfile.builder().profileName(profileName).isCreatedByApp(true).multiplePaths(List.of(documentsPathStr, downloadsPathStr)).parent(resource).build();
                int index = INSTANCE.getUserResources().getResources().indexOf(resource);
                Resource resourceFinal = INSTANCE.getUserResources().getResources().get(index);
                resourceFinal.addProfileFirst(fileProfile);
                INSTANCE.saveUserResources();
                log.info("Created profile: " + fileProfile.getProfileName());
            }
        }
    }

    /**
     * Removes app-made FileProfiles whose folders no longer exist, and drops a FileResource once
     * its last profile is gone. Both loops iterate over copies, so removing from the real lists
     * does not break iteration. Nothing is saved here.
     */
    private void checkCreatedResourcesByApp() {
        for (Resource resource : new ArrayList<>(userResources.getResources())) {
            if (resource instanceof FileResource) {
                for (Profile profile : new ArrayList<>(((FileResource) resource).getProfileList())) {
                    if (profile.isCreatedByApp() && profile instanceof FileProfile) {

                        // A single-path profile is removed when its path is missing or is not a
                        // directory.
                        if (((FileProfile) profile).getPath() != null) {
                            File driveFile = new File(((FileProfile) profile).getPath());
                            if (!driveFile.exists() || !driveFile.isDirectory()) {
                                ((FileResource) resource).getProfileList().remove(profile);
                                if (((FileResource) resource).getProfileList().isEmpty()) {
                                    userResources.getResources().remove(resource);
                                }
                            }
                        } else if (((FileProfile) profile).getMultiplePaths() != null) {
                            // One missing folder among several paths is enough to remove the
                            // profile.
                            for (String elementPath : ((FileProfile) profile).getMultiplePaths()) {
                                File documentsFile = new File(elementPath);
                                if (!documentsFile.exists() || !documentsFile.isDirectory()) {
                                    ((FileResource) resource).getProfileList().remove(profile);
                                    if (((FileResource) resource).getProfileList().isEmpty()) {
                                        userResources.getResources().remove(resource);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the same INSTANCE no matter which constant it is called on.
     */
    public SingletonEnumResources getInstance() {
        return INSTANCE;
    }

    /**
     * Walks the resources directory recursively, including subdirectories, and tries to decrypt
     * each file whose path ends in "aes". The first file whose login and realm match the given
     * settings is adopted, and the rest are not checked. Any exception is logged and leaves the
     * current state unchanged.
     */
    public void loadUserResources(UserSettings userSettings) {

        try {
            List<Path> resourceFiles = Files.walk(Path.of(ScannerPaths.RESOURCES_DIR)).toList();

            for (Path resourcePath : resourceFiles) {
                if (resourcePath.toAbsolutePath().toString().endsWith("aes")) {
                    // Files that fail to decrypt or read come back empty and are skipped.
                    Optional<UserResources> userOptionalResources = getUserResources(resourcePath.toAbsolutePath().toString());
                    if (userOptionalResources.isPresent()) {
                        UserResources enc = userOptionalResources.get();
                        if (enc.getUserSettings().getLogin().equals(userSettings.getLogin()) && enc.getUserSettings().getRealm().equals(userSettings.getRealm())) {
                            this.userResources = enc;
                            this.resourcePath = String.valueOf(resourcePath);
                            // After adopting the file, it syncs the drives and initializes
                            // storage, then returns.
                            createAndUpdateDiscInResources();
                            ComputerStorage.INSTANCE.initialize();
                            log.info("Successfully load serialized user resource");
                            return;
                        }
                    }
                }
            }

            // Runs only when no file matched. If resourcePath still holds an earlier value, no new
            // file is created.
            ifResourceFileNotExistCreateNew();
            ComputerStorage.INSTANCE.initialize();

        } catch (Exception e) {
            log.error("Couldn't load serialized user resource ", e);
        }
    }

    /**
     * Creates a file only when resourcePath is null, naming it with a random UUID and ".aes" so
     * that the suffix check in loadUserResources matches it. The disk resources are updated either
     * way.
     */
    private void ifResourceFileNotExistCreateNew() {
        //If not exist resource file create new one
        if (resourcePath == null) {
            resourcePath = ScannerPaths.USER_RESOURCES_FILE + UUID.randomUUID() + ".aes";
            userResources = new UserResources();
            userResources.setResources(new ArrayList<>());
            userResources.setUserSettings(Settings.INSTANCE.getUserSettings());
            // Saves right away, so the new empty file exists before any drives are added.
            saveUserResources();
        }
        createAndUpdateDiscInResources();
    }


    /**
     * Clearing resourcePath makes the next ifResourceFileNotExistCreateNew choose a new file. The
     * new UserResources has no resources or settings set here.
     */
    public void removeResource() {
        resourcePath = null;
        userResources = new UserResources();
    }

    /**
     * Seals the whole UserResources with a cipher built from the key file and writes it to
     * resourcePath. Failures are only logged, so callers cannot tell whether the save worked.
     */
    public void saveUserResources() {
        try {
            Cipher cipher = hashService.createCipherFromFile(Cipher.ENCRYPT_MODE, ScannerPaths.USER_RESOURCES_KEY_FILE);
            SealedObject encObj = new SealedObject(userResources, cipher);
            hashService.writeEncryptedObject(encObj, cipher, resourcePath);
            log.info("Successfully save serialized resource");
        } catch (Exception e) {
            log.error("Couldn't save serialized resource ", e);
        }
    }

    /**
     * Builds a decrypting cipher from keyPath, reads one object through a CipherInputStream, and
     * unseals it with the same cipher. Any exception, such as a wrong key, corrupt data or a class
     * mismatch, yields an empty Optional.
     */
    private Optional<UserResources> getUserResources(String path) {
        try {
            Cipher cipher = hashService.createCipherFromFile(Cipher.DECRYPT_MODE, keyPath);
            try (CipherInputStream cipherIs = new CipherInputStream(new BufferedInputStream(new FileInputStream(path)), cipher);
                 ObjectInputStream inputStream = new ObjectInputStream(cipherIs)) {
                SealedObject sealedObject = (SealedObject) inputStream.readObject();
                UserResources encUser = (UserResources) sealedObject.getObject(cipher);
                return Optional.ofNullable(encUser);
            }
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Runs only when the user holds CREATE_RESOURCE. It fetches the user's server resources and
     * matches this one by unique name and type. On a match it copies the server id and marks the
     * resource connected. A non-2xx reply, a null body or a null list ends the method silently.
     */
    public void sendResourceToWebAppIfIsNotConnected(Resource resource) {
        if (Settings.INSTANCE.getUserSettings().getUserPrivileges().hasPrivilege(PrivilegesEnum.CREATE_RESOURCE)) {
            ResourceService resourceService = new ResourceService();
            ResponseEntity<ResourceDTOList> findResourceResponse = resourceService.getRequestedActions(Settings.INSTANCE.getConnectionProperties(), Settings.INSTANCE.getUserSettings().getUser().getId(), Settings.INSTANCE.getUserSettings().getTokenStorage().getAccessToken());
            if (findResourceResponse.getStatusCode().is2xxSuccessful()) {
                if (findResourceResponse.getBody() != null) {
                    if (findResourceResponse.getBody().getResources() != null) {
                        List<ResourceDTO> resourceDTOList = findResourceResponse.getBody().getResources();
                        boolean isConnectedToWebApp = false;
                        for (ResourceDTO resourceDto : resourceDTOList) {
                            // Every match sets the id, so if several match, the last one's id
                            // remains.
                            if (resource.getUniqueName().equals(resourceDto.getName()) && resource.getResourceType().equals(resourceDto.getType())) {
                                resource.setId(resourceDto.getId());
                                resource.setConnection(true);
                                isConnectedToWebApp = true;
                            }
                        }
                        // With no match, the resource is converted to a create form and posted.
                        if (!isConnectedToWebApp) {
                            ResourceConverter resourceConverter = new ResourceConverter();
                            ResourceCreateForm resourceCreateForm = resourceConverter.toCreateForm(resource);
                            log.info("Prepared resource to send: " + resource.getId() + " " + resource.getUniqueName());
                            ResponseEntity<ResourceContentDTO> createResourceResponse = resourceService.createResource(Settings.INSTANCE.getConnectionProperties(), resourceCreateForm, Settings.INSTANCE.getUserSettings().getTokenStorage().getAccessToken());
                            // Only a 2xx reply with non-null content stores the new server id and
                            // saves; each other outcome just logs a failure.
                            if (createResourceResponse.getStatusCode().is2xxSuccessful()) {
                                if (createResourceResponse.getBody() != null) {
                                    if (createResourceResponse.getBody().getContent() != null) {
                                        log.info("Sent resource: " + resource.getId() + " " + resource.getUniqueName() + " " + createResourceResponse.getStatusCode().value());
                                        resource.setConnection(true);
                                        resource.setId(createResourceResponse.getBody().getContent().getId());
                                        INSTANCE.saveUserResources();
                                    } else {
                                        log.error("Sent resource: " + resource.getId() + " " + resource.getUniqueName() + " failed");
                                    }
                                } else {
                                    log.error("Sent resource: " + resource.getId() + " " + resource.getUniqueName() + " failed");
                                }
                            } else {
                                log.error("Sent resource: " + resource.getId() + " " + resource.getUniqueName() + " failed");
                            }
                        }
                    }
                }
            }
        }
    }
}
