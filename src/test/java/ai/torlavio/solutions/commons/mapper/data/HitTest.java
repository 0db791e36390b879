/*
 * Checks that a Hit holding each of four Data kinds comes back from a JAXB marshal and unmarshal
 * with the same concrete class and the same toString text.
 */
package ai.torlavio.solutions.commons.mapper.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

class HitTest {

    @Test
    void dataOfEachTypeComesBackAfterXmlRoundTrip() throws Exception {
        DateData date = new DateData();
        date.setYear("1990");
        FullNameData name = new FullNameData();
        name.setFirstNames(List.of("Anna"));
        name.setLastNames(List.of("Nowak"));
        IdData id = new IdData();
        id.setId("ABC123456");
        AddressData address = new AddressData();
        address.setCity("Lodz");
        // The context is built from Hit.class alone, so every Data subtype must be reachable from
        // Hit's mapping for the round trip to keep its class.
        JAXBContext context = JAXBContext.newInstance(Hit.class);
        for (Data data : List.of(date, name, id, address)) {
            StringWriter xml = new StringWriter();
            context.createMarshaller().marshal(Hit.builder().data(data).build(), xml);
            Hit read = (Hit) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
            // Comparing the class catches a subtype read back as another type, and comparing
            // toString catches values lost on the way, as far as toString shows them.
            assertEquals(data.getClass(), read.getData().getClass());
            assertEquals(data.toString(), read.getData().toString());
        }
    }
}
