/*
 * Holds one failed visit: the path that could not be visited and the IOException raised.
 */
package com.torlavio.filescanner.walker;

import java.io.IOException;
import java.nio.file.Path;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class FileVisitFailure {

    private final Path path;
    private final IOException exception;
}
