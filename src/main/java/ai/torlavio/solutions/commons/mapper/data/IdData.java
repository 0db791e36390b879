package ai.torlavio.solutions.commons.mapper.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Data of a hit that is a single identifier (document number, account number and the like).
 */
@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public final class IdData implements Data {
    private String id;

    @Override
    public String toString() {
        // A null id prints as "" and surrounding whitespace is dropped, so this text can differ
        // from getId.
        return id == null ? "" : id.trim();
    }
}
