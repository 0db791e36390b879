package ai.fenvavio.documents.internal.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * The XML parsers of the engine: the JDK's own, whatever else is on the class path, all
 * namespace-aware and with DTDs and external entities off.
 * A StAX reader still reports a DTD as an event, which the callers refuse; the SAX and DOM
 * parsers fail on a DOCTYPE.
 */
public final class XmlFactories {

    /**
     * Xerces feature names, which the JDK parser understands; with a DOCTYPE refused, entity
     * declarations cannot appear at all.
     */
    private static final String DISALLOW_DOCTYPE = "http://apache.org/xml/features/disallow-doctype-decl";
    private static final String EXTERNAL_GENERAL = "http://xml.org/sax/features/external-general-entities";
    private static final String EXTERNAL_PARAMETER = "http://xml.org/sax/features/external-parameter-entities";
    private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /** One shared input factory; StAX factories are safe to share once configured. */
    private static final XMLInputFactory SHARED = newInputFactory();

    private XmlFactories() {
    }

    /** The shared StAX input factory. */
    public static XMLInputFactory inputFactory() {
        return SHARED;
    }

    /** The shared StAX input factory, under its short name. */
    public static XMLInputFactory input() {
        return SHARED;
    }

    /** A fresh StAX input factory: namespace-aware, no DTD support, no external entities. */
    public static XMLInputFactory newInputFactory() {
        // The default factory ignores system properties and service files, so the JDK
        // implementation is used whatever else is on the class path.
        XMLInputFactory factory = XMLInputFactory.newDefaultFactory();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // Entity references come back as their own events instead of being expanded into the text.
        factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.FALSE);
        return factory;
    }

    /** A fresh namespace-aware SAX reader; a configuration failure of the JDK parser is a bug. */
    public static XMLReader newReaderFactory() {
        try {
            return newXmlReader();
        } catch (SAXException e) {
            // Turned unchecked, so callers of this method need not handle a failure that the fixed
            // settings rule out.
            throw new IllegalStateException("The JDK's SAX parser takes these settings", e);
        }
    }

    /** A fresh namespace-aware SAX reader that refuses a DOCTYPE. */
    public static XMLReader newXmlReader() throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            factory.setXIncludeAware(false);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // Any DOCTYPE becomes a fatal parse error; the entity and external DTD switches below
            // stay off in case this one is not applied.
            factory.setFeature(DISALLOW_DOCTYPE, true);
            factory.setFeature(EXTERNAL_GENERAL, false);
            factory.setFeature(EXTERNAL_PARAMETER, false);
            factory.setFeature(LOAD_EXTERNAL_DTD, false);
            // Each call builds a new factory and reader, because a SAX reader must not be used by
            // two threads at once.
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // A configuration failure is wrapped so that callers handle only SAXException.
            throw new SAXException(e);
        }
    }

    /** A fresh namespace-aware DOM builder that refuses a DOCTYPE. */
    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        factory.setXIncludeAware(false);
        // Entity references stay as nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature(DISALLOW_DOCTYPE, true);
        factory.setFeature(EXTERNAL_GENERAL, false);
        factory.setFeature(EXTERNAL_PARAMETER, false);
        factory.setFeature(LOAD_EXTERNAL_DTD, false);
        // An empty protocol list allows no access at all to external DTDs or schemas.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return factory.newDocumentBuilder();
    }

    /** A fresh identity transform with no access to external DTDs or stylesheets. */
    public static Transformer newTransformer() throws TransformerConfigurationException {
        TransformerFactory factory = TransformerFactory.newDefaultInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // No protocol is allowed for external DTDs, or for stylesheets pulled in by import or
        // include.
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        // Without a stylesheet source the transformer copies its input unchanged.
        return factory.newTransformer();
    }
}
