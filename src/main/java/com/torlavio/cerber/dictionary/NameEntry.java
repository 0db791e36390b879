/*
 * Holds one dictionary name with a gender bit mask, an entry-tag bit mask, a tag mask per alias,
 * and first-name and last-name scores and femininity values. Masks are stored as plain ints and
 * expanded into EnumSets of EntryTag by testing each tag's flag bit. The alias map starts as an
 * immutable empty map and is swapped for a HashMap by the add methods, so an alias must be added
 * before setAliasTags can change it. addAlias and addAliases standardize keys through
 * WordDictionaryBuilder and reject the entry's own name, while addAliasTag stores keys as given.
 */
package com.torlavio.cerber.dictionary;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class NameEntry implements Serializable {
    @Getter private final String name;
    /**
     * MALE and FEMALE are separate bits, so a gender of 6 makes both isMale and isFemale true and
     * 0 makes both false.
     */
    @Getter @Setter private int gender = UNKNOWN;
    private int tags;
    /**
     * Map.of() rejects writes, so every add method replaces it with a HashMap when the map is
     * empty before writing.
     */
    @Getter private Map<String, Integer> aliases = Map.of();
    @Getter @Setter private float scoreLastName = 0.0f;
    @Getter @Setter private float scoreFirstName = 0.0f;
    @Getter @Setter private float lastNameFemininity = -1f;
    @Getter @Setter private float firstNameFemininity = -1f;
    public static final int UNKNOWN = 0;
    public static final int MALE = 2;
    public static final int FEMALE = 4;

    public NameEntry(String name) {
        Objects.requireNonNull(name, "Name is null");
        this.name = name;
    }


    /**
     * Builds a new EnumSet on each call from the tags whose flag bit is set in the mask; bits that
     * match no EntryTag are dropped.
     */
    public Set<EntryTag> getTags() {
        var tagsSet = EnumSet.noneOf(EntryTag.class);
        for (EntryTag tag : EntryTag.values()) {
            if ((this.tags & tag.getFlag()) != 0) {
                tagsSet.add(tag);
            }
        }

        return tagsSet;
    }

    public void setTags(int tags) {
        this.tags = tags;
    }

    public void addTags(int tags) {
        // ORs into the existing mask, whereas setTags overwrites it.
        this.tags = this.tags | tags;
    }

    /**
     * Null input is silently ignored. This skips the standardize step that addAlias does, so the
     * key is stored as given.
     */
    public void addAliasTag(String alias, EntryTag tag) {
        if (alias == null || tag == null) {
            return;
        }
        if (this.aliases.isEmpty()) {
            this.aliases = new HashMap<>();
        }

        // merge ORs the new flag into any existing mask, so adding the same tag twice leaves the
        // mask unchanged.
        this.aliases.merge(alias, tag.getFlag(), (a, b) -> a | b);
    }

    public Set<EntryTag> getAliasTags(String alias) {
        // An unknown alias yields mask 0 and so an empty set.
        var tagMask = this.aliases.getOrDefault(alias, 0);
        var tagsSet = EnumSet.noneOf(EntryTag.class);
        for (EntryTag tag : EntryTag.values()) {
            if ((tagMask & tag.getFlag()) != 0) {
                tagsSet.add(tag);
            }
        }
        return tagsSet;
    }

    public void setAliasTags(String alias, Set<EntryTag> tags) {
        Objects.requireNonNull(alias, "Alias is null");
        // Only an existing key can be retagged, and its mask is replaced, not merged; before any
        // alias is added the map is empty and this always throws.
        if (!this.aliases.containsKey(alias)) {
            throw new IllegalStateException("No alias " + alias);
        }

        var mask = EntryTag.toMask(tags);
        this.aliases.put(alias, mask);
    }

    public boolean isMale() {
        return (getGender() & MALE) == MALE;
    }

    public boolean isFemale() {
        return (getGender() & FEMALE) == FEMALE;
    }

    public void addAliases(Map<String, Integer> aliases) {
        Objects.requireNonNull(aliases, "Aliases are null");
        if (aliases.isEmpty()) {
            return;
        }
        if (this.aliases.isEmpty()) {
            this.aliases = new HashMap<>();
        }
        for (var entry : aliases.entrySet()) {
            // A null from standardize aborts with an exception; aliases put earlier in this loop
            // stay in the map.
            var newAlias = WordDictionaryBuilder.standardize(entry.getKey());
            if (newAlias == null) {
                throw new IllegalStateException("Invalid alias: " + entry.getKey());
            }
            // The standardized form is compared with the name exactly as stored in this entry.
            if (newAlias.equals(this.name)) {
                throw new IllegalStateException("Alias the same as name " +name + "!");
            }
            // An existing alias keeps its old bits and gains the new ones, e.g. 1 then 2 gives 3.
            if (this.aliases.containsKey(newAlias)) {
                this.aliases.put(newAlias, this.aliases.get(newAlias) | entry.getValue());
            }
            else {
                this.aliases.put(newAlias, entry.getValue());

            }
        }

    }

    public void addAlias(String alias, int tag) {
        var newAlias = WordDictionaryBuilder.standardize(alias);
        if (newAlias == null) {
            throw new IllegalStateException("Invalid alias: " + alias);
        }
        if (newAlias.equals(this.name)) {
            throw new IllegalStateException("Alias the same as name " +name + "!");
        }
        // This check runs only after both validations, so an invalid alias leaves the empty map in
        // place.
        if (this.aliases.isEmpty()) {
            this.aliases = new HashMap<>();
        }
        if (this.aliases.containsKey(newAlias)) {
            this.aliases.put(newAlias, this.aliases.get(newAlias) | tag);
        }
        else {
            this.aliases.put(newAlias, tag);

        }
    }
}
