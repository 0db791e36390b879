/*
 * The possible outcomes of opening a file for review. The screen controller branches on each
 * variant, and ReturnedToQueue carries the reason and an input name for its notice.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.review;

import ai.torlavio.solutions.torlavio.sweeper.service.project.ReviewReturn;

public sealed interface ReviewOpening {
  record Opened() implements ReviewOpening {}
  record NotOpened() implements ReviewOpening {}
  record MemoryRanOut() implements ReviewOpening {}
  record ReturnedToQueue(ReviewReturn why, String inputName) implements ReviewOpening {}
  record MovedToErrors() implements ReviewOpening {}
  record NoLongerInReview() implements ReviewOpening {}
}
