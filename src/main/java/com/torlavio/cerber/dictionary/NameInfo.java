/*
 * Indexes NameEntry objects by name for one locale: each entry is appended to a list and its name
 * is mapped to its position there, so a lookup is a map read followed by a list read. Entries come
 * only through the constructor, and both returned views are read-only.
 */
package com.torlavio.cerber.dictionary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class NameInfo implements Serializable {
    @Getter private final Locale locale;
    private final List<NameEntry> data = new ArrayList<>();
    private final Map<String, Integer> names = new HashMap<>();

    /**
     * Leaves the locale unchecked and both collections empty; WordDictionary.readObject uses it
     * with Locale.ROOT.
     */
    protected NameInfo(Locale locale) {
        this.locale = locale;
    }
    public NameInfo(Collection<NameEntry> entries, Locale locale) {
        Objects.requireNonNull(entries, "Names are null");
        Objects.requireNonNull(locale, "Locale is null");
        this.locale = locale;
        entries.forEach(this::addName);
    }

    private void addName(NameEntry nameEntry) {
        Objects.requireNonNull(nameEntry, "Name entry is null");
        Objects.requireNonNull(nameEntry.getName(), "Name in NameEntry is null.");
        this.data.add(nameEntry);
        // A duplicate name overwrites the map index while the list still grows, so the sizes
        // differ and the check below throws.
        this.names.put(nameEntry.getName(), this.data.size() - 1);
        if (this.data.size() != this.names.size()) {
            throw new IllegalStateException("Name data incorrect: sizes do not agree");
        }

    }

    public NameEntry getEntry(String name) {
        Integer val = this.names.get(name);
        // Unknown names give null.
        return val == null ? null : this.data.get(val);
    }

    public int size() {
        return this.names.size();
    }

    public List<NameEntry> getAllNameEntries() {
        return Collections.unmodifiableList(this.data);
    }
    public Map<String, Integer> getAllNames() {
        return Collections.unmodifiableMap(this.names);
    }

}
