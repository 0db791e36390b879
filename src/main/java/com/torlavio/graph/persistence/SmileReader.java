/*
 * Loads a Bayesian network from an xdsl XML file whose root element is smile and builds a Network
 * from it. loadXdsl parses the file with external DTD and schema access turned off and reads the
 * root id and properties. It then builds each node from the first nodes section in file order,
 * sending cpt elements to parseCpt and noisymax elements to parseNoisyMax. Both helpers turn the
 * file's number lists into doubles and reorder them from the file's parent order into the order
 * the node reports through getParents. An optional genie section is read last, after every node
 * exists, to attach visual and descriptive Info properties.
 */
package com.torlavio.graph.persistence;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Info;
import com.torlavio.graph.Network;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SmileReader {

    /**
     * Decimal scale used by stringToDoubleList: every parsed number is rounded to 15 digits after
     * the point before it becomes a double.
     */
    private static final int CPLUSPLUS_DOUBLE_PRECISION = 15;

    /**
     * Only static members, so instances are never needed.
     */
    private SmileReader() {
    }

    /**
     * Returns a new Network built from the whole file. Malformed structure is reported as
     * IllegalStateException, and IOException from reading the file reaches the caller unchanged.
     */
    public static Network loadXdsl(Path fileName) throws IOException {
        DocumentBuilderFactory documentBuilderFactory;
        DocumentBuilder documentBuilder;
        Document myDoc;

        // The JDK parser: a Xerces found on the classpath refuses the access attributes set below
        documentBuilderFactory = DocumentBuilderFactory.newDefaultInstance();
        Network net = new Network();

        try {
            documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // block resolution of external DTDs and entities
            documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // An empty string allows no protocol, so external schemas are not fetched either.
            documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            myDoc = documentBuilder.parse(fileName.toFile());
            // Merges adjacent text nodes, so the getFirstChild().getNodeValue() reads in the
            // helpers see an element's text as one node.
            myDoc.getDocumentElement().normalize();
            if (!myDoc.getDocumentElement().getNodeName().equals("smile")) {
                throw new IllegalStateException("Invalid xdsl file format");
            }
            // DOM getAttribute returns an empty string for a missing attribute, so the blank check
            // covers both a missing and an empty id.
            String networkName = myDoc.getDocumentElement().getAttribute("id");
            if (!networkName.isBlank()) {
                net.getInfo().setProperty(Info.PredefinedProperties.NETWORK_NAME, networkName);
            }
            parseNetworkProperties(net, myDoc.getDocumentElement());
            // Searches the whole document, but only the first nodes element found is used.
            NodeList nodesToParse = myDoc.getElementsByTagName("nodes");
            if (nodesToParse == null || nodesToParse.getLength() == 0) {
                throw new IllegalStateException("No nodes in the xdsl model");
            } else {
                nodesToParse = nodesToParse.item(0).getChildNodes();
            }

            // Nodes are built in file order, and the helpers look parent ids up in net, which at
            // that point holds only the nodes read earlier. Whitespace and comment children are
            // skipped. Any element other than cpt or noisymax aborts the whole load.
            for (int i = 0; i < nodesToParse.getLength(); ++i) {
                Node nElement = nodesToParse.item(i);
                if (nElement.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element xmlElement = (Element) nElement;
                switch (xmlElement.getTagName()) {
                    case "cpt":
                        parseCpt(net, xmlElement);
                        break;
                    case "noisymax":
                        parseNoisyMax(net, xmlElement);
                        break;
                    default:
                        throw new IllegalStateException("Nodes of type: "  + xmlElement.getTagName() + " not yet supported.");
                }
            }

            // The genie section is optional. Without it the network is returned with only the
            // structural data.
            NodeList graphicalDefinitions = myDoc.getElementsByTagName("genie");
            Node genieElement;
            if (graphicalDefinitions == null || graphicalDefinitions.getLength() == 0) {
                return net;
            } else {
                genieElement = graphicalDefinitions.item(0);
                // A non-blank genie name replaces the name taken from the root id.
                networkName = ((Element)genieElement).getAttribute("name");
                if (!networkName.isBlank()) {
                    net.getInfo().setProperty(Info.PredefinedProperties.NETWORK_NAME, networkName);
                }
            }
            // This runs after all nodes are added, so parseGenieNode can look each node up by id.
            nodesToParse = genieElement.getChildNodes();

            for (int i = 0; i < nodesToParse.getLength(); ++i) {
                Node nElement = nodesToParse.item(i);
                if (nElement.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element xmlElement = (Element) nElement;
                if (xmlElement.getTagName().equals("node")) {
                    parseGenieNode(net, xmlElement);
                }
                if (xmlElement.getTagName().equals("comment")) {
                    // Only the first child's text is taken as the network description.
                    String networkDescription = xmlElement.getFirstChild().getNodeValue();
                    if (networkDescription != null) {
                        net.getInfo().setProperty(Info.PredefinedProperties.DESCRIPTION, networkDescription);
                    }
                }
                if (xmlElement.getTagName().equals("arcformat")) {
                    // width must be a plain integer. A NumberFormatException from it is not caught
                    // below and ends the load.
                    net.getInfo().addArcFormat(
                            xmlElement.getAttribute("parent"),
                            xmlElement.getAttribute("child"),
                            Integer.parseInt(xmlElement.getAttribute("width")),
                            xmlElement.getAttribute("color")
                    );
                }
            }

            return net;
        } catch (ParserConfigurationException e) {
            // Setup and syntax failures both become IllegalStateException, so callers handle a
            // single exception type for a bad file.
            throw new IllegalStateException("Failed to use xdsl parser");
        } catch (SAXException e) {
            throw new IllegalStateException("Invalid xdsl file format");
        }
    }

    /**
     * Only direct "properties" children of the root are read, but "property" elements are
     * collected at any depth below them. "torlavio_version" sets the network version only when its
     * text is non-blank. Other properties are stored even when their text is blank, and properties
     * without an id are skipped.
     */
    private static void parseNetworkProperties(Network net, Element root) {
        NodeList properties = root.getChildNodes();
        for (int i = 0; i < properties.getLength(); i++) {
            Node nElement = properties.item(i);
            if (nElement.getNodeType() != Node.ELEMENT_NODE || !nElement.getNodeName().equals("properties")) {
                continue;
            }
            Element xmlElement = (Element) nElement;
            NodeList propertyList = xmlElement.getElementsByTagName("property");
            for (int j = 0; j < propertyList.getLength(); j++) {
                // The cast holds because getElementsByTagName returns only elements.
                Element nProperty = (Element) propertyList.item(j);
                String propertyId = nProperty.getAttribute("id");
                if (propertyId != null && !propertyId.isBlank()) {
                    if ("torlavio_version".equals(propertyId)) {
                        if (!nProperty.getTextContent().isBlank()) {
                            net.setVersion(nProperty.getTextContent());
                        }
                    } else  {
                        net.setNetworkProperty(propertyId, nProperty.getTextContent());
                    }
                }
            }
        }
    }

    /**
     * Builds one node from a cpt element. It reads the parent ids, outcome ids, probabilities and
     * optional properties, then adds the node and its arcs and stores the probabilities in engine
     * layout. Probabilities must sit in exactly one element, and at least one state is required.
     */
    private static void parseCpt(BayesianNetwork net, Element xmlElement) {
        final String nodeId = xmlElement.getAttribute("id");
        String[] parentIdList = null;
        List<String> outcomes = new ArrayList<>();
        List<Double> cptEngineLayout;
        HashMap<String, String> properties = null;

        // extract parents
        NodeList parents = xmlElement.getElementsByTagName("parents");
        // Only the first parents element's first text child is read. Ids are split on single
        // spaces, so two spaces in a row give an empty id.
        if (parents.getLength() > 0) {
            Node nParents = parents.item(0).getFirstChild();
            if (nParents != null) {
                final String parentStr = nParents.getNodeValue().trim();
                if (!parentStr.isEmpty()) {
                    parentIdList = parentStr.split(" ");
                }
            }
        }

        // extract probabilities
        NodeList probabilities = xmlElement.getElementsByTagName("probabilities");
        if (probabilities.getLength() == 1) {
            // The probabilities text goes through stringToDoubleList, so tokens must be separated
            // by exactly one space.
            List<Double> cpt = stringToDoubleList(probabilities.item(0).getFirstChild().getNodeValue());
            // extract outcomes
            NodeList states = xmlElement.getElementsByTagName("state");
            // States are collected in document order, and that order fixes each outcome's index.
            if (states.getLength() != 0) {
                for (int i = 0; i < states.getLength(); ++i) {
                    outcomes.add(((Element) states.item(i)).getAttribute("id"));
                }
            } else {
                throw new IllegalStateException("Incorrectly defined states for node " + nodeId);
            }

            // extract properties
            NodeList props = xmlElement.getElementsByTagName("property");
            if (props.getLength() > 0) {
                properties = new HashMap<>();
                // Properties go into a map, so a repeated id keeps only its last value.
                for (int i = 0; i < props.getLength(); ++i) {
                    Element prop = (Element) props.item(i);
                    properties.put(prop.getAttribute("id"), prop.getTextContent());
                }
            }

            // The order matters: arcs and outcomes must exist before cptToEngineLayout runs,
            // because it reads node.getParents() and node.getOutcomesSize().
            com.torlavio.graph.Node node = net.addNode(nodeId);
            if (parentIdList != null) {
                for (int i = parentIdList.length - 1; i >= 0; --i) {
                    net.addArc(parentIdList[i], nodeId);
                }
            }
            node.setOutcomes(outcomes);
            cptEngineLayout = cptToEngineLayout(net, node, parentIdList, cpt);
            node.setCpt(cptEngineLayout);

            if (properties != null) {
                node.setProperties(properties);
            }
        } else {
            throw new IllegalStateException("Incorrectly defined probabilities for node " + nodeId);
        }
    }

    /**
     * Builds one node from a noisymax element. It reads the parent ids, parameters, strengths and
     * states, adds the node and its arcs, and sets the last outcome as the baseline. Parameters
     * and strengths must each sit in exactly one element.
     */
    private static void parseNoisyMax(BayesianNetwork net, Element xmlElement) {
        final String nodeId = xmlElement.getAttribute("id");
        String[] parentIdList = null;
        List<String> outcomes = new ArrayList<>();
        List<Integer> strengths;
        HashMap<String, String> properties = null;

        // extract parents
        NodeList parents = xmlElement.getElementsByTagName("parents");
        if (parents.getLength() > 0) {
            Node nParents = parents.item(0).getFirstChild();
            if (nParents != null) {
                final String parentStr = nParents.getNodeValue().trim();
                if (!parentStr.isEmpty()) {
                    parentIdList = parentStr.split(" ");
                }
            }
        }

        // extract parameters
        NodeList parameters = xmlElement.getElementsByTagName("parameters");
        if (parameters.getLength() == 1) {
            List<Double> parametersArr = stringToDoubleList(parameters.item(0).getFirstChild().getNodeValue());
            // extract strengths
            NodeList strengthsNode = xmlElement.getElementsByTagName("strengths");
            if (strengthsNode.getLength() == 1) {
                // Strengths must list 0 to n-1 for each parent in file order, where n is that
                // parent's outcome count. For parents with 2 and 3 outcomes the only accepted list
                // is "0 1 0 1 2". Only as many entries as the parents have outcomes in total are
                // read.
                strengths = stringToIntegerList(strengthsNode.item(0).getFirstChild().getNodeValue());
                try {
                    int k = 0;
                    // requireNonNull throws NullPointerException when the element lists no
                    // parents. The catch below handles only IllegalStateException, so that case is
                    // not rewrapped.
                    for (int i = 0; i < Objects.requireNonNull(parentIdList).length; i++) {
                        for (int j = 0; j < net.getNode(parentIdList[i]).getOutcomesSize(); j++) {
                            if (strengths.get(k) == j) {
                                k++;
                            } else {
                                throw new IllegalStateException();
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    throw new IllegalStateException("Incorrectly defined strengths for node " +
                            nodeId + ": " + strengths +
                            " It should by increasing numbers for every node");
                }
            } else {
                throw new IllegalStateException("Incorrectly defined strengths for node: " + nodeId);
            }

            // extract outcomes
            NodeList states = xmlElement.getElementsByTagName("state");
            if (states.getLength() != 0) {
                for (int i = 0; i < states.getLength(); ++i) {
                    outcomes.add(((Element) states.item(i)).getAttribute("id"));
                }
            } else {
                throw new IllegalStateException("new com.torlavio.graph.Node(nodeId, com.torlavio.graph.Node.DistributionType.NOISYMAX), net," +
                        "Incorrectly defined states for node " + nodeId);
            }

            // Unlike parseCpt, arcs are added in the same order the parents are listed.
            com.torlavio.graph.Node node = net.addNode(nodeId, com.torlavio.graph.Node.DistributionType.NOISYMAX);
            for (String s : parentIdList) {
                net.addArc(s, nodeId);
            }

            // extract properties
            NodeList props = xmlElement.getElementsByTagName("property");
            if (props.getLength() > 0) {
                properties = new HashMap<>();
                for (int i = 0; i < props.getLength(); ++i) {
                    Element prop = (Element) props.item(i);
                    properties.put(prop.getAttribute("id"), prop.getTextContent());
                }
            }

            node.setOutcomes(outcomes);
            // The baseline is the index of the last state read, so with states a, b, c it is 2.
            node.setBaselineOutcome(outcomes.size() - 1);
            // Runs after arcs and outcomes are set, because the reorder reads node.getParents()
            // and node.getOutcomesSize().
            node.setDistributionParameters(noisyMaxToEngineOrder(
                    net,
                    node,
                    parentIdList,
                    parametersArr));

            if (properties != null) {
                node.setProperties(properties);
            }
        } else {
            throw new IllegalStateException("Incorrectly defined parameters for node.");
        }
    }

    /**
     * Rewrites a cpt from file order into the engine's order. In the file, each row of
     * outcomesCount values is one parent combination, with the last listed parent varying fastest.
     * In the result, each parent's index is weighted by a stride built from the order of
     * node.getParents(). With no parents, or when the size does not match, the input list is
     * returned unchanged.
     */
    private static List<Double> cptToEngineLayout(BayesianNetwork net, com.torlavio.graph.Node node, String[] parentIdList, List<Double> cptRaw) {
        // no parents - no change needed
        if (parentIdList == null) {
            return cptRaw;
        }
        final int outcomesCount = node.getOutcomesSize();

        // map id of each parent to its stride in the engine layout
        Map<String, Integer> parentValuesCount = new HashMap<>();
        // Strides grow as a product. For 2 outcomes and getParents order A (2 states) then B (3
        // states), A has stride 2, B has stride 4, and the total is 12.
        int elementsInCptEngineLayout = outcomesCount;
        for (com.torlavio.graph.Node parent : node.getParents()) {
            parentValuesCount.put(parent.getLabel(), elementsInCptEngineLayout);
            elementsInCptEngineLayout *= parent.getOutcomesSize();
        }
        // if the size of cpt is not correct return the original one
        if (cptRaw.size() != elementsInCptEngineLayout) {
            return cptRaw;
        }

        int[] parentsSizes = new int[parentIdList.length];
        int[] parentsStrides = new int[parentIdList.length];

        for (int i = 0; i < parentIdList.length; i++) {
            parentsSizes[i] = net.getNode(parentIdList[i]).getOutcomesSize();
            parentsStrides[i] = parentValuesCount.get(parentIdList[i]);
        }

        Double[] result = new Double[elementsInCptEngineLayout];

        // Each file row index is split into per-parent digits, last parent first. With the example
        // above and file order A, B, row 1 gives B digit 1 and A digit 0, so it lands at offset 4.
        // Row 3 gives B digit 0 and A digit 1, so it lands at offset 2.
        for (int parentRow = 0; parentRow < elementsInCptEngineLayout / outcomesCount; parentRow++) {

            int currentRow = 0;
            int help = parentRow;
            for (int i = parentIdList.length - 1; i >= 0; i--) {
                currentRow += (help % parentsSizes[i]) * parentsStrides[i];
                help = help / parentsSizes[i];
            }

            // copy probabilities
            for (int i = 0; i < outcomesCount; i++) {
                result[currentRow + i] = cptRaw.get(parentRow * outcomesCount + i);
            }
        }

        // Arrays.asList gives a fixed-size list backed by the array.
        return Arrays.asList(result);
    }

    /**
     * Reorders noisy-max parameters from file parent order into getParents order. The file holds
     * one block of parentOutcomes times outcomesCount values per parent, followed by one leak
     * block of outcomesCount values. When the size does not match, the input is returned
     * unchanged.
     */
    private static List<Double> noisyMaxToEngineOrder(BayesianNetwork net, com.torlavio.graph.Node node, String[] parentIdList, List<Double> noisyMaxRaw) {
        final int outcomesCount = node.getOutcomesSize();
        Map<String, Integer> parentInputsOffset = new HashMap<>();
        int elementsPerSpecificSmileOrder = 0;
        int currentParent = 0;
        // Records where each parent's block starts. For 2 outcomes with parents A (2) and B (3), A
        // starts at 0 and B at 4, and the expected size is 10 plus 2 leak values, 12 in all.
        for (String parent : parentIdList) {
            parentInputsOffset.put(parent, elementsPerSpecificSmileOrder);
            elementsPerSpecificSmileOrder += net.getNode(parent).getOutcomesSize() * outcomesCount;
        }

        // if the size of parameters is not correct return the original one
        if (noisyMaxRaw.size() != elementsPerSpecificSmileOrder + outcomesCount) {
            return noisyMaxRaw;
        }

        List<Double> result = new ArrayList<>(noisyMaxRaw.size());
        // Copies blocks in getParents order. If that order is B then A, the result is raw[4..10),
        // raw[0..4), then the leak.
        for (com.torlavio.graph.Node parent : node.getParents()) {
            currentParent = parentInputsOffset.get(parent.getLabel());
            result.addAll(noisyMaxRaw.subList(
                    currentParent,
                    currentParent + parent.getOutcomesSize() * outcomesCount));
        }

        // leaky
        result.addAll(noisyMaxRaw.subList(elementsPerSpecificSmileOrder,
                elementsPerSpecificSmileOrder + outcomesCount));
        return result;
    }

    /**
     * Copies visual and descriptive data from a genie node element onto the matching network
     * node's Info. The node must already exist from the nodes section. Exactly one position
     * descendant is required, otherwise the load fails. Every other part is optional and read only
     * when it occurs exactly once.
     */
    private static void parseGenieNode(BayesianNetwork net, Element xmlElement) {
        final String nodeId = xmlElement.getAttribute("id");
        NodeList positions = xmlElement.getElementsByTagName("position");
        if (positions.getLength() == 1) {
            String position = positions.item(0).getFirstChild().getNodeValue();
            net.getNode(nodeId).getInfo().setProperty(Info.PredefinedProperties.NODE_VISUAL_POSITION, position);

            NodeList comments = xmlElement.getElementsByTagName("comment");
            if (comments.getLength() == 1) {
                String comment = comments.item(0).getFirstChild().getNodeValue();
                net.getNode(nodeId).getInfo().setProperty(Info.PredefinedProperties.DESCRIPTION, comment);
            }
            NodeList barchart = xmlElement.getElementsByTagName("barchart");
            if (barchart.getLength() == 1) {
                Node nBarchart = barchart.item(0);
                // width and height are stored only when the attribute is present.
                String nodeAttribute = nBarchart.getAttributes().getNamedItem("active").getTextContent();
                if (nodeAttribute != null) {
                    net.getNode(nodeId).getInfo().setProperty(SmileConstants.SMILE_TAG.GENIE_NODE_BARCHART_ACTIVE.name(), nodeAttribute);
                }

                if (nBarchart.getAttributes().getNamedItem("width") != null) {
                    nodeAttribute = nBarchart.getAttributes().getNamedItem("width").getTextContent();
                    if (nodeAttribute != null) {
                        net.getNode(nodeId).getInfo().setProperty(SmileConstants.SMILE_TAG.GENIE_NODE_BARCHART_WIDTH.name(), nodeAttribute);
                    }
                }
                if (nBarchart.getAttributes().getNamedItem("height") != null) {
                    nodeAttribute = nBarchart.getAttributes().getNamedItem("height").getTextContent();
                    if (nodeAttribute != null) {
                        net.getNode(nodeId).getInfo().setProperty(SmileConstants.SMILE_TAG.GENIE_NODE_BARCHART_HEIGHT.name(), nodeAttribute);
                    }
                }
            }
            NodeList interiorNode = xmlElement.getElementsByTagName("interior");
            if (interiorNode.getLength() == 1) {
                String interiorColor = interiorNode.item(0).getAttributes().getNamedItem("color").getTextContent();
                net.getNode(nodeId).getInfo().setProperty(SmileConstants.SMILE_TAG.GENIE_NODE_INTERIOR.name(), interiorColor);
            }
            NodeList nameNode = xmlElement.getElementsByTagName("name");
            if (nameNode.getLength() == 1) {
                // The name is stored under both the genie-specific key and the generic node-name
                // key.
                String name = nameNode.item(0).getTextContent();
                net.getNode(nodeId).getInfo().setProperty(SmileConstants.SMILE_TAG.GENIE_NODE_NAME.name(), name);
                net.getNode(nodeId).getInfo().setProperty(Info.PredefinedProperties.NODE_NAME, name);
            }
            NodeList outlineNode = xmlElement.getElementsByTagName("outline");
            if (outlineNode.getLength() == 1) {
                readAttribute(outlineNode.item(0), "color", net.getNode(nodeId), SmileConstants.SMILE_TAG.GENIE_NODE_OUTLINE);
            }
            NodeList fontNode = xmlElement.getElementsByTagName("font");
            if (fontNode.getLength() == 1) {
                Node nFont = fontNode.item(0);
                readAttribute(nFont, "color", net.getNode(nodeId), SmileConstants.SMILE_TAG.GENIE_NODE_FONT_COLOR);
                readAttribute(nFont, "name", net.getNode(nodeId), SmileConstants.SMILE_TAG.GENIE_NODE_FONT_NAME);
                readAttribute(nFont, "size", net.getNode(nodeId), SmileConstants.SMILE_TAG.GENIE_NODE_FONT_SIZE);
            }
        } else {
            throw new IllegalStateException("Incorrectly defined parameters for node " + nodeId);
        }
    }

    /**
     * Copies one attribute into node Info under the tag's enum name, and does nothing when the
     * attribute is absent.
     */
    private static void readAttribute(Node element, String attribute, com.torlavio.graph.Node node, SmileConstants.SMILE_TAG property) {
        Node nAttribute = element.getAttributes().getNamedItem(attribute);
        if (nAttribute != null) {
            node.getInfo().setProperty(property.name(), nAttribute.getTextContent());
        }
    }

    /**
     * Tokens must be separated by exactly one space, with no leading or trailing whitespace. An
     * empty token makes BigDecimal throw NumberFormatException. HALF_DOWN sends exact ties down,
     * so 0.1234567890123455 becomes 0.123456789012345 while 0.1234567890123456 becomes
     * 0.123456789012346.
     */
    private static List<Double> stringToDoubleList(String str) {
        List<Double> result = new ArrayList<>();
        String[] allSubstrings = str.split(" ");
        for (String oneSubstring : allSubstrings) {
            result.add(
                    new BigDecimal(oneSubstring)
                            .setScale(CPLUSPLUS_DOUBLE_PRECISION, RoundingMode.HALF_DOWN)
                            .doubleValue());
        }
        return result;
    }

    /**
     * Uses the same single-space splitting as stringToDoubleList. A token that is not a plain int
     * throws NumberFormatException.
     */
    private static List<Integer> stringToIntegerList(String str) {
        List<Integer> result = new ArrayList<>();
        String[] allSubstrings = str.split(" ");
        for (String oneSubstring : allSubstrings) {
            result.add(Integer.parseInt(oneSubstring));
        }
        return result;
    }
}
