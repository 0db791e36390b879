package com.torlavio.ai;

import com.torlavio.ai.contract.Contract;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builds and maintains the provenance header stored in a BN model's description:
 * a block of plain {@code key: value} lines opened by the sentinel line
 * {@value #PROVENANCE_HEADER} and ended by a blank line or the end of the text.
 */
public final class ModelProvenance {

    /** Sentinel line that opens the provenance block. */
    public static final String PROVENANCE_HEADER = "-- model provenance --";
    /** Line prefix carrying the baked contract's id2 inside the header block. */
    public static final String CONTRACT_PREFIX = "Contract: ";

    private static final String MODEL_PREFIX = "Model: ";

    private ModelProvenance() {
    }

    /**
     * Builds a provenance header block.
     *
     * @param modelName the {@link IBayesianNetwork#getNetworkName()} the header describes
     * @param generator the class producing the model
     * @param extraLines additional {@code key: value} lines, included only when non-blank
     */
    public static String buildHeader(String modelName, Class<?> generator, String... extraLines) {
        Objects.requireNonNull(modelName, "Model name is null");
        Objects.requireNonNull(generator, "Generator is null");
        List<String> lines = new ArrayList<>();
        lines.add(PROVENANCE_HEADER);
        lines.add(MODEL_PREFIX + modelName);
        // Truncated to whole seconds so the header line stays short, e.g. 2024-01-01T10:00:00Z
        // rather than carrying nanoseconds.
        lines.add("Created: " + Instant.now().truncatedTo(ChronoUnit.SECONDS));
        lines.add("Generator: " + generator.getName());
        lines.add("Software: " + BuildInfo.describe());
        // A null varargs array is accepted the same as no extra lines.
        if (extraLines != null) {
            for (String line : extraLines) {
                if (line != null && !line.isBlank()) {
                    lines.add(line);
                }
            }
        }
        return joinLines(lines);
    }

    /** Sets the network name and writes a fresh provenance header into its description. */
    public static void attach(IBayesianNetwork network, String modelName, Class<?> generator,
                              String... extraLines) {
        Objects.requireNonNull(network, "Network is null");
        network.setNetworkName(modelName);
        network.setNetworkDescription(buildHeader(modelName, generator, extraLines));
    }

    /**
     * Returns the given description with the contract line of the provenance block
     * rewritten (or a block holding it appended when absent). The contract line goes
     * right after the model line when there is one. Lines other than the replaced
     * contract line are kept as they are.
     */
    public static String updateContract(String description, Contract contract) {
        Objects.requireNonNull(contract, "Contract is null");
        String entry = CONTRACT_PREFIX + contract.id();
        // The limit of -1 keeps trailing empty strings, so blank lines at the end of the
        // description survive the split and the join.
        List<String> lines = new ArrayList<>(description == null || description.isEmpty()
                ? List.of()
                : List.of(description.split("\n", -1)));
        int headerIndex = lines.indexOf(PROVENANCE_HEADER);
        if (headerIndex < 0) {
            // An existing description is separated from the new block by one blank line, which
            // also marks where the description part ends.
            if (!lines.isEmpty()) {
                lines.add("");
            }
            lines.add(PROVENANCE_HEADER);
            lines.add(entry);
            return joinLines(lines);
        }
        int blockEnd = headerIndex + 1;
        // The block runs until the first empty line after the header, or to the end of the text.
        while (blockEnd < lines.size() && !lines.get(blockEnd).isEmpty()) {
            blockEnd++;
        }
        // Only the first contract line inside the block is removed; contract lines outside the
        // block are left alone.
        for (int i = headerIndex + 1; i < blockEnd; i++) {
            if (lines.get(i).startsWith(CONTRACT_PREFIX)) {
                lines.remove(i);
                // Keeps the block end pointing at the same line after the removal moved everything
                // up by one.
                blockEnd--;
                break;
            }
        }
        int insertAt = headerIndex + 1;
        // When the model line follows the header, the contract line goes after it, for example
        // header, Model, Contract, Created.
        if (insertAt < blockEnd && lines.get(insertAt).startsWith(MODEL_PREFIX)) {
            insertAt++;
        }
        lines.add(insertAt, entry);
        return joinLines(lines);
    }

    private static String joinLines(List<String> lines) {
        return String.join("\n", lines);
    }
}
