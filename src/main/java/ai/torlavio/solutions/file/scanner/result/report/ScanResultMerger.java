package ai.torlavio.solutions.file.scanner.result.report;

import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.file.scanner.result.scan.SensitiveDataSearch;
import ai.torlavio.solutions.file.scanner.result.search.PersonalSearch;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class ScanResultMerger {

    /**
     * Merges newScanResult into finalResult in place and returns finalResult. Scan times are
     * summed and messages are appended. Both search results are merged by the methods below, which
     * mutate the objects held by finalResult.
     */
    public static FileScanResult mergeScanResults(FileScanResult finalResult, FileScanResult newScanResult) {
        //total time merge
        finalResult.setScanTime(finalResult.getScanTime()+newScanResult.getScanTime());
        //anal message merge
        finalResult.getExceptionInfos().addAll(newScanResult.getExceptionInfos());
        //orzeczenie merge
        finalResult.setSensitiveDataSearch(mergeSensitiveData(finalResult.getSensitiveDataSearch(), newScanResult.getSensitiveDataSearch()));
        //poufne merge
        finalResult.setPersonalSearch(mergePersonal(finalResult.getPersonalSearch(), newScanResult.getPersonalSearch()));

        return finalResult;
    }

    /**
     * The result class keeps the maximum of the two. The score, hits and texts of the final result
     * are not merged here.
     */
    public static SensitiveDataSearch mergeSensitiveData (SensitiveDataSearch finalSensitiveDataSearch, SensitiveDataSearch newSensitiveDataSearch) {
        //document structure
        if(newSensitiveDataSearch.getDocumentStructure() != null && !newSensitiveDataSearch.getDocumentStructure().equals("nierozpoznany")) {
            // Document structures are replaced, not combined, and only when the new part's
            // structure is present and not "nierozpoznany". So the last recognised part wins.
            finalSensitiveDataSearch.setDocumentStructures(newSensitiveDataSearch.getDocumentStructures());
        }

        //result class merge if necessary
        if(finalSensitiveDataSearch.getResultClass() < newSensitiveDataSearch.getResultClass()) {
            // Keeps the higher class. For example, classes 1 and 3 merge to 3, whatever order the
            // parts arrive in.
            finalSensitiveDataSearch.setResultClass(newSensitiveDataSearch.getResultClass());
        }

        return finalSensitiveDataSearch;
    }

    /**
     * putAll overwrites an existing hit key with the new part's value. Word counts are summed. The
     * class keeps the maximum, and the score is left unchanged.
     */
    public static PersonalSearch mergePersonal (PersonalSearch finalPersonalSearch, PersonalSearch newPersonalSearch) {
        //hits merge
        finalPersonalSearch.getWords().putAll(newPersonalSearch.getWords());
        //words merge
        finalPersonalSearch.addWordCount(newPersonalSearch.getWordCount());
        //result class merge if necessary
        if(finalPersonalSearch.getResultClass() < newPersonalSearch.getResultClass()) {
            finalPersonalSearch.setResultClass(newPersonalSearch.getResultClass());
        }

        return finalPersonalSearch;
    }
}
