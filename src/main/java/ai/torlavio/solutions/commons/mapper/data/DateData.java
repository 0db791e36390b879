/*
 * Holds a date as separate year, month and day strings, kept exactly as given without parsing, and
 * bound to XML field by field.
 */
package ai.torlavio.solutions.commons.mapper.data;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
public final class DateData implements Data {
    private String year;
    private String month;
    private String day;

    @Override
    public String toString() {
        // Joins the parts in year, month, day order and drops null or blank ones. So year "2020",
        // month null and day " 5 " give "2020 5".
        return Stream.of(year, month, day)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(" ")); // Usando espaço como separador
    }
}
