/*
 * Turns a BayesianNetwork into an XDSL-style XML tree under a "smile" root and writes it,
 * indented, to a file. writeToFile builds the tree in a fixed order: root attributes, optional
 * network properties, one model element per node (cpt or noisymax), then a "genie" extension block
 * with per-node display data and optional arc formats. Node positions come from each node's stored
 * visual position or, when none is stored, from the layered layout computed by estimateLayout. The
 * layout and position arrays are indexed by each node's getIndex() and sized by the node count.
 * All members are static, and the private constructor prevents instances.
 */
package com.torlavio.graph.persistence;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Info;
import com.torlavio.graph.Node;
import com.torlavio.graph.algorithms.TopologicalSort;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SmileWriter {
    private static final String STRING_COLOR = "color";
    private static final String XDSL_FORMAT_VERSION = "1.0";
    private static final String DEFAULT_NETWORK_ID = "Torlavio";
    /**
     * Layout geometry in pixels: each estimated node box is 64 by 25, offset from the top-left by
     * the margin, with columns 120 apart and rows (one per depth level) 90 apart.
     */
    private static final int NODE_WIDTH = 64;
    private static final int NODE_HEIGHT = 25;
    private static final int LAYOUT_MARGIN = 40;
    private static final int LAYOUT_COLUMN_SPACING = 120;
    private static final int LAYOUT_ROW_SPACING = 90;

    private SmileWriter() {
        //static methods
    }

    /**
     * Rejects a null path or network up front; parser-configuration and transform failures are
     * rethrown as IllegalStateException, so callers see one unchecked exception type for any write
     * failure.
     */
    public static void writeToFile(Path fileName, BayesianNetwork net) {
        if (fileName == null) throw new IllegalArgumentException("File name is null.");
        if (net == null) throw new IllegalArgumentException("Network is null.");

        final var documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            final var b = documentBuilderFactory.newDocumentBuilder();
            final var document = b.newDocument();
            final var networkName = net.getInfo().getProperty(Info.PredefinedProperties.NETWORK_NAME);

            final var nPreambule = document.createElement("smile");
            nPreambule.setAttribute("version", XDSL_FORMAT_VERSION);
            // The id attribute gets the sanitized identifier, while the genie "name" below keeps
            // the raw network name, so both forms of the name are written.
            nPreambule.setAttribute("id", toIdentifier(networkName));
            nPreambule.setAttribute("numsamples", "10000");
            nPreambule.setAttribute("discsamples", "10000");
            document.appendChild(nPreambule);
            // Called before the nodes element is appended, so a properties element, when present,
            // precedes "nodes" under the root.
            writeNetworkProperties(net, document, nPreambule);

            final var nodesElement = document.createElement("nodes");
            nPreambule.appendChild(nodesElement);
            // Model definitions are written in getAllNodes() order, and each refers to its parents
            // by label only.
            for (Node n : net.getAllNodes()) {
                processNode(n, document, nodesElement);
            }

            final var nExt = document.createElement("extensions");
            nPreambule.appendChild(nExt);
            final var nEditor = document.createElement("genie");
            nEditor.setAttribute("version", "1.0");
            nEditor.setAttribute("app", "Torlavio 1.0");
            nEditor.setAttribute("name", networkName == null || networkName.isBlank()
                    ? DEFAULT_NETWORK_ID : networkName);
            nEditor.setAttribute("faultnameformat", "user");
            nExt.appendChild(nEditor);
            final var description = net.getInfo().getProperty(Info.PredefinedProperties.DESCRIPTION);
            if (description != null) {
                final var nComment = document.createElement("comment");
                nComment.appendChild(document.createTextNode(description.trim()));
                nEditor.appendChild(nComment);
            }
            // Computed once before the loop because every genie node looks up its fallback
            // position by index in this shared array.
            final var estimatedPositions = estimateLayout(net);

            for (Node n : net.getAllNodes()) {
                processGenieNode(n, document, nEditor, estimatedPositions);
            }
            // Arc formats are optional; a null list means no arcformat elements are written.
            if (net.getInfo().getArcFormats() != null) processArcFormat(net, document, nEditor);

            final var transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            final var transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This output property is recognised by the JDK's built-in transformer and sets four
            // spaces per nesting level.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            final var source = new DOMSource(document);
            final var result = new StreamResult(fileName.toFile());

            transformer.transform(source, result);

        } catch (ParserConfigurationException | TransformerException ex) {
            throw new IllegalStateException("Failed to create xdsl file");
        }
    }

    /**
     * Gathers the network version plus every network property with a non-null value into one
     * ordered map and writes them as property elements; if nothing remains, no properties element
     * is created at all.
     */
    private static void writeNetworkProperties(BayesianNetwork net, Document document, Element root) {
        var allProperties = new LinkedHashMap<String, String>();
        var networkVersion = net.getVersion();
        // The network version is stored under the reserved key torlavio_version; a same-named entry
        // in the network properties is skipped below so it cannot override or duplicate it.
        // LinkedHashMap keeps the version first and the rest in iteration order.
        if (networkVersion != null && !networkVersion.isBlank()) allProperties.put("torlavio_version", networkVersion);
        for (var propertyEntry : net.getNetworkProperties().entrySet()) {
            if ("torlavio_version".equals(propertyEntry.getKey()) || propertyEntry.getValue() == null) continue;
            allProperties.put(propertyEntry.getKey(), propertyEntry.getValue());
        }
        if (allProperties.isEmpty()) return;

        var properties = document.createElement("properties");
        for (var propertyEntry : allProperties.entrySet()) {
            var property = document.createElement("property");
            property.setAttribute("id", propertyEntry.getKey());
            property.appendChild(document.createTextNode(propertyEntry.getValue()));
            properties.appendChild(property);
        }
        root.appendChild(properties);
    }

    /**
     * Reads a SMILE tag from the node's info by its enum name; null or blank values both yield the
     * fallback, e.g. a blank font size becomes "8".
     */
    private static String genieProperty(Node node, SmileConstants.SMILE_TAG tag, String fallback) {
        var value = node.getInfo().getProperty(tag.name());
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Returns the first argument that is neither null nor blank; if none qualifies, the last
     * argument is returned as is, even if it is null or blank. Calling it with no arguments would
     * throw ArrayIndexOutOfBoundsException, so callers always pass at least one value.
     */
    private static String firstNonBlank(String... values) {
        for (var  value : values) {
            if (value != null && !value.isBlank()) return value;
        }
        return values[values.length - 1];
    }

    /**
     * Builds an identifier from the name: each character outside ASCII letters, digits and
     * underscore becomes '_', and an "x" is prefixed unless the first character is a letter.
     * Example: " 2nd net-A " trims to "2nd net-A", becomes "2nd_net_A", then "x2nd_net_A".
     * Non-blank input is never empty after trimming, so charAt(0) is safe.
     */
    private static String toIdentifier(String networkName) {
        if (networkName == null || networkName.isBlank()) return DEFAULT_NETWORK_ID;
        var id = networkName.trim().replaceAll("[^A-Za-z0-9_]", "_");
        if (!Character.isLetter(id.charAt(0))) id = "x" + id;
        return id;
    }

    /**
     * Writes one arcformat element per stored format, copying parent, child and colour as strings
     * and converting the width with String.valueOf.
     */
    private static void processArcFormat(BayesianNetwork net, Document document, Element nEditor) {
        for (Info.Arcformat fmt : net.getInfo().getArcFormats()) {
            var n = document.createElement("arcformat");
            n.setAttribute("parent", fmt.getParent());
            n.setAttribute("child", fmt.getChild());
            n.setAttribute("width", String.valueOf(fmt.getWidth()));
            n.setAttribute(STRING_COLOR, fmt.getColor());
            nEditor.appendChild(n);
        }
    }

    /**
     * Builds the model element for one node: states first, then parents, then the distribution
     * data, then any node properties. Only CPT and noisy-max distributions are handled; anything
     * else throws.
     */
    private static void processNode(Node node, Document document, Element nodes) {
        Element nDefinition = null;
        var nChildren = new ArrayList<Element>();

        if (node.getDistributionType() == Node.DistributionType.CPT) {
            nDefinition = document.createElement("cpt");
            final var nProbabilities = document.createElement("probabilities");
            final var sb = new StringBuilder();
            double sum = 0.;
            final var p = node.getCpt();
            for (int i = 0; i < p.length; i++) {
                sum += p[i];
                // For a node without parents only, the last probability is rewritten so the
                // written row sums to 1. Example: [0.3, 0.3, 0.3] gives sum 0.9 at the last entry,
                // which is written as 0.3 - 0.9 + 1 = 0.4. Nodes with parents are written
                // unchanged.
                if (i == p.length - 1 && sum != 1. && node.getParentsSize() == 0) {
                    sb.append(p[i] - sum + 1.).append(' ');
                } else {
                    sb.append(p[i]).append(' ');
                }
            }

            nProbabilities.appendChild(document.createTextNode(sb.toString().trim()));
            nChildren.add(nProbabilities);
        }

        // Noisy-max parameters are written flat in stored order, and the strengths of all parents
        // are concatenated parent by parent into one space-separated list.
        if (node.getDistributionType() == Node.DistributionType.NOISYMAX) {
            nDefinition = document.createElement("noisymax");
            final var nParameters = document.createElement("parameters");
            final var sb = new StringBuilder();
            final var params = node.getDistributionParameters();
            for (double param : params) sb.append(param).append(' ');
            nParameters.appendChild(document.createTextNode(sb.toString().trim()));
            final var nStrengths = document.createElement("strengths");
            final var sb1 = new StringBuilder();
            for (int i = 0; i < node.getParentsSize(); i++) {
                for (int strength : node.getParentStrengths(i)) {
                    sb1.append(strength).append(' ');
                }
            }
            nStrengths.appendChild(document.createTextNode(sb1.toString().trim()));
            // Strengths are added before parameters, so they appear in that order inside the
            // noisymax element.
            nChildren.add(nStrengths);
            nChildren.add(nParameters);
        }

        // Reached only when the distribution type is neither CPT nor NOISYMAX, since each branch
        // above sets nDefinition.
        if (nDefinition == null) throw new IllegalStateException("Distribution type not supported");

        nDefinition.setAttribute("id", node.getLabel());
        for (var n : node.getOutcomes()) {
            final var nOutcome = document.createElement("state");
            nOutcome.setAttribute("id", n);
            nDefinition.appendChild(nOutcome);
        }
        final var parents = new ArrayList<>(node.getParents());
        // For CPT nodes the parents are listed in reverse of getParents() order, while noisy-max
        // nodes keep the original order; changing this changes which parent the written file lists
        // first.
        if (node.getDistributionType() == Node.DistributionType.CPT) Collections.reverse(parents);
        final var sbParents = new StringBuilder();
        for (var n : parents) {
            sbParents.append(n.getLabel()).append(' ');
        }
        final var sParents = sbParents.toString().trim();
        // Root nodes get no parents element rather than an empty one.
        if (!sParents.isEmpty()) {
            final var nParents = document.createElement("parents");
            nParents.appendChild(document.createTextNode(sParents));
            nDefinition.appendChild(nParents);
        }
        for (var n : nChildren) {
            nDefinition.appendChild(n);
        }
        // Every node property becomes a property element whose id is the key and whose text is the
        // value, appended after the distribution data.
        if (node.getProperties() != null) {
            Map<String, String> properties = node.getProperties();
            var labels = properties.keySet();
            for (String label : labels) {
                final var nProperty = document.createElement("property");
                nProperty.setAttribute("id", label);
                nProperty.setTextContent(properties.get(label));
                nProperty.setNodeValue(properties.get(label));
                nDefinition.appendChild(nProperty);
            }
        }
        nodes.appendChild(nDefinition);
    }

    /**
     * Assigns each node a row equal to its depth, the length of the longest path from any root,
     * and a column equal to its arrival order within that row in getAllNodes() order. Depths are
     * relaxed in topological order, so a parent's depth is final before it is pushed to its
     * children.
     */
    private static String[] estimateLayout(BayesianNetwork net) {
        var allNodes = net.getAllNodes();
        var depth = new int[allNodes.size()];
        for (Node node : TopologicalSort.sort(allNodes)) {
            for (Node child : node.getChildren()) {
                depth[child.getIndex()] = Math.max(depth[child.getIndex()], depth[node.getIndex()] + 1);
            }
        }

        var rowCounts = new HashMap<Integer, Integer>();
        var positions = new String[allNodes.size()];
        for (Node node : allNodes) {
            int row = depth[node.getIndex()];
            // merge returns the updated count for the row, so subtracting 1 gives a zero-based
            // column: the first node in a row gets column 0.
            int column = rowCounts.merge(row, 1, Integer::sum) - 1;
            int left = LAYOUT_MARGIN + column * LAYOUT_COLUMN_SPACING;
            int top = LAYOUT_MARGIN + row * LAYOUT_ROW_SPACING;
            // Position string is "left top right bottom". Example: the third node at depth 2 has
            // column 2, so left = 40 + 2*120 = 280 and top = 40 + 2*90 = 220, giving "280 220 344
            // 245".
            positions[node.getIndex()] = left + " " + top + " " + (left + NODE_WIDTH) + " " + (top + NODE_HEIGHT);
        }

        return positions;
    }

    private static void setNodePosition(Node n, Document document, Element nodeElement, String[] estimatedPositions) {
        var nPosition = document.createElement("position");
        var nodePosition = n.getInfo().getProperty(Info.PredefinedProperties.NODE_VISUAL_POSITION);
        // Only a null stored position falls back to the estimate; any stored string, blank
        // included, is written as is.
        if (nodePosition == null) nodePosition = estimatedPositions[n.getIndex()];
        nPosition.appendChild(document.createTextNode(nodePosition));
        nodeElement.appendChild(nPosition);
    }

    private static void processGenieNode(Node n, Document document, Element nodes, String[] estimatedPositions) {
        final var nodeElement = document.createElement("node");
        nodeElement.setAttribute("id", n.getLabel());

        var nName = document.createElement("name");
        // Display name falls back from the node name, to the genie node name tag, to the label,
        // skipping null or blank values.
        nName.appendChild(document.createTextNode(firstNonBlank(
                n.getInfo().getProperty(Info.PredefinedProperties.NODE_NAME),
                n.getInfo().getProperty(SmileConstants.SMILE_TAG.GENIE_NODE_NAME.name()),
                n.getLabel()
        )));
        nodeElement.appendChild(nName);

        var nInterior = document.createElement("interior");
        // Interior and outline start with fixed default colours that are replaced by any non-null
        // stored value; unlike the font attributes, a blank stored value is not treated as missing
        // here.
        nInterior.setAttribute(STRING_COLOR, "e5f6f7");
        var s = n.getInfo().getProperty(SmileConstants.SMILE_TAG.GENIE_NODE_INTERIOR.name());
        if (s != null) nInterior.setAttribute(STRING_COLOR, s);
        nodeElement.appendChild(nInterior);

        var nOutline = document.createElement("outline");
        nOutline.setAttribute(STRING_COLOR, "000080");
        s = n.getInfo().getProperty(SmileConstants.SMILE_TAG.GENIE_NODE_OUTLINE.name());
        if (s != null) nOutline.setAttribute(STRING_COLOR, s);
        nodeElement.appendChild(nOutline);

        var nFont = document.createElement("font");
        nFont.setAttribute(STRING_COLOR, genieProperty(n, SmileConstants.SMILE_TAG.GENIE_NODE_FONT_COLOR, "000000"));
        nFont.setAttribute("name", genieProperty(n, SmileConstants.SMILE_TAG.GENIE_NODE_FONT_NAME, "Arial"));
        nFont.setAttribute("size", genieProperty(n, SmileConstants.SMILE_TAG.GENIE_NODE_FONT_SIZE, "8"));
        nodeElement.appendChild(nFont);

        setNodePosition(n, document, nodeElement, estimatedPositions);

        // The node comment is trimmed and written only when a description exists, mirroring the
        // network-level comment.
        final var description = n.getInfo().getProperty(Info.PredefinedProperties.DESCRIPTION);
        if (description != null) {
            final var nComment = document.createElement("comment");
            nComment.appendChild(document.createTextNode(description.trim()));
            nodeElement.appendChild(nComment);
        }

        // A barchart element is written only when the active flag is stored; height and width are
        // then added individually when present.
        var p = n.getInfo().getProperty(SmileConstants.SMILE_TAG.GENIE_NODE_BARCHART_ACTIVE.name());
        if (p != null) {
            var nBarchart = document.createElement("barchart");
            nBarchart.setAttribute("active", p);
            p = n.getInfo().getProperty(SmileConstants.SMILE_TAG.GENIE_NODE_BARCHART_HEIGHT.name());
            if (p != null) nBarchart.setAttribute("height", p);
            p = n.getInfo().getProperty(SmileConstants.SMILE_TAG.GENIE_NODE_BARCHART_WIDTH.name());
            if (p != null) nBarchart.setAttribute("width", p);
            nodeElement.appendChild(nBarchart);
        }
        nodes.appendChild(nodeElement);
    }
}
