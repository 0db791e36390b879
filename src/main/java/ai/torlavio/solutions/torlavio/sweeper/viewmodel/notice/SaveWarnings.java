/*
 * Holds the Polish warning texts and button labels for opened and saved documents, and builds the
 * lists of warnings shown for them. documentWarnings and projectFileNotices both go through
 * collectWarnings. That method puts the sentence about parts that are not anonymized first, then a
 * type warning chosen by whether a saved copy exists. entityWarnings and replacementNotices both
 * go through replacementNoticesWith, which puts the character replacement notice first and then
 * one line for each save notice, rendered by the function passed in. Public list results pass
 * through List.copyOf, so callers get unmodifiable lists.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.entity.MaskReplacement;
import ai.torlavio.solutions.torlavio.sweeper.entity.SaveNotice;
import ai.torlavio.solutions.torlavio.sweeper.entity.UnmaskedPart;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.fenvavio.documents.formats.txt.TxtEncoding;
import ai.fenvavio.documents.limits.DocumentLimits;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class SaveWarnings {

    /**
     * 1024 * 1024 is evaluated in int arithmetic as 1,048,576, well within range, and then widened
     * to long.
     */
    private static final long megabyte = 1024 * 1024;

    public static final String notTextFile = "Ten plik nie jest plikiem tekstowym.";

    public static final String notUtf8File = "Ten plik nie jest zapisany w UTF-8.";

    /**
     * Computed once when the class is loaded. The integer division drops any remainder: a limit of
     * 52,428,800 bytes reads "50 MB", and a limit of 52,428,801 bytes reads the same.
     */
    public static final String tooLargeFile = "Ten plik jest za duży (limit "
            + DocumentLimits.getMaxArchiveBytes() / megabyte + " MB).";

    public static final String paragraphTooLong = "Ten plik ma akapit za długi do wczytania"
            + " (najwyżej około 100 MB tekstu bez nowej linii).";

    public static final String tooComplexFile = "Ten plik jest nieobsługiwany:" +
            " jest zbyt złożony, żeby program obsłużył go w całości. Podziel go" +
            " na mniejsze pliki i otwórz każdy osobno.";

    public static final String tooMuchMaskData = "Plik ma za dużo danych do zamaskowania," +
            " żeby program obsłużył go w całości. Podziel go na mniejsze pliki i zeskanuj " +
            "każdy osobno.";

    public static final String changedSinceOpen = "Plik zmienił się od otwarcia." +
            " Otwórz go ponownie, aby wyszukać dane od nowa.";

    public static final String safeMaskFailed = "Program nie mógł bezpiecznie zamaskować tego pliku" +
            " i nic nie zapisał. Otwórz go ponownie, aby wyszukać dane od nowa.";

    public static final String openedInOtherVersion = "Ten plik zapisano w innej wersji programu." +
            " Otwórz oryginalny plik przyciskiem „Otwórz”, aby wyszukać dane od nowa.";

    public static final String polishLettersCheck = "Sprawdź, czy polskie litery wyglądają poprawnie." +
            " Jeśli nie, otwórz plik ponownie z innym kodowaniem albo zapisz go w innym programie" +
            " jako UTF-8.";

    public static final String encodingGuessedNote = "Sprawdź, czy polskie litery wyglądają poprawnie:" +
            " program odgadł kodowanie tego pliku.";

    public static final String cannotReadFile = "Nie udało się odczytać tego pliku.";

    public static final String fileSkipped = "Pominięto plik: kopia zawierała"
            + " zatwierdzone wartości w miejscach, których program nie czyta.";

    public static final String wordBetaWarning = "Pliki Word w wersji beta: program nie sprawdza" +
            " i nie zakrywa danych w niektórych ukrytych miejscach pliku, takich jak nazwy stylów" +
            " i ustawienia dokumentu.";

    public static final String demoWordWarning = "Wersja Demo nie zapisuje plików Word:" +
            " pokazuje tylko, co program by zakrył.";

    public static final String txtBetaWarning = "Pliki TXT w wersji beta:" +
            " przed wysłaniem zapisanej kopii sprawdź, czy polskie litery i zakryte miejsca" +
            " wyglądają tak jak w programie.";

    public static final String closeWarningButton = "Zamknij ostrzeżenie";

    public static final String showWarningButton = "Pokaż ostrzeżenie";

    public static final String reopenWithEncodingButton = "Otwórz ponownie z kodowaniem…";

    public static final String reopenButton = "Otwórz ponownie";

    public static final String reloadWarning = "Plik zostanie przeczytany i przeskanowany od nowa." +
            " Zaznaczenia w tym pliku przepadną.";

    /**
     * Passes a fixed approximate page count as the second argument, next to the caller's limit
     * text.
     */
    public static String approxPagesText(String pageLimitText) {
        return SaveNotices.tooLargeMessage(pageLimitText, "około 1600 stron");
    }

    /**
     * Names the parts this version does not anonymize, in enum order, or returns an empty
     * string when there are none. A saved copy is pointed to only when it was written.
     */
    public static String unmaskedPartsText(Set<UnmaskedPart> unmaskedParts, SavedCopy savedCopy) {
        // Walking UnmaskedPart.values() rather than the set keeps enum declaration order, whatever
        // order the set iterates in.
        List<String> names = Arrays.stream(UnmaskedPart.values())
                .filter(unmaskedParts::contains)
                .map(SaveWarnings::unmaskedPartName)
                .toList();
        if (names.isEmpty()) {
            return "";
        }
        // One name stands alone. Two names give "A ani B". Three names give "A, B ani C": all
        // names but the last are joined with commas, and "ani" goes before the last.
        String list = names.size() == 1 ? names.getFirst()
                : String.join(", ", names.subList(0, names.size() - 1))
                + " ani " + names.getLast();
        // The switch has no default, so a null savedCopy throws NullPointerException, and a new
        // SavedCopy constant would need a case.
        return "Ta wersja programu nie anonimizuje " + list + switch (savedCopy) {
            case SAVED -> ": sprawdź je w zapisanej kopii.";
            case NOT_SAVED -> ".";
        };
    }

    /** All warnings for a document, one per line. */
    public static String documentWarnings(
            DocumentType type, Set<UnmaskedPart> unmaskedParts, Edition edition
    ) {
        // SavedCopy.of decides from the edition and the type whether a copy is written, and that
        // choice picks the type warning.
        return String.join("\n", collectWarnings(type, unmaskedParts, SavedCopy.of(edition, type)));
    }

    private static List<String> collectWarnings(
            DocumentType type, Set<UnmaskedPart> unmaskedParts, SavedCopy savedCopy
    ) {
        List<String> warnings = new ArrayList<>();
        String unmasked = unmaskedPartsText(unmaskedParts, savedCopy);
        if (!unmasked.isEmpty()) {
            warnings.add(unmasked);
        }
        // At most one type warning is added, after the sentence about parts that are not
        // anonymized.
        copyTypeWarning(type, savedCopy).ifPresent(warnings::add);
        return warnings;
    }

    /** The beta warning for a saved copy, or the demo warning for a DOCX copy that was not saved. */
    private static Optional<String> copyTypeWarning(DocumentType type, SavedCopy savedCopy) {
        // A saved copy gets the beta warning of its type. When no copy is saved, only DOCX gets
        // the demo warning, and every other type gets no type warning.
        return switch (savedCopy) {
            case SAVED -> betaTypeWarning(type);
            case NOT_SAVED -> type == DocumentType.DOCX
                    ? Optional.of(demoWordWarning)
                    : Optional.empty();
        };
    }

    private static Optional<String> betaTypeWarning(DocumentType type) {
        // requireNonNull names the argument in the exception message instead of letting the switch
        // throw without one.
        return switch (Objects.requireNonNull(type, "type")) {
            case DOCX -> Optional.of(wordBetaWarning);
            case TXT -> Optional.of(txtBetaWarning);
            // Every type other than DOCX and TXT has no beta warning. Without a default, a new
            // DocumentType constant stops compilation until it is placed in a case.
            case PDF, IMAGE, CSV, XLSX, UNKNOWN -> Optional.empty();
        };
    }

    /**
     * True only for DOCX and TXT, the two types that betaTypeWarning maps to a text.
     */
    public static boolean hasBetaWarning(DocumentType type) {
        return betaTypeWarning(type).isPresent();
    }

    private static String unmaskedPartName(UnmaskedPart part) {
        return switch (part) {
            case IMAGES -> "obrazów";
            case CHART_DATA -> "danych wykresów";
            case PEOPLE_IN_PROPERTIES -> "nazwisk we właściwościach pliku";
        };
    }

    public static String encodingName(TxtEncoding encoding) {
        return switch (encoding) {
            case UTF_8 -> "UTF-8";
            // Both UTF-16 byte orders show the same name, since the user chooses an encoding, not
            // a byte order.
            case UTF_16_LITTLE_ENDIAN, UTF_16_BIG_ENDIAN -> "UTF-16";
            case WINDOWS_1250 -> "Windows-1250";
            case ISO_8859_2 -> "ISO-8859-2";
        };
    }

    public static String reopenEncodingQuestion(TxtEncoding encoding) {
        return "Otworzyć plik ponownie z kodowaniem " + encodingName(encoding) + "?";
    }

    public static String unmaskableSpotsWarning(int spots) {
        // Singular only for exactly 1; any other count, including 0, uses "N zatwierdzonych
        // miejsc".
        String what = spots == 1 ? "1 zatwierdzonego miejsca" : spots + " zatwierdzonych miejsc";
        return "Nie da się zamaskować " + what + " w tym pliku."
                + " Odznacz je albo popraw plik i otwórz go ponownie.";
    }

    /** Replacement and save notices of the document, followed by the beta warning of its type. */
    public static List<String> entityWarnings(DocumentType type, DocumentEntity entity) {
        // Renders notices with saveNoticeWithHint, so kept comments also carry the metadata hint.
        // The beta warning of the type is then added with no edition check.
        List<String> warnings = replacementNoticesWith(entity.getMaskReplacement(),
                entity.getSaveNotices(), SaveNoticeMessages::saveNoticeWithHint);
        betaTypeWarning(type).ifPresent(warnings::add);
        return List.copyOf(warnings);
    }

    public static List<String> replacementNotices(MaskReplacement replacement, List<SaveNotice> saveNotices) {
        // Uses plain saveNoticeText, so unlike entityWarnings no hint is added and no beta warning
        // follows.
        return List.copyOf(replacementNoticesWith(replacement, saveNotices, SaveNoticeMessages::saveNoticeText));
    }

    private static List<String> replacementNoticesWith(
            MaskReplacement replacement, List<SaveNotice> saveNotices,
            Function<SaveNotice, String> render
    ) {
        List<String> warnings = new ArrayList<>();
        // The replacement notice, when there is one, always comes before the save notices.
        replacementWarning(replacement).ifPresent(warnings::add);
        saveNotices.stream().map(render).forEach(warnings::add);
        return warnings;
    }

    public static List<String> projectFileNotices(ProjectFileRecord file) {
        List<String> warnings = new ArrayList<>(
                replacementNotices(file.maskReplacement(), file.saveNotices()));
        // A project file was saved, so the warnings of a saved copy apply.
        warnings.addAll(collectWarnings(typeFromFileName(file.outputName()), file.unmaskedParts(), SavedCopy.SAVED));
        return List.copyOf(warnings);
    }

    /** Document type from the output file name; unknown when there is no name. */
    private static DocumentType typeFromFileName(String outputName) {
        return outputName == null ? DocumentType.UNKNOWN : DocumentTypes.typeOf(new File(outputName));
    }

    public static Optional<String> replacementNotice(DocumentEntity entity) {
        return replacementWarning(entity.getMaskReplacement());
    }

    /** The character replacement notice, when the file encoding is known. */
    public static Optional<String> replacementWarning(MaskReplacement replacement) {
        // A document without a replacement record gets no notice.
        if (replacement == null) {
            return Optional.empty();
        }
        // An empty knownEncoding also gives no notice, since the sentence needs the encoding name.
        return replacement.knownEncoding()
                .map(encoding -> replacementMismatchText(replacement.requested(), replacement.used(), encodingName(encoding)));
    }

    public static String replacementMismatchText(int requested, int used, String encodingName) {
        // Character.toString(int) takes a code point, so requested and used can be characters
        // outside the Basic Multilingual Plane; for example, 65 gives "A".
        return "Zamiast „" + Character.toString(requested) + "” użyto „"
                + Character.toString(used) + "”, bo kodowanie pliku ("
                + encodingName + ") nie ma tego znaku.";
    }
}
