/*
 * Builds AppSettings for the scanner from a classpath properties resource, from a Properties
 * object the caller supplies, or from built-in constants alone. fromFile and fromProperties both
 * lead into buildFromProperties, which reads each key with its constant as fallback, parses the
 * flags, and passes every value to the AppSettings builder. defaults() skips parsing and hands the
 * constants to the builder directly. The create methods let callers that know only SettingsFactory
 * reach defaults() and fromFile.
 */
package ai.torlavio.solutions.commons.scanner.settings.app.defaults;

import ai.torlavio.solutions.commons.scanner.settings.SettingsFactory;
import ai.torlavio.solutions.commons.scanner.settings.app.AppSettings;

import com.torlavio.cerber.scanner.exptions.ConfigurationFileProblemException;

import java.io.IOException;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DefaultAppSettingsFactory implements SettingsFactory {
    /**
     * Fallback resource paths and language code, used when the matching key is absent from the
     * properties.
     */
    private static final String DEFAULT_DICTIONARY_FILE_NAME = "config/pl/mycroftdic_pl.dic";
    private static final String DEFAULT_SEARCH_FILE_NAME = "config/pl/search_pl.dict";
    private static final String DEFAULT_IMAGE_SCANNER_FILE_NAME = "config/pl/pl";
    private static final String DEFAULT_LANGUAGE = "pl";
    private static final String DEFAULT_AI_WORD_MODEL = "config/word_model.ai";
    private static final String DEFAULT_AI_PII_PARA_MODEL = "config/pii5_model_extended.xdsl.ai";
    private static final String DEFAULT_AI_PII_DATA_MODEL = "config/pii_model_data.xdsl.ai";
    private static final String  DEFAULT_AI_SEARCH_MODEL = "config/search_model_v_01.ai";

    private static final String DEFAULT_REPORT_TEMPLATE_FILE = "template_file.xlsx";
    private static final String DEFAULT_REPORT_TEMPLATE_EMAIL = "template_email.xlsx";
    /**
     * Flags come in pairs: the String form is the fallback parsed in buildFromProperties, and the
     * boolean form is what defaults() passes to the builder, so both halves of a pair must be
     * changed together.
     */
    private static final boolean DEFAULT_DEBUG = false;
    private static final String DEFAULT_DEBUG_STRING = "false";
    private static final String DEFAULT_DEBUG_MODEL_FOLDER = "model-debug";
    private static final String DEFAULT_DEBUG_FILE_STRING = "false";
    private static final boolean DEFAULT_DEBUG_FILE = false;
    private static final String DEFAULT_EXCEL_REPORT_STRING = "true";
    private static final boolean DEFAULT_EXCEL_REPORT = true;
    private static final String DEFAULT_EXCEL_REPORT_FOLDER = "excel-report";
    private static final boolean DEFAULT_FILE_TYPE_DETECTION = false;
    private static final String DEFAULT_FILE_TYPE_DETECTION_STRING = "false";
    private static final boolean DEFAULT_FILE_TYPE_BUILDER = false;
    private static final String DEFAULT_FILE_TYPE_BUILDER_STRING = "false";
    /**
     * Has no String twin; buildFromProperties turns it into text with Boolean.toString and then
     * parses it back.
     */
    private static final boolean DEFAULT_COLLECT_CONTENT_STATS = false;
    private static final String DEFAULT_CONTENT_STATS_FOLDER = "content_stats";


    /**
     * The resource is found through this class's class loader, so the name is a classpath path,
     * not a file-system path. An IOException while reading becomes
     * ConfigurationFileProblemException with the cause kept. A name with no resource makes
     * getResourceAsStream return null, and Properties.load answers that with NullPointerException,
     * which this catch does not cover.
     */
    public AppSettings fromFile(String fileName){
        Properties properties = new Properties();
        try {
            properties.load(this.getClass().getClassLoader().getResourceAsStream(fileName));
            return buildFromProperties(properties);
        } catch (IOException e) {
            throw new ConfigurationFileProblemException("Something went wrong with read file configuration ", e);
        }
    }

    /**
     * Null is rejected up front, while an empty Properties yields the fallback for every key.
     */
    public AppSettings fromProperties(Properties properties){
        if (properties == null){
            throw new ConfigurationFileProblemException("Something went wrong with read file configuration ");
        }
        return buildFromProperties(properties);
    }

    /**
     * Each key is read with getProperty(key, fallback), so the fallback applies only when the key
     * is missing; a present but empty value such as language= stays the empty string.
     */
    private AppSettings buildFromProperties(Properties properties){
        String dictionaryFileName = properties.getProperty("dictionaryFileName", DEFAULT_DICTIONARY_FILE_NAME);
        String searchFileName = properties.getProperty("searchFileName", DEFAULT_SEARCH_FILE_NAME);
        String imageScannerFileName = properties.getProperty("imageScannerFileName", DEFAULT_IMAGE_SCANNER_FILE_NAME);
        String language = properties.getProperty("language", DEFAULT_LANGUAGE);
        String aiWordModel = properties.getProperty("aiWordModel", DEFAULT_AI_WORD_MODEL);
        String aiPiiParaModel = properties.getProperty("aiPiiParaModel", DEFAULT_AI_PII_PARA_MODEL);
        String aiPiiDataModel = properties.getProperty("aiPiiDataModel", DEFAULT_AI_PII_DATA_MODEL);
        String aiSearchModel = properties.getProperty("aiSearchModel", DEFAULT_AI_SEARCH_MODEL);
        String reportTemplateFile= properties.getProperty("reportTemplateFile", DEFAULT_REPORT_TEMPLATE_FILE);
        String reportTemplateEmail= properties.getProperty("reportTemplateEmail", DEFAULT_REPORT_TEMPLATE_EMAIL);
        // parseBoolean returns true only for the text true in any letter case, so debug=TRUE turns
        // debug on, while debug=yes or debug=1 turns it off with no error.
        boolean debug = Boolean.parseBoolean(properties.getProperty("debug", DEFAULT_DEBUG_STRING));
        String debugModelFolder = properties.getProperty("debugModelFolder", DEFAULT_DEBUG_MODEL_FOLDER);
        boolean debugFile = Boolean.parseBoolean(properties.getProperty("debugFile", DEFAULT_DEBUG_FILE_STRING));
        // Unlike the other flags this one falls back to true: a file with no excelReport key gets
        // a report, but excelReport=on gives false.
        boolean excelReport = Boolean.parseBoolean(properties.getProperty("excelReport", DEFAULT_EXCEL_REPORT_STRING));
        String excelReportFolder = properties.getProperty("excelReportFolder", DEFAULT_EXCEL_REPORT_FOLDER);
        boolean fileTypeDetection = Boolean.parseBoolean(properties.getProperty("fileTypeDetection", DEFAULT_FILE_TYPE_DETECTION_STRING));
        boolean fileTypeBuilder = Boolean.parseBoolean(properties.getProperty("fileTypeBuilder", DEFAULT_FILE_TYPE_BUILDER_STRING));
        boolean collectContentStats = Boolean.parseBoolean(properties.getProperty("collectContentStats", Boolean.toString(DEFAULT_COLLECT_CONTENT_STATS)));
        String contentStatsFolder = properties.getProperty("contentStatsFolder", DEFAULT_CONTENT_STATS_FOLDER);

        // Keys and builder calls are paired by hand; the collectContentStats and
        // contentStatsFolder values go to withCollectContextStats and withContextStatsFolder.
        return AppSettings.builder()
                .withDictionaryFileName(dictionaryFileName)
                .withSearchFileName(searchFileName)
                .withImageScannerFileName(imageScannerFileName)
                .withLanguage(language)
                .withAiWordModel(aiWordModel)
                .withAiPiiParaModel(aiPiiParaModel)
                .withAiPiiDataModel(aiPiiDataModel)
                .withAiSearchModel(aiSearchModel)
                .withReportTemplateFile(reportTemplateFile)
                .withReportTemplateEmail(reportTemplateEmail)
                .withDebug(debug)
                .withDebugModelFolder(debugModelFolder)
                .withDebugFile(debugFile)
                .withExcelReport(excelReport)
                .withExcelReportFolder(excelReportFolder)
                .withFileTypeDetection(fileTypeDetection)
                .withFileTypeBuilder(fileTypeBuilder)
                .withCollectContextStats(collectContentStats)
                .withContextStatsFolder(contentStatsFolder)
                .build();
    }

    /**
     * Uses the constants alone, with no parsing and no resource access.
     */
    public AppSettings defaults(){
        return AppSettings.builder()
                .withDictionaryFileName(DEFAULT_DICTIONARY_FILE_NAME)
                .withSearchFileName(DEFAULT_SEARCH_FILE_NAME)
                .withImageScannerFileName(DEFAULT_IMAGE_SCANNER_FILE_NAME)
                .withLanguage(DEFAULT_LANGUAGE)
                .withAiWordModel(DEFAULT_AI_WORD_MODEL)
                .withAiPiiParaModel(DEFAULT_AI_PII_PARA_MODEL)
                .withAiPiiDataModel(DEFAULT_AI_PII_DATA_MODEL)
                .withReportTemplateFile(DEFAULT_REPORT_TEMPLATE_FILE)
                .withReportTemplateEmail(DEFAULT_REPORT_TEMPLATE_EMAIL)
                .withDebug(DEFAULT_DEBUG)
                .withDebugModelFolder(DEFAULT_DEBUG_MODEL_FOLDER)
                .withDebugFile(DEFAULT_DEBUG_FILE)
                .withExcelReport(DEFAULT_EXCEL_REPORT)
                .withExcelReportFolder(DEFAULT_EXCEL_REPORT_FOLDER)
                .withFileTypeDetection(DEFAULT_FILE_TYPE_DETECTION)
                .withFileTypeBuilder(DEFAULT_FILE_TYPE_BUILDER)
                .build();
    }

    /**
     * Both create methods return their result as Object, so callers going through SettingsFactory
     * cast it to AppSettings.
     */
    @Override
    public Object create() {
        return defaults();
    }

    @Override
    public Object create(String fileName) {
        return fromFile(fileName);
    }
}
