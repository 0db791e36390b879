/*
 * Three retry cases (custom label, plain, requeue) with three shared label strings as interface
 * constants.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

public sealed interface RetryOption {
    String REQUEUE_LABEL = "Przetwórz ponownie — plik wraca do kolejki";
    String REPROCESS_LABEL = "Przetwórz ponownie";
    String AGAIN_LABEL = "Ponów";

    record CustomRetry(String label) implements RetryOption {}
    record PlainRetry() implements RetryOption {}
    record RequeueRetry() implements RetryOption {}
}
