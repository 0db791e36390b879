/*
 * Pairs a PiType with an integer count as one XML counter element. Lombok supplies the no-argument
 * constructor JAXB needs and an all-fields constructor.
 */
package ai.torlavio.solutions.commons.mapper.data;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@XmlRootElement(name = "counter")
@XmlAccessorType(XmlAccessType.FIELD)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Counters {
    private PiType type;
    /**
     * A primitive int, so an unset count reads as zero.
     */
    private int count;
}
