/*
 * Holds one parsed patch, namely the target path relative to the base directory, its 1-based start
 * line, the override flag and the indented lines, which Main reads directly.
 */
package net.evviza.patcher;

import java.util.List;

public class Patch {
    String relativePath;
    int startLine;
    boolean override;
    List<String> patchLines;

    public Patch(String relativePath, int startLine, boolean override, List<String> patchLines) {
        this.relativePath = relativePath;
        this.startLine = startLine;
        this.override = override;
        this.patchLines = patchLines;
    }
}
