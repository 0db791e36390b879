/*
 * Describes an organization name as a non-empty copied token list, together with per-token
 * markers, a set of unsupported readings and the set of tokens joined on by append. Markers and
 * attached tokens are keyed by reference identity, so only the exact WordToken instances in the
 * name match. The merging constructor and append build new instances that combine earlier ones
 * instead of altering them.
 */
package com.torlavio.cerbers.scanner.dto;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and hashing cover all four fields, including mutable ones, so the hash changes after a
 * setter or addUnsupportedReading.
 */
@EqualsAndHashCode(doNotUseGetters = true)
@ToString(doNotUseGetters = true)
public class OrganizationDto {
	@Getter
	@Setter
	private List<WordToken> name;
	@Getter
	@Setter
	private Map<WordToken, Set<OrganizationMarker>> markers;
	private final Set<UnsupportedReading> unsupportedReadings;
	private final Set<WordToken> attached;

	public OrganizationDto(final WordToken word) {
		this(List.of(Objects.requireNonNull(word, "Word is null")));
	}

	public OrganizationDto(final List<WordToken> words) {
		Objects.requireNonNull(words, "Word list is null");
		if (words.isEmpty()) throw new IllegalArgumentException("Word list is empty");
		unsupportedReadings = EnumSet.noneOf(UnsupportedReading.class);
		attached = Collections.newSetFromMap(new IdentityHashMap<>());
		// List.copyOf rejects null elements and makes the stored name immutable.
		this.name = List.copyOf(words);
		markers = new IdentityHashMap<>();
	}

	public OrganizationDto(final List<WordToken> words, final OrganizationMarker marker) {
		this(words);
		Objects.requireNonNull(marker, "Marker is null");
		// Each word gets its own EnumSet, so a later addition to one word's set leaves the others
		// unchanged.
		for (final WordToken word : this.name) markers.put(word, EnumSet.of(marker));
	}

	/**
	 * Readings from all given instances are unioned; markers are carried over only for tokens of
	 * the new name, matched by identity, with sets from several sources merged.
	 */
	public OrganizationDto(final List<WordToken> words, final Collection<OrganizationDto> dtos) {
		this(words);
		for (final OrganizationDto dto : dtos) unsupportedReadings.addAll(dto.unsupportedReadings);
		for (final WordToken word : this.name)
			for (final OrganizationDto dto : dtos) {
				final var set = dto.markers.get(word);
				if (set != null)
					markers.computeIfAbsent(word, k -> EnumSet.noneOf(OrganizationMarker.class)).addAll(set);
			}
	}

	/**
	 * This instance is left unchanged; the result inherits its markers and readings, and its
	 * attached set gains the new words. For example, appending [B] to [A] and then [C] gives name
	 * [A, B, C] and attached {B, C}.
	 */
	public OrganizationDto append(final List<WordToken> words) {
		final var wordsToAdd = new ArrayList<>(this.name);
		wordsToAdd.addAll(words);
		final var dto = new OrganizationDto(wordsToAdd, List.of(this));
		dto.attached.addAll(attached);
		dto.attached.addAll(words);
		return dto;
	}

	public boolean isAttached(final WordToken word) {
		return attached.contains(word);
	}

	public Set<OrganizationMarker> getMarkers(final WordToken word) {
		final var markers = this.markers.get(word);
		// A copy is returned, so callers cannot change the stored set.
		return markers == null ? Set.of() : Set.copyOf(markers);
	}

	public void addUnsupportedReading(final UnsupportedReading reading) {
		unsupportedReadings.add(Objects.requireNonNull(reading, "Reading is null"));
	}

	public Set<UnsupportedReading> getUnsupportedReadings() {
		return unsupportedReadings.isEmpty() ? Set.of() : Set.copyOf(unsupportedReadings);
	}
}
