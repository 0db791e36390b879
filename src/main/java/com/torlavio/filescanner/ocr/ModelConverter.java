package com.torlavio.filescanner.ocr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Переводит читаемую модель шаблонов в поставляемую: ключевые слова строк заменяются номерами,
 * коды нумеруются по порядку появления, результат проверяется разбором и записывается в поставку.
 */
@Slf4j
public final class ModelConverter {

    /**
     * Ключевые слова читаемой модели и их номера в поставляемой.
     */
    private static final Map<String, String> KEYWORD_NUMBERS = Map.ofEntries(
            Map.entry("CODE", "1"), Map.entry("NAME", "2"), Map.entry("VERSION", "3"), Map.entry("THRESHOLD", "4"),
            Map.entry("TEMPLATE", "5"), Map.entry("ANCHOR", "6"), Map.entry("CUESET", "7"), Map.entry("CUE", "8"),
            Map.entry("CLASS", "9"), Map.entry("REDACT", "10"), Map.entry("FIELDNAME", "11"), Map.entry("FIELDPOS", "12"),
            Map.entry("FIELDNUM", "13"), Map.entry("UNKNOWNPRIOR", "14"), Map.entry("MARGINAL", "15"),
            Map.entry("SLOT", "16"), Map.entry("FORMWORDS", "17"), Map.entry("FILL", "18"), Map.entry("GEOMETRY", "19"));

    /**
     * Обратное {@link #KEYWORD_NUMBERS}: номер -> ключевое слово.
     */
    private static final Map<String, String> KEYWORD_NAMES = KEYWORD_NUMBERS.entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(Map.Entry::getValue, Map.Entry::getKey));

    private ModelConverter() {
    }

    /**
     * Точка входа: два аргумента — читаемая модель и поставляемая модель.
     */
    public static void runCli(String[] args) throws IOException {
        if (args.length != 2) {
            throw new IllegalArgumentException(
                    "Usage: DeliveredTemplateModel <readable model> <delivered model>");
        }
        convertModel(Path.of(args[0]), Path.of(args[1]));
    }

    /**
     * Преобразовать одну модель из читаемой в поставляемую.
     *
     * @throws IOException если модель не прочитана, не прошла проверку или не записана
     */
    public static void convertModel(Path readableFile, Path deliveredFile) throws IOException {
        byte[] readableBytes = Files.readAllBytes(readableFile);
        byte[] deliveredBytes = convertBytes(readableFile.toString(), readableBytes);
        // The converted bytes are parsed again before encryption, so a model that fails to parse
        // after conversion is never written.
        OcrTypeModel model = OcrTypeModel.parseBytes(deliveredFile.toString(), deliveredBytes);
        byte[] ciphertext = TemplateModelCipher.encrypt(deliveredBytes);
        Files.write(deliveredFile, ciphertext);
        log.info("Delivered template model {} written from {}: template {} version {}",
                deliveredFile, readableFile, model.getCode(), model.getVersion());
    }

    /**
     * Ключевое слово по номеру: {@code "8"} -> {@code "CUE"}; прочее — само себя.
     */
    static String keywordName(String keyword) {
        // Unknown numbers and words are returned unchanged rather than failing.
        return KEYWORD_NAMES.getOrDefault(keyword, keyword);
    }

    /**
     * Переписать строки читаемой модели: ключевое слово строки заменяется номером, коды — номерами
     * по порядку появления. Пустые строки и комментарии ({@code #}) пропускаются.
     *
     * @throws IOException если строка начинается не с ключевого слова читаемой модели
     */
    private static String renumberCues(String name, byte[] readableBytes) throws IOException {
        Map<String, String> renamed = new LinkedHashMap<>();
        // Codes are numbered from 1 in order of first appearance. A repeated code gets the same
        // number.
        UnaryOperator<String> cueToken = code -> renamed.computeIfAbsent(
                code, unused -> String.valueOf(renamed.size() + 1));
        StringBuilder result = new StringBuilder();
        // Splitting on "\n" leaves "\r" at the end of CRLF lines; the trim below removes it.
        String[] lines = new String(readableBytes, StandardCharsets.UTF_8).split("\n");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // Limit -1 keeps trailing empty cells, so the column count is preserved.
            String[] cells = trimmed.split("\t", -1);
            String readable = cells[0];
            // Keywords are matched case-insensitively, but the number written comes from the map.
            String number = KEYWORD_NUMBERS.get(readable.toUpperCase());
            if (number == null) {
                throw new IOException("Template model " + name + " has a row that is not a readable model's: " + trimmed);
            }
            // null — строка в поставку не идёт.
            String[] rewritten = OcrTypeModel.rewriteDirective(cells, cueToken);
            if (rewritten != null) {
                // The keyword in cell 0 is replaced after rewriting, so rewriteDirective still
                // receives the readable keyword.
                rewritten[0] = number;
                result.append(String.join("\t", rewritten)).append('\n');
            }
        }
        log.info("Template model {} delivered with its codes numbered: {}", name, renamed);
        return result.toString();
    }

    /**
     * Преобразовать модель из памяти.
     *
     * @param name          имя файла — для сообщений
     * @param readableBytes читаемая модель
     * @return поставляемая модель в UTF-8, до записи
     * @throws IOException если читаемая модель не разбирается
     */
    static byte[] convertBytes(String name, byte[] readableBytes) throws IOException {
        // Читаемая модель сначала проверяется разбором.
        OcrTypeModel.parseBytes(name, readableBytes);
        // Parsing runs before renumbering, so a broken readable model fails with the parser's
        // error.
        return renumberCues(name, readableBytes).getBytes(StandardCharsets.UTF_8);
    }
}
