package com.torlavio.filescanner.ocr;

import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * The printed-form models (OCR templates) a scan can recognise. Models come from files, either
 * readable or delivered (encrypted by {@link ModelConverter}); a file that does not load is
 * refused with its reason and the others still load. A scan uses only the templates its settings
 * name.
 */
@Slf4j
public final class DocumentTemplateLibrary {

    /**
     * Shared empty library, with no templates and no load results.
     */
    private static final DocumentTemplateLibrary EMPTY =
            new DocumentTemplateLibrary(List.of(), new ModelLoadResult(List.of(), List.of()));

    /**
     * Files starting with these ASCII bytes are delivered models and are decrypted before parsing.
     * Any other file is parsed as it is.
     */
    private static final byte[] DELIVERED_PREFIX = "torlavio-template/".getBytes(StandardCharsets.US_ASCII);

    /**
     * Either one or two digits, dot, hyphen or slash, one or two digits, dot, hyphen or slash,
     * four digits; or four, two and two digits joined by hyphens. Separators may be mixed, and day
     * and month values are not range-checked.
     */
    private static final Pattern DATE = Pattern.compile(
            "\\b(\\d{1,2}[.\\-/]\\d{1,2}[.\\-/]\\d{4}|\\d{4}-\\d{2}-\\d{2})\\b");

    private final List<OcrTypeModel> models;
    private final ModelLoadResult loadResult;

    private DocumentTemplateLibrary(List<OcrTypeModel> models, ModelLoadResult loadResult) {
        // Copied into an unmodifiable list, and a null model fails here.
        this.models = List.copyOf(models);
        this.loadResult = loadResult;
    }

    /** The library without templates, shared by scanners that were given none. */
    public static DocumentTemplateLibrary getInstance() {
        return EMPTY;
    }

    /**
     * Same empty library as getInstance.
     */
    public static DocumentTemplateLibrary createDefault() {
        return EMPTY;
    }

    public static DocumentTemplateLibrary load(List<String> modelPaths) {
        List<OcrTypeModel> models = new ArrayList<>();
        List<TemplateDefinition> templates = new ArrayList<>();
        List<ModelLoadResult.RefusedModel> refused = new ArrayList<>();
        for (String modelPath : modelPaths) {
            try {
                byte[] bytes = Files.readAllBytes(Path.of(modelPath));
                if (isDelivered(bytes)) {
                    bytes = TemplateModelCipher.decrypt(bytes);
                }
                OcrTypeModel model = OcrTypeModel.parseBytes(modelPath, bytes);
                models.add(model);
                // Definitions follow the models in load order, and a refused file adds none.
                templates.add(model.toDefinition());
            } catch (IOException | RuntimeException e) {
                log.warn("Template model {} refused: {}", modelPath, e.getMessage());
                // String.valueOf records a null message as "null".
                refused.add(new ModelLoadResult.RefusedModel(modelPath, String.valueOf(e.getMessage())));
            }
        }
        return new DocumentTemplateLibrary(models, new ModelLoadResult(templates, refused));
    }

    public ModelLoadResult getLoadResult() {
        return loadResult;
    }

    /**
     * The library narrowed to the template codes the settings name; no codes, no templates.
     */
    public DocumentTemplateLibrary forSettings(ScanSettings scanSettings) {
        // Null settings or no codes give an empty library, not the full one. The load result is
        // kept whole so refusals stay visible.
        List<String> codes = scanSettings == null || scanSettings.getTemplateCodes() == null
                ? List.of() : scanSettings.getTemplateCodes();
        List<OcrTypeModel> selected = models.stream().filter(model -> codes.contains(model.getCode())).toList();
        return new DocumentTemplateLibrary(selected, loadResult);
    }

    /**
     * The pages of the document on which one of the templates is recognised.
     */
    public Set<Integer> findTemplateIds(OcrDocument document) {
        Set<Integer> pages = new LinkedHashSet<>();
        for (OcrTypeModel model : models) {
            DocumentTypeDetector detector = new DocumentTypeDetector(model);
            for (Integer page : document.pageNumbers()) {
                // A page recognised by several templates appears once, in first-recognition order.
                if (detector.detectPageType(document, page).isKnown()) {
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    /**
     * The pages of the document one of the templates claims, each with its fields' regions.
     */
    public List<DocumentTemplatePage> findTemplatePages(OcrDocument document) {
        List<DocumentTemplatePage> pages = new ArrayList<>();
        for (OcrTypeModel model : models) {
            DocumentTypeDetector detector = new DocumentTypeDetector(model);
            for (Integer page : document.pageNumbers()) {
                // Unlike findTemplateIds, a page claimed by two templates appears twice, once per
                // template.
                detector.detectPage(document, page).ifPresent(pages::add);
            }
        }
        return pages;
    }

    /**
     * The first date written on a page where a template is recognised, or null.
     */
    public String findDocumentDate(OcrDocument document) {
        // Pages are tried in findTemplateIds order, and the first date on any of them wins.
        for (Integer page : findTemplateIds(document)) {
            Matcher matcher = DATE.matcher(document.textOnPage(page));
            if (matcher.find()) {
                // Group 1 spans the whole pattern, so this is the full matched date.
                return matcher.group(1);
            }
        }
        return null;
    }

    private static boolean isDelivered(byte[] bytes) {
        // A file shorter than the prefix is treated as readable.
        if (bytes.length < DELIVERED_PREFIX.length) {
            return false;
        }
        for (int i = 0; i < DELIVERED_PREFIX.length; i++) {
            if (bytes[i] != DELIVERED_PREFIX[i]) {
                return false;
            }
        }
        return true;
    }
}
