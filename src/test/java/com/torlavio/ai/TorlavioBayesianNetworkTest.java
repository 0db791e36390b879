/*
 * Builds a two-node network in which Rain has an arc to Wet, writes it as XDSL to a temporary
 * folder, and reads it back into a new instance. Labels must match, and so must Wet's beliefs, to
 * within 1e-9.
 */
package com.torlavio.ai;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TorlavioBayesianNetworkTest {

    @TempDir
    Path dir;

    @Test
    void readsBackAnXdslItWroteWithTheSameNodesAndBeliefs() throws Exception {
        IBayesianNetwork written = new TorlavioBayesianNetwork();
        written.addNode("Rain", IBayesianNetwork.NodeType.CPT, "yes", "no");
        written.addNode("Wet", IBayesianNetwork.NodeType.CPT, "yes", "no");
        written.addArc("Rain", "Wet");
        written.setCpt("Rain", new double[] {0.2, 0.8});
        // Wet has one parent with two states, so its table holds four values, against two for
        // Rain.
        written.setCpt("Wet", new double[] {0.9, 0.1, 0.3, 0.7});
        Path file = dir.resolve("model.xdsl");
        written.writeModel(file);

        IBayesianNetwork read = new TorlavioBayesianNetwork();
        read.loadFromFile(file);
        // Only the written network is compiled before updating beliefs; the read one updates
        // straight after loading.
        written.compile();
        written.updateBeliefs();
        read.updateBeliefs();

        assertEquals(written.getNodeLabels(), read.getNodeLabels());
        assertArrayEquals(written.getBeliefs("Wet"), read.getBeliefs("Wet"), 1e-9);
    }
}
