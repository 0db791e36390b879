/*
 * Declares one method through which an implementing type reports a set of integers.
 */
package com.torlavio.graph.algorithms.jointree;

import java.util.Set;

public interface JoinTreeNode {

	Set<Integer> getNodes();

}
