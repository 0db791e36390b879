/*
 * Collects tag flags for an alias that belongs to one non-null parent entry, keeping them as a
 * single int bitmask that each add call ORs into and that getTags decodes back into an EntryTag
 * set.
 */
package com.torlavio.cerber.dictionary;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import com.torlavio.cerber.dictionary.DictionaryEntry.ScoreType;

import lombok.Getter;

/**
 * Stores aliases for words
 */
@Getter
public class AliasInfo implements Serializable {
    final private DictionaryEntry parentEntry;
    final private EnumSet<ScoreType> scoreTypes = EnumSet.noneOf(ScoreType.class);
    private int tags;

    public AliasInfo(DictionaryEntry parentEntry, Set<EntryTag> aliasTags) {
        Objects.requireNonNull(parentEntry, "Entry is null");
        this.parentEntry = parentEntry;
        addTags(aliasTags);
    }

    public void addTags(Set<EntryTag> aliasTags) {
        Objects.requireNonNull(aliasTags, "Alias tag set is null");
        for (EntryTag entryTag : aliasTags)
            tags |= entryTag.getFlag();
    }

    public void addTag(EntryTag entryTag) {
        tags |= entryTag.getFlag();
    }

    /**
     * True only when every bit of the given mask is set, so a mask of two tags needs both, and a
     * mask of 0 is always true.
     */
    public boolean hasTag(int aliasTag) {
        return (tags & aliasTag) == aliasTag;
    }

    public Set<EntryTag> getTags() {
        EnumSet<EntryTag> tagSet = EnumSet.noneOf(EntryTag.class);
        for (EntryTag tag : EntryTag.values()) {
            if ((tags & tag.getFlag()) != 0) {
                tagSet.add(tag);
            }
        }
        return tagSet;
    }
}
