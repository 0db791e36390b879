/*
 * Node of a file-path tree: each node holds one path segment, the accumulated path to open, and,
 * for file nodes, the scan result. Nodes link both to their children and to their parent.
 */
package com.torlavio.filescanner.tree;

import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class PathNode {

	private String path;

	private String pathToOpen;

	/**
	 * Set only on nodes for the last segment of a path, which PathTreeBuilder treats as files.
	 */
	private FileScanResult fileScanResult;

	/**
	 * Number of file nodes at or below this node.
	 */
	private int countFiles;

	private final Set<String> documentStructures = new HashSet<>();

	private final List<PathNode> children = new ArrayList<>();
	private PathNode parent;

	public PathNode(final PathNode parent, final String path, final String pathToOpen, final FileScanResult result) {
		this.parent = parent;
		this.path = path;
		this.pathToOpen = pathToOpen;
		this.fileScanResult = result;
		this.countFiles = 0;
	}

	public void addChild(final PathNode node) {
		children.add(node);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/**
	 * Linear search returning the first child whose segment matches exactly, or null when none
	 * does.
	 */
	public PathNode findChild(final String path) {
		for (final PathNode node: children) {
			if (node.getPath().equals(path)) {
				return node;
			}
		}

		return null;
	}

	@Override
	public String toString() {
		// Only the parent's path is printed, since printing the parent itself would recurse
		// endlessly through the parent and children links.
		return "Node(path=" + getPath() + ", pathToOpen=" + getPathToOpen() + ", fileScanResult=" + getFileScanResult()
				+ ", countFiles=" + getCountFiles() + ", documentStructures=" + getDocumentStructures()
				+ ", children=" + getChildren() + ", parent=" + (getParent() == null ? null : getParent().getPath()) + ")";
	}

}
