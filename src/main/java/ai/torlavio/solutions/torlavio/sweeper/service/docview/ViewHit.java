package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A hit in the view: its addresses in the document, its picture spots and its state.
 * {@code own} marks a hit the user made; it is always approved. {@code row} is the {@link Tick}
 * of the row the hit belongs to. The text is not stored: {@link #summary()} joins it from the
 * addresses.
 */
public record ViewHit(Tick id, List<HitAddress> addresses, List<PictureSpot> spots,
        BoxState state, boolean own, Tick row) {

    public ViewHit(final Tick id, final List<HitAddress> addresses, final List<PictureSpot> spots,
            final BoxState state, final boolean own, final Tick row) {
        Objects.requireNonNull(id, "id");
        // Both lists are copied; a null list fails here, as with the checked fields.
        final List<HitAddress> copiedAddresses = List.copyOf(addresses);
        final List<PictureSpot> copiedSpots = List.copyOf(spots);
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(row, "row");
        // An own hit exists only while approved; taking it back off removes it rather than
        // changing its state.
        if (own && state != BoxState.APPROVED) {
            throw new IllegalArgumentException("An own hit is approved; switched off, it is taken off");
        }
        this.id = id;
        this.addresses = copiedAddresses;
        this.spots = copiedSpots;
        this.state = state;
        this.own = own;
        this.row = row;
    }

    /** A hit whose {@code row} is its own id. */
    public ViewHit(final Tick id, final List<HitAddress> addresses, final List<PictureSpot> spots,
            final BoxState state, final boolean own) {
        // A hit without a separate row is its own row.
        this(id, addresses, spots, state, own, id);
    }

    public ViewHit(final Tick id, final List<HitAddress> addresses, final BoxState state, final boolean own) {
        this(id, addresses, List.of(), state, own);
    }

    public String summary() {
        return addresses.stream().map(HitAddress::text).collect(Collectors.joining(" "));
    }

    /** TRUE when the hit has addresses and each lies within the range given for its block. */
    public boolean matches(final Map<Integer, Range> ranges) {
        // A hit with no addresses never matches, even though allMatch on an empty stream would be
        // TRUE.
        return !addresses.isEmpty()
                && addresses.stream().allMatch(address -> {
                    final Range range = ranges.get(address.index());
                    // A block missing from the map fails the match.
                    return range != null && contains(range, address.range());
                });
    }

    private static boolean contains(final Range outer, final Range inner) {
        // Both ends are inclusive: a range [2,5] contains [2,5] and [3,4], but not [1,4].
        return outer.start() <= inner.start() && inner.end() <= outer.end();
    }

    public ViewHit withState(final BoxState state) {
        return new ViewHit(id, addresses, spots, state, own, row);
    }

    @Override
    public String toString() {
        return "ViewHit[" + id.value() + ", " + state + (own ? ", own" : "") + ", " + addresses.size() + " addresses, " + spots.size()
                + " spots]";
    }

    public Tick getId() {
        return id;
    }

    public List<HitAddress> getAddresses() {
        return addresses;
    }

    public List<PictureSpot> getSpots() {
        return spots;
    }

    public BoxState getState() {
        return state;
    }

    public boolean isOwn() {
        return own;
    }

    public Tick getRow() {
        return row;
    }
}
