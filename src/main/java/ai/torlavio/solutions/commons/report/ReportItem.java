/*
 * Empty serializable class with no fields or methods of its own.
 */
package ai.torlavio.solutions.commons.report;

import java.io.Serializable;

public class ReportItem implements Serializable {
}
