/*
 * Sorts FileProcessingOutcome objects so the highest risk value comes first, and among equal risks
 * the highest score comes first. compare only casts its two arguments and hands them to
 * compareOutcomes.
 */
package ai.torlavio.solutions.commons.file.storage;

import java.util.Comparator;

/** Orders outcomes by descending risk, then by descending score. */
public class FileProcessingOutcomeComparator implements Comparator {
  /**
   * Example: risks 2 and 3 give Integer.compare(3, 2) = 1, so the risk-3 outcome sorts first.
   * Equal risks with scores 0.4 and 0.9 give Double.compare(0.9, 0.4) = 1, so the 0.9 outcome
   * sorts first. Both outcomes need a hit item and a risk.
   */
  public int compareOutcomes(FileProcessingOutcome o1, FileProcessingOutcome o2) {

    final double score1 = o1.getHitItem().getScore();
    final double score2 = o2.getHitItem().getScore();

    if (o1.getHitItem().getRisk().getValue() == o2.getHitItem().getRisk().getValue()) {
      return Double.compare(score2, score1);
    } else {
      return Integer.compare(
          o2.getHitItem().getRisk().getValue(), o1.getHitItem().getRisk().getValue());
    }
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareOutcomes((FileProcessingOutcome) o1, (FileProcessingOutcome) o2);
  }
}
