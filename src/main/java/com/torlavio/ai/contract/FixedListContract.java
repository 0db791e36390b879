/*
 * Seals a builder's node declarations into an immutable contract whose canonical lines feed the
 * fingerprint. The builder checks each node id and state name against the name pattern and rejects
 * repeats, then the private constructor copies everything into sorted, unmodifiable collections.
 * Because both nodes and states are sorted, the lines, and so the text and fingerprint, come out
 * the same whatever order the nodes and states were declared in.
 */
package com.torlavio.ai.contract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A contract that names every node it may contain, and the states each has.
 */
public final class FixedListContract implements Contract {

	private final String name;

	private final String version;

	private final SortedMap<String, SortedSet<String>> nodes;

	private FixedListContract(Builder builder) {
		this.name = builder.name;
		this.version = builder.version;
		// Each state set is copied into a fresh TreeSet before wrapping, so a builder reused after
		// build() cannot alter a contract it already produced.
		TreeMap<String, SortedSet<String>> frozen = new TreeMap<>();
		builder.nodes.forEach((id, states) -> frozen.put(id, Collections.unmodifiableSortedSet(new TreeSet<>(states))));
		this.nodes = Collections.unmodifiableSortedMap(frozen);
	}

	public static Builder builder(String name, String version) {
		return new Builder(name, version);
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public String version() {
		return version;
	}

	/** Every node of the contract: name as key, state names as the sorted value. */
	public SortedMap<String, SortedSet<String>> nodes() {
		return nodes;
	}

	@Override
	public List<String> lines() {
		List<String> lines = new ArrayList<>(nodes.size() + 2);
		lines.add(Contract.VERSION_TAG);
		lines.add("name=" + name);
		// Nodes come out in sorted id order with sorted states; declaring B(y, x) and then A(z, w)
		// gives the lines "A=w,z" and "B=x,y".
		nodes.forEach((nodeId, states) -> lines.add(nodeId + "=" + String.join(",", states)));
		return List.copyOf(lines);
	}

	@Override
	public boolean equals(Object obj) {
		// && binds tighter than ||, so this reads as identity, or a FixedListContract whose name,
		// version and node map are all equal.
		return this == obj
				|| obj instanceof FixedListContract other
				&& name.equals(other.name)
				&& version.equals(other.version)
				&& nodes.equals(other.nodes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, version, nodes);
	}

	@Override
	public String toString() {
		return "FixedListContract[" + id() + ", " + nodes + "]";
	}

	/** Collects a contract before it is sealed. */
	public static final class Builder {

		private final String name;

		private final String version;

		private final Map<String, SortedSet<String>> nodes = new TreeMap<>();

		private Builder(String name, String version) {
			this.name = Contract.requireName(name, "Contract name");
			this.version = Contract.requireVersion(version, "Contract version");
		}

		/**
		 * Declares a node and its admissible states.
		 *
		 * @throws IllegalArgumentException on invalid names, a node declared
		 *     twice, no states, or duplicate states
		 */
		public Builder declareNode(String name, String... states) {
			Contract.requireName(name, "Node id");
			// A node id may be declared only once; a second call with the same id throws rather
			// than replacing the first.
			if (nodes.containsKey(name)) {
				throw new IllegalArgumentException("Node " + name + " is declared twice");
			}
			if (states.length == 0) {
				throw new IllegalArgumentException("Node " + name + " declares no states");
			}
			// The TreeSet sorts the states, and add returns false on a repeat, which the loop
			// turns into an exception.
			SortedSet<String> frozenStates = new TreeSet<>();
			for (String state : states) {
				Contract.requireName(state, "State name of " + name);
				if (!frozenStates.add(state)) {
					throw new IllegalArgumentException("Node " + name + " declares state " + state + " twice");
				}
			}
			nodes.put(name, frozenStates);
			return this;
		}

		public FixedListContract build() {
			// A builder with no declared nodes cannot be built.
			if (nodes.isEmpty()) {
				throw new IllegalStateException(
						"Contract " + name + "/" + version + " declares no nodes");
			}
			return new FixedListContract(this);
		}
	}
}
