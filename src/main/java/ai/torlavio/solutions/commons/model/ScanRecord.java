/*
 * Holds one scan report entry with Lombok getters, setters and an all-fields constructor, plus a
 * five-argument constructor that leaves description null. Equality compares fileName, reportType,
 * description, createdAt and owner but not contentType. The hash uses only fileName, reportType
 * and createdAt, which stays consistent because equal records share those three.
 */
package ai.torlavio.solutions.commons.model;

import java.util.Calendar;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ScanRecord {

    private String fileName;

    private String reportType;

    private String contentType;

    private String description;

    private Calendar createdAt;

    private String owner;

    /**
     * description stays null with this constructor.
     */
    public ScanRecord(String fileName, String reportType, String contentType, Calendar createdAt, String owner) {
        this.fileName = fileName;
        this.reportType = reportType;
        this.contentType = contentType;
        this.createdAt = createdAt;
        this.owner = owner;
    }

    /**
     * Records that differ only in owner or description share a hash code but are not equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 7;
        result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
        result = prime * result + ((reportType == null) ? 0 : reportType.hashCode());
        result = prime * result + ((createdAt == null) ? 0 : createdAt.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o == null) {
            return false;
        } else if (this.getClass() != o.getClass()) {
            return false;
        } else {
            ScanRecord that = (ScanRecord) o;
            // Calendar equality also compares calendar settings such as time zone, so the same
            // instant in two zones counts as different.
            return Objects.equals(this.fileName, that.fileName) &&
                Objects.equals(this.reportType, that.reportType) &&
                Objects.equals(this.description, that.description) &&
                Objects.equals(this.createdAt, that.createdAt) &&
                Objects.equals(this.owner, that.owner);
        }
    }
}
