/*
 * Builds a PathNode tree from the backslash-separated file names of scan results and looks nodes
 * up by path. Under a synthetic root, each result adds or reuses one node per segment. Each node
 * on the way records the document structure, and file nodes increment countFiles up to the root.
 */
package com.torlavio.filescanner.tree;

import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import java.util.List;
import java.util.StringTokenizer;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PathTreeBuilder {

	/**
	 * Shared across addPath calls and reset only after a path's last segment, so it carries the
	 * accumulated path between segments of one file name.
	 */
	@Setter
	@Getter
	private StringBuilder currentPath;

	public PathTreeBuilder() {
		currentPath = new StringBuilder();
	}

	public PathNode build(final List<FileScanResult> list) {
		final PathNode root = new PathNode();

		for (final FileScanResult result: list) {
			addPath(result.getFileName(), result, root);
		}

		// Only the first top-level node is returned, or null when the list is empty.
		return root.getChildren().isEmpty() ? null : root.getChildren().get(0);
	}

	private void addPath(final String path, final FileScanResult result, PathNode root) {
		final StringTokenizer tokenizer = new StringTokenizer(path, "\\");
		while (tokenizer.hasMoreElements()) {
			final String subPath = (String) tokenizer.nextElement();

			if (currentPath.toString().equals("")) {
				currentPath.append(subPath);
			}
			else {
				currentPath.append("//").append(subPath);
			}

			PathNode node = root.findChild(subPath);
			if (node == null) {
				// A duplicate file name reuses the existing node, so the first result stays
				// attached while counts and structures still grow.
				node = new PathNode(root, subPath, currentPath.toString(), tokenizer.hasMoreElements() ? null : result);
				root.addChild(node);
				node = root.findChild(subPath);
			}

			// the last path part is a file, the next path starts from the beginning
			if (!tokenizer.hasMoreElements()) {
				currentPath = new StringBuilder();
			}

			root = node;
			root.getDocumentStructures().add(result.getSensitiveDataSearch().getDocumentStructure());
			// For a file node the count rises on it and every ancestor, including the synthetic
			// root.
			if (root.getFileScanResult() != null) {
				PathNode temp = root;
				while (temp != null) {
					temp.setCountFiles(temp.getCountFiles() + 1);
					temp = temp.getParent();
				}
			}
		}
	}

	/**
	 * The root is placed under a temporary node so the first segment must match the root's own
	 * path; any missing segment gives null, and an empty path returns the temporary node.
	 */
	public PathNode resolvePath(final String path, final PathNode root) {
		PathNode node = new PathNode();
		node.addChild(root);

		final StringTokenizer tokenizer = new StringTokenizer(path, "\\");
		while (tokenizer.hasMoreElements()) {
			final String subPath = (String) tokenizer.nextElement();
			PathNode foundNode = node.findChild(subPath);
			if (foundNode == null) {
				return null;
			}
			node = foundNode;
		}

		return node;
	}

}
