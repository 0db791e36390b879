package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.fenvavio.documents.model.HitAddress;

import java.util.List;

/// Picks the page a hit's addresses point at.
public final class PageIndexes {

    /// Page 0, the first page.
    public static final int DEFAULT_PAGE = 0;

    /// The page an address points at: its index, except for DOCX, whose hits all land on page 0.
    ///
    /// @param address the hit's first address
    ///
    /// @return the hit's 0-based page
    public static int pageIndexOf(DocumentType type, HitAddress address) {
        // A single address never hits the empty-list fallback, so the default page passed here is
        // used only for DOCX.
        return pageIndexFor(type, List.of(address), DEFAULT_PAGE);
    }

    /// The page a mapped hit surfaces on: its first address, or `defaultPage` when it has none; DOCX is always page 0.
    public static int pageIndexFor(DocumentType type, List<HitAddress> addresses, int defaultPage) {
        // DOCX carries no page layout, so every hit is shown on page 0 whatever its addresses say.
        if (type == DocumentType.DOCX) {
            return DEFAULT_PAGE;
        }
        // Only the first address counts; a hit whose addresses span pages shows on the first one's
        // page.
        return addresses.isEmpty() ? defaultPage : addresses.getFirst().index();
    }

    private PageIndexes() {}
}
