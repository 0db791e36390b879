/*
 * Holds an address as eight optional string parts, bound to XML field by field. toString renders
 * the address as one space-separated line.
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
public final class AddressData implements Data {
    private String country;
    private String city;
    private String municipality;
    private String region;
    private String code;
    private String street;
    private String building;
    private String apartment;

    @Override
    public String toString() {
        // Parts join in fixed order from country to apartment, and null or blank parts drop out.
        // So country "BR", city " Recife " and street null give "BR Recife".
        return Stream.of(country, city, municipality, region, code, street, building, apartment)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(" "));
    }
}
