/*
 * Sealed marker for the four data shapes a Hit can carry, each written under its own element name.
 */
package ai.torlavio.solutions.commons.mapper.data;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "data")
@XmlAccessorType(XmlAccessType.FIELD)
public sealed interface Data permits AddressData, IdData, FullNameData, DateData {
}
