package ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice;

/**
 * Notice texts built around the name of the file they are about.
 */
public final class NoticeTexts {

    private NoticeTexts() {
    }

    /**
     * The notice of a scan stopped because memory ran out, e.g. "Nie można przeskanować pliku
     * „umowa.pdf”: zabrakło pamięci komputera. …".
     */
    public static String outOfMemory(String fileName) {
        // The name is inserted as is; a null name shows as "null".
        return "Nie można przeskanować pliku „" + fileName + "”: " + ErrorMessages.outOfMemoryDetail;
    }
}
