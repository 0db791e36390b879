/*
 * Turns link addresses and link tooltips into LINK_TARGET blocks of the current model, and decides
 * at save time how link markup is written back. For w:hyperlink and other elements with a
 * relationship, apply resolves the r:id relationship and places one block for its target and one
 * for a non-empty tooltip. It then ties those blocks to a bookmark anchor. VML shapes go through
 * applyToHyperlink, which reads href and title instead. Both paths record addresses in a
 * per-context LinkState, whose count grows only in applyToHyperlink. buildChange later keeps,
 * empties or strips the element, depending on whether any of its entries survived.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.internal.docx.shared.Namespaces;
import ai.fenvavio.documents.internal.docx.shared.LinkKeys;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.model.StoredAddress;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Nuorodos: jų adresai ir paaiškinimai saugomi kaip nuorodų tikslų blokai.
 */
public final class HyperlinkHandler implements ElementHandler {

    /** {@code w:hyperlink} elementas. */
    public static final QName hyperlinkName = WordNames.wordQName("hyperlink");

    /** DrawingML nuorodų elementai. */
    public static final List<QName> linkChildNames =
            List.of(
                    new QName(
                            "http://schemas.openxmlformats.org/drawingml/2006/main", "hlinkClick"),
                    new QName(
                            "http://schemas.openxmlformats.org/drawingml/2006/main", "hlinkHover"));

    /**
     * The tooltip attribute is w:tooltip on w:hyperlink and an unqualified tooltip on every other
     * element that takes the relationship path.
     */
    private static final QName tooltipName = WordNames.wordQName("tooltip");
    private static final QName tooltipFallbackName = new QName("tooltip");
    private static final QName anchorName = WordNames.wordQName("anchor");
    private static final String linkRelType = PackageRelationships.targetAttribute.toString();
    private static final QName hrefName = new QName("href");
    private static final QName titleName = new QName("title");
    private static final QName buttonName = new QName("urn:schemas-microsoft-com:office:office", "button");

    /**
     * Change returned for a VML shape whose entries survive: no element-level value, and an empty
     * value for each of href, title and the office-namespace button attribute.
     */
    private static final XmlChange hiddenLinkLook =
            new XmlChange.ElementChange(
                    Optional.empty(),
                    Map.of(
                            hrefName,
                            Optional.empty(),
                            titleName,
                            Optional.empty(),
                            buttonName,
                            Optional.empty()));

    /**
     * Key for the LinkState; getOrCreateState creates the state on first use, so later calls with
     * the same context see the same addresses and count.
     */
    private final StateKey<LinkState> linkStateKey = StateKey.of("link addresses of the part");

    /** Dalyje matyti adresai ir pasikartojančių adresų blokų skaičius. */
    private static final class LinkState {
        /**
         * Addresses seen so far: relationship targets or fallback keys from apply, and href values
         * or fallback keys from applyToHyperlink.
         */
        private final Set<String> addresses = new HashSet<>();
        /**
         * Raised only in applyToHyperlink, by the number of blocks that call wrote when its
         * address was already in addresses.
         */
        private int count;
    }

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    /**
     * Blokų, įrašytų jau anksčiau matytiems adresams, skaičius.
     *
     * @param context konvertavimo kontekstas
     * @return blokų skaičius
     */
    public int linkCount(ConversionContext context) {
        return linkState(context).count;
    }

    private LinkState linkState(ConversionContext context) {
        return context.getOrCreateState(linkStateKey, LinkState::new);
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // VML shapes carry their address in href rather than in a relationship, so they take a
        // separate path.
        if (Namespaces.vmlShapeNames.contains(element.qualifiedName())) {
            applyToHyperlink(element, context);
        } else {
            // A relationship counts only if the r:id attribute is present, resolves for this
            // element, and has a non-empty target; otherwise no target block is placed.
            Optional<Relationship> relationship =
                    element.attributeValue(WordNames.relationshipIdName)
                            .flatMap(relId -> PackageRelationships.findRelationshipById(element, relId, context))
                            .filter(rel -> !rel.target().isEmpty());
            // Without a usable relationship, the address falls back to a key built from the
            // element's part value and position, so a tooltip block still gets an address tied to
            // this element.
            String address = relationship.map(Relationship::target).orElse(FieldKeys.key(element.value(), element.position()));
            linkState(context).addresses.add(address);

            List<Integer> targetIndices = new ArrayList<>();
            // addTarget yields nothing when the placement reused an existing block, so only a
            // newly placed target index joins the bookmark span below.
            relationship.flatMap(rel -> addTarget(element, rel, context)).ifPresent(targetIndices::add);

            // Paaiškinimas saugomas atskiru bloku su tuo pačiu adresu
            boolean linkElement = element.qualifiedName().equals(hyperlinkName);
            QName tooltipAttr = linkElement ? tooltipName : tooltipFallbackName;
            if (element.attributeValue(tooltipAttr)
                    .filter(title -> !title.isEmpty())
                    .isPresent()) {
                // placeValue may place nothing; in that case the tooltip gets no address and is
                // not spanned.
                OptionalInt placed = BlockPlacement.placeValue(context, BlockKind.LINK_TARGET, element, tooltipAttr);
                placed.ifPresent(index -> {
                    // Tooltip addresses carry no relationship entry, unlike the target block,
                    // whose entry points back at the relationship.
                    context.currentModel().setAddress(index, new StoredAddress(address, Optional.empty()));
                    targetIndices.add(index);
                });
            }

            if (linkElement) {
                // Only w:hyperlink reads w:anchor; each collected target or tooltip index gets a
                // span from the bookmark, and with no indices nothing is added.
                BookmarkHandler.placeBookmark(element, anchorName, context)
                        .ifPresent(anchor -> targetIndices.forEach(index ->
                                context.currentModel().addSpan(anchor, index)));
            }
        }
    }

    /**
     * Elementai, kurių adresas yra {@code href} atribute: {@code href} ir {@code title}
     * reikšmės saugomos kaip nuorodų tikslų blokai.
     *
     * @param element elementas su {@code href} atributu
     * @param context konvertavimo kontekstas
     */
    private void applyToHyperlink(ElementInfo element, ConversionContext context) {
        // An empty href is treated like a missing one and falls back to the element key.
        String address = element.attributeValue(hrefName)
                .filter(value -> !value.isEmpty())
                .orElse(FieldKeys.key(element.value(), element.position()));
        LinkState state = linkState(context);

        // Counts the href and title blocks written here, so it ends between 0 and 2.
        int totalMarkers = 0;

        for (QName targetAttr : List.of(hrefName, titleName)) {
            if (element.attributeValue(targetAttr)
                    .filter(value -> !value.isEmpty())
                    .isPresent()) {
                // Each non-empty attribute gets its own LINK_TARGET index, keyed by element and
                // attribute name, and both blocks share one address.
                int index = context.blockIndex(BlockKind.LINK_TARGET, element, targetAttr);
                context.currentModel().setAddress(index, new StoredAddress(address, Optional.empty()));
                totalMarkers++;
            }
        }
        // Set.add returns false for a repeat, so only the second and later shapes with an address
        // add to count; for example, two shapes that both have href x and a title leave count at 2
        // after the second shape.
        if (!state.addresses.add(address)) {
            state.count += totalMarkers;
        }
    }

    private static Optional<Integer> addTarget(
            ElementInfo element, Relationship relationship, ConversionContext context) {
        // The key combines the kind, a source at the element's r:id attribute, and the target
        // text; the writer maps the target text to offset 0 of the Target attribute of the
        // relationship's element in its part.
        BlockPlacement.PlacementResult placement =
                BlockPlacement.placeNode(
                        context,
                        new BlockPlacement.WholeKey(
                                BlockKind.LINK_TARGET,
                                BlockSource.atRanged(
                                        element.value(), element.position(), WordNames.relationshipIdName.toString()),
                                relationship.target()),
                        writer -> {
                            writer.addRange(
                                    new Position.InXmlAttribute(
                                            relationship.part(),
                                            relationship.elementIndex(),
                                            linkRelType,
                                            0));
                            writer.appendText(relationship.target());
                        });
        // A reused placement already has its address, so no address is set and no index is
        // returned.
        if (placement.reused()) {
            return Optional.empty();
        }
        // Target blocks keep the relationship's part and element index in the address entry.
        context.currentModel()
                .setAddress(
                        placement.ordinal(),
                        new StoredAddress(
                                relationship.target(),
                                Optional.of(
                                        new StoredAddress.Entry(relationship.part(), relationship.elementIndex()))));
        return Optional.of(placement.ordinal());
    }

    @Override
    public XmlChange buildChange(ElementInfo element, SaveContext save) {
        // Whether any of this element's entries survived editing; this decides every branch below.
        boolean retained = save.hasSurvivingEntries(element);
        if (Namespaces.vmlShapeNames.contains(element.qualifiedName())) {
            return retained ? hiddenLinkLook : XmlChange.EMPTY;
        }
        // Elements that are neither VML shapes nor w:hyperlink are kept or emptied without writing
        // any save state.
        if (!element.qualifiedName().equals(hyperlinkName)) {
            return retained ? new XmlChange.KeepChange() : XmlChange.EMPTY;
        }
        // Only w:hyperlink records whether its link is removed, and this is set before the change
        // is returned. A removed link is unwrapped, so its text stays.
        save.setState(LinkKeys.linkRemovedKey, retained);
        return retained ? new XmlChange.KeepChange() : XmlChange.EMPTY;
    }
}
