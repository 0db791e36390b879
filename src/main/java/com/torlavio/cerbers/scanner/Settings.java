/*
 * Holds the scanner's process-wide state in a single enum constant: user settings, email scan
 * settings, scanner app settings, the word dictionary, the document classifier, and the GUI
 * language and report-connection properties. Each initialize variant builds or loads user settings
 * in its own way: from the secure store, fixed for tests, fixed for pendrive scans, or from
 * caller-supplied properties for the web crawler. Each then sets scannerSettings before calling
 * loadDictionary or readDictionary, because the dictionary file name comes from them.
 * initializePlMarkers adds Polish marker words to whatever dictionary is loaded, so it must run
 * after the dictionary is set.
 */
package com.torlavio.cerbers.scanner;

import ai.torlavio.solutions.commons.account.User;
import ai.torlavio.solutions.commons.organization.OrganizationData;
import ai.torlavio.solutions.commons.scanner.encryption.SecureSettingsStore;
import ai.torlavio.solutions.commons.scanner.settings.app.AppSettings;
import ai.torlavio.solutions.commons.scanner.settings.app.EmailScanSettings;
import ai.torlavio.solutions.commons.scanner.settings.app.GuiLanguage;
import ai.torlavio.solutions.commons.scanner.settings.app.defaults.DefaultAppSettingsFactory;
import ai.torlavio.solutions.commons.scanner.settings.app.defaults.DefaultEmailScanSettingsFactory;
import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryPrivileges;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.commons.scanner.settings.license.License;
import ai.torlavio.solutions.commons.scanner.settings.token.TokenStorage;
import ai.torlavio.solutions.commons.scanner.settings.user.PrivilegesEnum;
import ai.torlavio.solutions.commons.scanner.settings.user.UserPrivileges;
import ai.torlavio.solutions.commons.scanner.settings.user.UserSettings;
import ai.torlavio.solutions.scanner.report.service.token.TokenService;

import com.torlavio.cerber.classifier.BnDocumentClassifier;
import com.torlavio.cerber.classifier.DocumentClassifierPersistence;
import com.torlavio.cerber.dictionary.DictionaryPersistence;
import com.torlavio.cerber.dictionary.DictionaryStats;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.sun.management.ThreadMXBean;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.keycloak.admin.client.token.TokenManager;

/**
 * Settings - singleton with application settings.
 */
@Slf4j
@Getter
public enum Settings {

    /**
     * The only constant, so the enum gives one instance per class loader. The class-level Lombok
     * getter exposes every field, and all non-final fields stay null until one of the initialize
     * methods assigns them.
     */
    INSTANCE;



    /**
     * Replaced by every initialize variant and by removeUserSettings. setDictionaryVersion and
     * setGuiLanguageVersion read its language fields and may write defaults back, so it must be
     * non-null before they run.
     */
    private UserSettings userSettings;
    /**
     * Set by initialize, initializeTest and initializeGBTest only; initializeForPendrive and
     * initializeWebCrawler leave it as it was.
     */
    private EmailScanSettings emailScanSettings;
    /**
     * Source of the dictionary file name used by loadDictionary and initializeForPendrive, so it
     * is assigned before any dictionary load in every variant.
     */
    private AppSettings scannerSettings;
    /**
     * May be null if no initialize method has run yet; initializePlMarkers checks for that before
     * adding markers.
     */
    private WordDictionary wordDictionary;
    private Properties langProperties;
    /**
     * Assigned only in initialize; the test, pendrive and crawler variants never set it.
     */
    private Properties connectionProperties;
    private BnDocumentClassifier classifier;

    //application version
    @Getter
    private final String appVersion = "2.31.7";

    //classifier file name
    @Getter
    private final String classifierFileName = "config//classifier.bin";


    /**
     * Log prefixes shared by the memory reports in initialize, initializeTest, initializeGBTest
     * and initializeWebCrawler.
     */
    private static final String STRING_FREE_MEMORY = "Free memory: ";
    private static final String STRING_CONSUMED_MEMORY = "Consumed memory: ";

    /**
     * These four flags get Lombok setters plus the class-level getters; nothing in this class
     * reads them.
     */
    @Setter
    private boolean secondaryPass = false;
    @Setter
    private boolean cleaning = false;
    @Setter
    private boolean externalIds = false;
    @Setter
    private boolean externalData = false;

    /**
     * Starts empty and this class never adds entries, so any contents come from callers changing
     * the map returned by its getter.
     */
    private final Map<PiType, Double> scores = new EnumMap<>(PiType.class);

    /**
     * Init global settings during app start.
     */
    public void initialize() {
        // User settings come first because setDictionaryVersion reads their dictionary language to
        // choose scannerSettings, and loadDictionary needs scannerSettings.
        SecureSettingsStore secureStore = new SecureSettingsStore();
        // setDictionaryVersion dereferences this result straight away, so load must return a
        // UserSettings object for start-up to continue.
        userSettings = secureStore.load();

        setDictionaryVersion();

        emailScanSettings = new DefaultEmailScanSettingsFactory().fromFile("config/config_email.properties");

        // Free heap is sampled before and after loading the dictionary and classifier. The
        // difference is only approximate, because a garbage collection in between changes free
        // memory.
        long initMemory;
        long memoryFinal = Runtime.getRuntime().freeMemory();

        wordDictionary = loadDictionary();
        classifier = (BnDocumentClassifier) DocumentClassifierPersistence.load(classifierFileName);

        initMemory = Runtime.getRuntime().freeMemory();
        // Bytes are divided by 1024 in integer arithmetic and then by 1024.0, so 268435456 free
        // bytes logs 256.0.
        log.info(STRING_FREE_MEMORY + (Runtime.getRuntime().freeMemory() / 1024 / 1024.0));
        // Before minus after free memory: 500 MB free before and 380 MB after logs 120.0 as
        // consumed.
        log.info(STRING_CONSUMED_MEMORY + (memoryFinal - initMemory) / 1024 / 1024.0);

        // Must run after the store load, because the GUI language is read from the loaded user
        // settings.
        langProperties = setGuiLanguageVersion();
        // On a missing or unreadable resource this gets an empty Properties object, not an
        // exception.
        connectionProperties = loadProperties("config/config_report_service.properties");

        //obtains tokens from keycloak and stores them in user settings
        if (INSTANCE.getUserSettings().getOrganization() != null
                && INSTANCE.getUserSettings().getOrganization().getId() != null
                && INSTANCE.getUserSettings().getLogin() != null
                && INSTANCE.getUserSettings().getPassword() != null
                && INSTANCE.getUserSettings().getRealm() != null) {
            // Reached only when the organisation, its id, login, password and realm are all
            // non-null. Any exception from token generation or role reading is caught and ignored,
            // leaving token storage and privileges as they came from the store.
            try {
                TokenService tokenService = new TokenService();
                TokenManager token = tokenService.generateToken(
                        INSTANCE.getUserSettings().getLogin(), INSTANCE.getUserSettings().getPassword(), INSTANCE.getUserSettings().getRealm());
                // The token is used only if the access token object, its token and a non-blank
                // access token string are all present; otherwise user settings stay unchanged.
                if (token != null
                        && token.getAccessToken() != null
                        && token.getAccessToken().getToken() != null
                        && !token.getAccessTokenString().isBlank()) {
                    // The access token string comes from the manager, while the id and refresh
                    // tokens are read from the access token object.
                    TokenStorage tokenStorage = new TokenStorage(
                            token.getAccessTokenString(),
                            token.getAccessToken().getIdToken(),
                            token.getAccessToken().getRefreshToken()
                    );
                    INSTANCE.getUserSettings()
                            .setTokenStorage(tokenStorage);
                    // Privileges are replaced by roles read from the same token, so they match the
                    // stored tokens.
                    INSTANCE.getUserSettings().setUserPrivileges(tokenService.readRolesFromToken(token));

                }
            } catch(Exception e) {
                //nothing
            }
        }

    }

    /**
     * Init polish markers missing in the dictionary.
     */
    public void initializePlMarkers() {

        // Returns silently when no dictionary is loaded, so calling this before any initialize
        // variant does nothing.
        if (wordDictionary == null) return;

        // Each word is added only when the membership test for that marker type fails, so repeated
        // calls, or dictionaries that already hold the word, do not add it again.
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszport")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszport");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszportu")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszportu");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszportowi")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszportowi");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszportem")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszportem");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszporcie")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszporcie");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszporty")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszporty");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszportach")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszportach");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszportów")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszportów");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PASSPORT, "paszportowy")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PASSPORT, "paszportowy");
        }
        // Phone-number markers; "fax" and "nr" are tested under this type as well as in other
        // places below.
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "telefonicznie")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "telefonicznie");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "telefonu")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "telefonu");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "tel")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "tel");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "telefon")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "telefon");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "komórkowy")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "komórkowy");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "kontakt")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "kontakt");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "kom")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "kom");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "fax")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "fax");
        }

        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "numer")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "numer");
        }

        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "gsm")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "gsm");
        }

        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "mobile")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "mobile");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "cell")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "cell");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "kontaktowy")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "kontaktowy");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "infolinia")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "infolinia");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "linia")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "linia");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "biuro")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "biuro");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "sekretariat")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "sekretariat");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "recepcja")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "recepcja");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "helpdesk")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "helpdesk");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "wsparcie")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "wsparcie");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "obsługa")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "obsługa");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "hotline")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "hotline");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "fax")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "fax");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.PHONE_NUMBER, "nr")) {
            wordDictionary.getMarkers().addMarker(MarkerType.PHONE_NUMBER, "nr");
        }

        // Address markers for locality and resident nouns, kept separate from the qualifier and
        // building sets that follow.
        if (!wordDictionary.getMarkers().isMarker(MarkerType.ADDRESS, "miejscowość")) {
            wordDictionary.getMarkers().addMarker(MarkerType.ADDRESS, "miejscowość");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.ADDRESS, "miejscowości")) {
            wordDictionary.getMarkers().addMarker(MarkerType.ADDRESS, "miejscowości");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.ADDRESS, "mieszkanka")) {
            wordDictionary.getMarkers().addMarker(MarkerType.ADDRESS, "mieszkanka");
        }
        if (!wordDictionary.getMarkers().isMarker(MarkerType.ADDRESS, "mieszkaniec")) {
            wordDictionary.getMarkers().addMarker(MarkerType.ADDRESS, "mieszkaniec");
        }

        //city markers
        for (final String name : List.of(
                "m", "st", "miasto", "miasta", "mieście",
                "stołeczne", "stołecznego", "stołecznej", "stołeczną", "stołecznym", "stołecznemu",
                "woj", "województwo", "województwa", "województwie",
                "pow", "powiat", "powiatu", "powiecie",
                "gm", "gmina", "gminy", "gminie"
        )) {
            // Qualifiers for administrative units. The test passes the marker type, so "m" is
            // checked here and again for ADDRESS_BUILDING, and "nr" is checked for both
            // PHONE_NUMBER and ADDRESS_BUILDING.
            if (!wordDictionary.getMarkers().isMarker(MarkerType.ADDRESS_QUALIFIER, name)) {
                wordDictionary.getMarkers().addMarker(MarkerType.ADDRESS_QUALIFIER, name);
            }
        }

        //building markers
        for (final String name :List.of(
                "m", "lok", "lokal", "lokalu", "mieszkanie", "mieszkania",
                "miesz", "mieszk",
                "piętro", "pietro", "piętra", "piętrze",
                "pokój", "pokoj", "pokoju", "pok", "p",
                "budynek", "budynku", "bud",
                "klatka", "klatce", "kl", "l",
                "apartament", "apart", "ap", "apt",
                "nr"
                )) {
            // Building and flat markers, including single letters such as "p" and "l", each added
            // under ADDRESS_BUILDING only if absent for that type.
            if (!wordDictionary.getMarkers().isMarker(MarkerType.ADDRESS_BUILDING, name)) {
                wordDictionary.getMarkers().addMarker(MarkerType.ADDRESS_BUILDING, name);
            }
        }
    }

    /**
     * Initialize settings for unit tests
     */
    public void initializeTest() {
        // Builds Polish user settings in memory instead of loading the secure store, and enables
        // only the PL dictionary.
        userSettings = new UserSettings();
        userSettings.setCurrentGuiLanguage(GuiLanguage.PL);
        DictionaryPrivileges privileges = new DictionaryPrivileges();
        privileges.enable(DictionaryLanguage.PL);
        userSettings.setDictionaryLanguages(privileges);
        userSettings.setCurrentDictionaryLanguage(DictionaryLanguage.PL);
        emailScanSettings = new DefaultEmailScanSettingsFactory().fromFile("config/config_email.properties");
        // Polish scanner settings are set directly, because setDictionaryVersion is not used here
        // and loadDictionary needs them.
        scannerSettings = new DefaultAppSettingsFactory().fromFile("config/config_scanner_pl.properties");

        long initMemory;
        // Uses the com.sun extension to count bytes allocated by the current thread. Unlike free
        // heap, this is not reduced by garbage collection, so consumed is after minus before: 10
        // MB allocated before and 150 MB after logs 140.0.
        ThreadMXBean threadMXBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();
        long id = Thread.currentThread().getId();
        long memoryFinal = threadMXBean.getThreadAllocatedBytes(id);

        wordDictionary = loadDictionary();
        classifier = (BnDocumentClassifier) DocumentClassifierPersistence.load(classifierFileName);

        initMemory = threadMXBean.getThreadAllocatedBytes(id);
        // Still logs free heap, so the two lines measure different things.
        log.info(STRING_FREE_MEMORY + (Runtime.getRuntime().freeMemory() / 1024 / 1024.0));
        log.info(STRING_CONSUMED_MEMORY + (initMemory - memoryFinal) / 1024 / 1024.0);

        langProperties = setGuiLanguageVersion();

        // Runs last so the Polish markers go into the dictionary just loaded.
        initializePlMarkers();
    }

    /**
     * Initialize settings for unit tests for EN_GB version dictionaries
     */
    public void initializeGBTest() {
        // English GB counterpart of initializeTest; it does not call initializePlMarkers, so the
        // dictionary keeps only its own markers.
        userSettings = new UserSettings();
        userSettings.setCurrentGuiLanguage(GuiLanguage.EN_GB);
        DictionaryPrivileges privileges = new DictionaryPrivileges();
        privileges.enable(DictionaryLanguage.EN_GB);
        userSettings.setDictionaryLanguages(privileges);
        userSettings.setCurrentDictionaryLanguage(DictionaryLanguage.EN_GB);
        emailScanSettings = new DefaultEmailScanSettingsFactory().fromFile("config/config_email.properties");
        // Set before loadDictionary so the EN_GB dictionary file name is used.
        scannerSettings = new DefaultAppSettingsFactory().fromFile("config/config_scanner_en_gb.properties");

        long initMemory;
        long memoryFinal = Runtime.getRuntime().freeMemory();

        wordDictionary = loadDictionary();
        classifier = (BnDocumentClassifier) DocumentClassifierPersistence.load(classifierFileName);


        initMemory = Runtime.getRuntime().freeMemory();
        log.info(STRING_FREE_MEMORY + (Runtime.getRuntime().freeMemory() / 1024 / 1024.0));
        log.info(STRING_CONSUMED_MEMORY + (memoryFinal - initMemory) / 1024 / 1024.0);

        langProperties = setGuiLanguageVersion();
    }

    /**
     * Method for init settings from pendrive scan. Creates user and dict settings for polish language scan on pendrive.
     */
    public void initializeForPendrive() {

        // Builds complete user settings in memory with a fixed organisation, user, realm, license
        // and credentials, without reading the secure store.
        userSettings = new UserSettings();
        userSettings.setCurrentGuiLanguage(GuiLanguage.PL);

        OrganizationData organizationData =
                new OrganizationData (
                        UUID.fromString("00000000-0000-0000-0000-000000000001"),
                        "100001",
                        "Lumenfield Ltd",
                        "0000000000",
                        "ul. Przykładowa 1",
                        "Przykładowo",
                        "00-001"
                );

        userSettings.setOrganization(organizationData);

        User user = new User(
                "12345",
                null,
                "Użytkownik",
                "Testowy",
                true,
                null
        );
        userSettings.setUser(user);
        userSettings.setRealm("lumenfield");

        // The license end time is parsed from fixed text with the given pattern and attached to
        // the system default time zone.
        try {
            LocalDateTime date = LocalDateTime.parse("2025-12-01 23:59:30",
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            ZonedDateTime dateTime = date.atZone(ZoneId.systemDefault());


            License license = new License(
                    UUID.fromString("00000000-0000-0000-0000-000000000002"),
                    null,
                    "100001",
                    "100001",
                    null,
                    dateTime,
                    false
            );

            userSettings.setLicense(license);
        } catch (DateTimeParseException e) {
            // A parse failure is rethrown unchecked, so initialisation stops instead of continuing
            // without a license.
            throw new RuntimeException(e);
        }
        userSettings.setLogin("user");
        userSettings.setPassword("password");

        DictionaryPrivileges privileges = new DictionaryPrivileges();
        privileges.enable(DictionaryLanguage.PL);
        userSettings.setDictionaryLanguages(privileges);
        userSettings.setCurrentDictionaryLanguage(DictionaryLanguage.PL);

        // Every privilege is enabled first and then the seven listed ones are disabled, so any
        // constant later added to PrivilegesEnum is enabled here by default.
        UserPrivileges userPrivileges = new UserPrivileges();
        PrivilegesEnum[] strings = PrivilegesEnum.values();

        for (var privilege : strings) {
            userPrivileges.enablePrivilege(privilege);
        }
        userPrivileges.disablePrivilege(PrivilegesEnum.SEND_REPORT);
        userPrivileges.disablePrivilege(PrivilegesEnum.SEND_RESOURCE);
        userPrivileges.disablePrivilege(PrivilegesEnum.CREATE_EXCEL_REPORT);
        userPrivileges.disablePrivilege(PrivilegesEnum.UPDATE_PASSWORD);
        userPrivileges.disablePrivilege(PrivilegesEnum.READ_NOTIFICATION);
        userPrivileges.disablePrivilege(PrivilegesEnum.READ_QUERY);
        userPrivileges.disablePrivilege(PrivilegesEnum.CREATE_RESOURCE);

        userSettings.setUserPrivileges(userPrivileges);

        // Loads Polish GUI text directly rather than through setGuiLanguageVersion, matching the
        // GUI language set above.
        langProperties = loadProperties("language/PL_pl.properties");
        scannerSettings = new DefaultAppSettingsFactory().fromFile("config/config_scanner_pl.properties");
        userSettings.setCurrentDictionaryLanguage(DictionaryLanguage.PL);

        long memoryInit;
        long memoryFinal = Runtime.getRuntime().freeMemory();
        // Calls readDictionary directly, so the "Reading word dictionary" log line and the
        // DictionaryStats call in loadDictionary are skipped.
        wordDictionary = readDictionary(scannerSettings.getDictionaryFileName());
        classifier = (BnDocumentClassifier) DocumentClassifierPersistence.load(classifierFileName);
        memoryInit = Runtime.getRuntime().freeMemory();

        log.info("FREE MEM= "+(Runtime.getRuntime().freeMemory() / 1024 / 1024.0));
        // Subtracts after minus before, so 500 MB free before and 380 MB after logs -120.0, the
        // opposite sign to the other variants.
        log.info("DIFFERENCE IN MEM= "+(memoryInit - memoryFinal) / 1024 / 1024.0);

        // Marker words are added after the dictionary load they depend on.
        initializePlMarkers();
    }

    /**
     * Initialize settings for web crawler for polish dictionary and gui
     * @param settingsProperties scanner settings properties
     */
    public void initializeWebCrawler(Properties settingsProperties) {
        // Polish user and dictionary settings are built in memory. Email scan and connection
        // settings are not touched here, and Polish markers are not added.
        userSettings = new UserSettings();
        userSettings.setCurrentGuiLanguage(GuiLanguage.PL);
        DictionaryPrivileges privileges = new DictionaryPrivileges();
        privileges.enable(DictionaryLanguage.PL);
        userSettings.setDictionaryLanguages(privileges);
        userSettings.setCurrentDictionaryLanguage(DictionaryLanguage.PL);
        // Scanner settings come from the caller's properties, so the dictionary file name is
        // whatever those properties supply.
        scannerSettings = new DefaultAppSettingsFactory().fromProperties(settingsProperties);

        // GUI text is fixed to Polish regardless of anything in settingsProperties.
        langProperties = loadProperties("language/PL_pl.properties");

        long memoryFinal = Runtime.getRuntime().freeMemory();

        wordDictionary = loadDictionary();
        classifier = (BnDocumentClassifier) DocumentClassifierPersistence.load(classifierFileName);

        long initMemory = Runtime.getRuntime().freeMemory();
        log.info(STRING_FREE_MEMORY + (Runtime.getRuntime().freeMemory() / 1024 / 1024.0));
        log.info(STRING_CONSUMED_MEMORY + (memoryFinal - initMemory) / 1024 / 1024.0);
    }


    /**
     * method to load scanner settings for the active dictionary language
     */
    private void setDictionaryVersion() {
        // With a language set, the matching scanner properties file is chosen. A constant outside
        // these three cases reaches the default branch and leaves scannerSettings as it was.
        if (userSettings.getCurrentDictionaryLanguage() != null) {
            switch (userSettings.getCurrentDictionaryLanguage()) {
                case PL -> scannerSettings = new DefaultAppSettingsFactory().fromFile("config/config_scanner_pl.properties");
                case EN_GB -> scannerSettings = new DefaultAppSettingsFactory().fromFile("config/config_scanner_en_gb.properties");
                case EN_US -> scannerSettings = new DefaultAppSettingsFactory().fromFile("config/config_scanner_en_us.properties");
                default -> {
                    //nothing
                }
            }
        } else {
            // A null language falls back to Polish settings and writes PL back into user settings,
            // so later readers see a language.
            scannerSettings = new DefaultAppSettingsFactory().fromFile("config/config_scanner_pl.properties");
            userSettings.setCurrentDictionaryLanguage(DictionaryLanguage.PL);
        }
    }

    /**
     * method to set GUI language in active
     *
     * @return props
     */
    private Properties setGuiLanguageVersion() {
        Properties props;
        // The switch expression has no default, so it compiles only because PL, EN_GB and EN_US
        // cover every GuiLanguage constant.
        if (userSettings.getCurrentGuiLanguage() != null) {
            return switch (userSettings.getCurrentGuiLanguage()) {
                case PL -> loadProperties("language/PL_pl.properties");
                case EN_GB -> loadProperties("language/EN_gb.properties");
                case EN_US -> loadProperties("language/EN_us.properties");
            };
        } else {
            // A null GUI language is replaced by PL in user settings before the Polish text is
            // loaded.
            userSettings.setCurrentGuiLanguage(GuiLanguage.PL);
            props = loadProperties("language/PL_pl.properties");
        }
        return props;
    }

    /**
     * Read dictionary from file
     *
     * @param fileName filename
     * @return word dictionary
     */
    private static WordDictionary readDictionary(String fileName) {
        // The dictionary is returned whether or not the warning fires; the warning only goes to
        // the log.
        WordDictionary dictionary = DictionaryPersistence.load(fileName);
        missingFieldLabelsWarning(dictionary).ifPresent(log::warn);
        return dictionary;
    }

    /**
     * Advisory warning for a dictionary without {@link ImportantWords#FIELD_LABELS}.
     * The field labels of such a dictionary are not refused as organisation names.
     *
     * @param dictionary loaded dictionary (may be null)
     * @return warning message, or empty when the dictionary carries the field-label set
     */
    static Optional<String> missingFieldLabelsWarning(WordDictionary dictionary) {
        // A null dictionary, or one whose important words hold the FIELD_LABELS key, yields no
        // warning. The method is package-private and static and reads nothing from the singleton.
        if (dictionary == null || dictionary.getImportantWords().containsKey(ImportantWords.FIELD_LABELS)) {
            return Optional.empty();
        }
        // Includes the dictionary's serial number so the log shows which file lacks the set.
        return Optional.of("Dictionary " + dictionary.getSerialNumber()
                + " has no FIELD_LABELS set: field labels are not refused as organisations;"
                + " use a dictionary built by lumenfield-builder 1.2.0 or later");
    }

    /**
     * Load dictionary from file, and print dictionary stats.
     *
     * @return word dictionary
     */
    private WordDictionary loadDictionary() {
        // Reads the file name from scannerSettings, so callers must set scannerSettings first.
        log.info("Reading word dictionary file: " + scannerSettings.getDictionaryFileName());
        WordDictionary dictionary = readDictionary(scannerSettings.getDictionaryFileName());
        // The stats result is not kept; the call is made only for whatever it does itself.
        DictionaryStats.getStats(dictionary);
        return dictionary;
    }

    /**
     * Load properties file
     *
     * @param fileName include relative path
     * @return properties
     */
    private Properties loadProperties(String fileName) {
        // The name is resolved as a classpath resource, not a filesystem path. A missing resource
        // makes requireNonNull throw, which is caught and logged like a read error, so callers get
        // an empty Properties object. The reader uses the platform default charset.
        Properties props = new Properties();
        try (
                InputStream keyFileInputStream = getClass().getClassLoader().getResourceAsStream(fileName);
                InputStreamReader streamReader = new InputStreamReader(Objects.requireNonNull(keyFileInputStream))
        ) {
            props.load(streamReader);
        } catch (Exception e) {
            log.error("Failed to read properties from " + fileName, e);
        }
        return props;
    }

    /**
     * Get setting singleton instance
     * @return Settings instance
     */
    public Settings getInstance(){
        // An instance method, so a caller needs the instance already; it returns that same
        // constant.
        return INSTANCE;
    }

    /**
     * Remove user settings
     */
    public void removeUserSettings() {
        // Replaces the settings with an empty object rather than null, so later calls through
        // getUserSettings do not hit null. All other fields keep their values.
        userSettings = new UserSettings();
    }



}
