/*
 * Central set of file locations: per-user data directories and encrypted-file names built under
 * APP_DATA_DIR, plus relative paths to configuration and language property files. Every value is
 * computed once when the class loads, so later changes to the environment are not seen.
 */
package ai.torlavio.solutions.commons.scanner;

public class ScannerPaths {
    /**
     * The constructor is private so the class serves only as a holder of constants.
     */
    private ScannerPaths() {}

    /**
     * Combines two environment variables; System.getenv returns null for an unset variable, and
     * string concatenation then puts the text "null" into the path.
     */
    public static final String APP_DATA_DIR = System.getenv("LOCALAPPDATA") + "/Example Vendor" + System.getenv("PREFIX");

    public static final String PREFIX = System.getenv("PREFIX");

    /**
     * The trailing slash lets names be appended directly, giving .../reports/report for
     * REPORT_FILE and .../reports/report_key_ for REPORT_KEY_PREFIX.
     */
    public static final String REPORTS_DIR = APP_DATA_DIR + "/reports/";

    /**
     * This is a relative path and, unlike the data files, is not placed under APP_DATA_DIR.
     */
    public static final String CONFIG_REPORT_SERVICE_PATH = "config/config_report_service.properties";

    public static final String CREDENTIALS_FILE = APP_DATA_DIR + "/credentials.aes";

    /**
     * Properties file that CipherFactory writes with the key, algorithm and IV used to encrypt
     * CREDENTIALS_FILE.
     */
    public static final String CREDENTIALS_KEY_FILE = APP_DATA_DIR + "/credentials_key";

    public static final String REPORT_FILE = REPORTS_DIR + "report";

    public static final String AES_EXTENSION_REPORT = ".aes";

    public static final String REPORT_KEY_PREFIX = REPORTS_DIR + "report_key_";

    public static final String CONFIG_EMAIL_PATH = "config/config_email.properties";

    public static final String CONFIG_SCANNER_PL_PATH = "config/config_scanner_pl.properties";

    public static final String CONFIG_SCANNER_EN_GB_PATH = "config/config_scanner_en_gb.properties";

    public static final String CONFIG_SCANNER_EN_US_PATH = "config/config_scanner_en_us.properties";

    public static final String LANGUAGE_EN_GB_PATH = "language/EN_gb.properties";

    public static final String LANGUAGE_EN_US_PATH = "language/EN_us.properties";

    public static final String LANGUAGE_PL_PATH = "language/PL_pl.properties";

    public static final String RESOURCES_DIR = APP_DATA_DIR + "/resources/";

    public static final String USER_RESOURCES_FILE = RESOURCES_DIR + "/user_resources_";

    public static final String AES_EXTENSION_USER_RESOURCES = ".aes";

    public static final String USER_RESOURCES_KEY_FILE = RESOURCES_DIR + "user_resources_key";

    public static final String QUERY_DIR = APP_DATA_DIR + "/query/";

    public static final String QUERY_FILE = QUERY_DIR + "/query_";

    public static final String AES_EXTENSION_QUERY = ".aes";

    public static final String QUERY_KEY_PREFIX = QUERY_DIR + "query_key_";

    public static final String STORAGE_DIR = APP_DATA_DIR + "/storage/";

    public static final String STORAGE_FILE = STORAGE_DIR + "/storage_";

    public static final String AES_EXTENSION_STORAGE = ".aes";

    public static final String STORAGE_KEY_PREFIX = STORAGE_DIR + "storage_key_";

    public static final String QUERY_DELETE_DIR = APP_DATA_DIR + "/query_delete/";

    public static final String QUERY_DELETE_FILE = QUERY_DELETE_DIR + "/query_delete_";

    public static final String AES_EXTENSION_QUERY_DELETE = ".aes";

    public static final String QUERY_DELETE_KEY_FILE = QUERY_DELETE_DIR + "query_delete_key";

    /**
     * Unlike the other directory constants, this one has no trailing slash.
     */
    public static final String EXCELS_DIR = APP_DATA_DIR + "/excels";

}
