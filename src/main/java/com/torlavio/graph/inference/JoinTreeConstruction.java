/*
 * Three join-tree construction options as plain constants carrying no behaviour.
 */
package com.torlavio.graph.inference;

public enum JoinTreeConstruction {
	AUTO,
	TRIANGULATION,
	POLYTREE
}
