/*
 * Applies the patch blocks of a .chimera text file to files under a base directory. main reads the
 * arguments and calls processChimeraFile, which splits the file into top-level brace blocks,
 * parses each block into a Patch and groups the patches by target path. For each target, override
 * patches first replace lines in place, then the other patches are inserted between two marker
 * lines, with a running offset. The static verbose flag, set by main and read by logVerbose, is
 * the only shared state, and any IOException ends the run with exit code 1.
 */
package net.evviza.patcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {

    /**
     * Written as its own line directly before and directly after each inserted block.
     */
    private static final String CHIMERA_PATCH_MARKER = "#================== ~~ CHIMERA PATCH ~~ =======================";
    private static boolean verbose = false;


    /**
     * "-v" may appear in any position; the first other argument is the base directory, the second
     * is the .chimera file, and any further arguments are ignored.
     */
    public static void main(String[] args) {
        String baseDir = null;
        String chimeraPath = null;
        for (int i = 0; i < args.length; i++) {
            if ("-v".equals(args[i])) {
                verbose = true;
            } else if (baseDir == null) {
                baseDir = args[i];
            } else if (chimeraPath == null) {
                chimeraPath = args[i];
            }
        }

        if (baseDir == null || chimeraPath == null) {
            System.out.println("Usage: java Main [-v] <base_directory> <chimera_file>");
            System.exit(1);
        }

        File baseDirFile = new File(baseDir);
        if (!baseDirFile.exists() || !baseDirFile.isDirectory()) {
            System.err.println("Error: Base directory must exist and be a directory: " + baseDir);
            System.exit(1);
        }

        try {
            processChimeraFile(baseDir, chimeraPath);
        } catch (IOException e) {
            System.err.println("Error processing file: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void logVerbose(String message) {
        if (verbose) {
            System.out.println(message);
        }
    }

    private static void processChimeraFile(String baseDir, String chimeraPath) throws IOException {
        logVerbose("Processing .chimera file: " + chimeraPath);
        logVerbose("Base directory: " + baseDir);
        // The bytes are decoded with the platform default charset, while Files.readAllLines and
        // Files.write below use UTF-8.
        String content = new String(Files.readAllBytes(Paths.get(chimeraPath)));
        logVerbose("Read " + content.length() + " characters from file.");

        List<String> patchBlocks = splitPatchBlocks(content);
        // An empty list means no balanced brace block was found, so the run fails before any
        // target file is touched.
        if (patchBlocks.isEmpty()) {
            throw new IOException("No valid patch blocks found in .chimera file");
        }
        logVerbose("Found " + patchBlocks.size() + " patch blocks.");

        // Parse errors propagate from here, also before anything is written.
        List<Patch> patches = parsePatches(patchBlocks);
        Map<String, List<Patch>> fileToPatches = new HashMap<>();
        for (Patch patch : patches) {
            fileToPatches.computeIfAbsent(patch.relativePath, k -> new ArrayList<>()).add(patch);
        }

        Path basePath = Paths.get(baseDir).toAbsolutePath().normalize();
        // HashMap order is unspecified, so targets are written in no fixed order, and an exception
        // on one target leaves targets already written as they are.
        for (String relativePath : fileToPatches.keySet()) {
            List<Patch> patchesForFile = fileToPatches.get(relativePath);
            Path filePath = Paths.get(baseDir, relativePath);
            Path resolvedPath = filePath.toAbsolutePath().normalize();
            // Rejects paths that leave the base directory once normalized, such as "../x", and
            // paths that name the base directory itself, such as ".".
            if (!resolvedPath.startsWith(basePath) || resolvedPath.equals(basePath)) {
                throw new IOException("Patch path is outside the base directory: " + relativePath);
            }
            File targetFile = filePath.toFile();

            List<String> lines = new ArrayList<>();
            if (targetFile.exists()) {
                lines.addAll(Files.readAllLines(filePath));
                logVerbose("Read " + lines.size() + " lines from " + relativePath);
            } else {
                logVerbose("File " + relativePath + " does not exist; will be created.");
            }

            // Sort patches by startLine
            patchesForFile.sort(Comparator.comparingInt(p -> p.startLine));

            // Process override:true patches first
            for (Patch patch : patchesForFile) {
                // Overrides never change the line count except by padding; because the sort is
                // stable, on overlapping ranges the later patch wins, and for equal start lines
                // the one later in the .chimera file wins.
                if (patch.override) {
                    int startLine = patch.startLine - 1; // 1-indexed to 0-indexed
                    int patchSize = patch.patchLines.size();
                    while (lines.size() < startLine + patchSize) {
                        lines.add("");
                    }
                    for (int i = 0; i < patchSize; i++) {
                        lines.set(startLine + i, patch.patchLines.get(i));
                    }
                    logVerbose("Applied override=true patch to " + relativePath + " at line " + patch.startLine + " (" + patchSize + " lines)");
                }
            }

            // Process override:false patches with offset tracking
            int offset = 0;
            for (Patch patch : patchesForFile) {
                if (!patch.override) {
                    int adjustedStatedLine = patch.startLine + offset;
                    int insertAt = adjustedStatedLine - 1; // 1-indexed to 0-indexed
                    int patchSize = patch.patchLines.size();
                    int totalLinesToAdd = patchSize + 2; // Patch lines + 2 markers
                    logVerbose("Applying override=false patch to " + relativePath + ": Original line " + patch.startLine + ", Adjusted to " + adjustedStatedLine + ", Offset: " + offset);
                    // Pads only up to the stated line, so a block past the end of the file starts
                    // at its line and its closing marker is the last line.
                    while (lines.size() < insertAt) {
                        lines.add("");
                    }
                    // Insert the beginning marker
                    lines.add(insertAt, CHIMERA_PATCH_MARKER);
                    // Insert the patch lines immediately after the marker
                    for (int i = 0; i < patchSize; i++) {
                        lines.add(insertAt + 1 + i, patch.patchLines.get(i));
                    }
                    // Insert the ending marker after the patch lines
                    lines.add(insertAt + 1 + patchSize, CHIMERA_PATCH_MARKER);
                    offset += totalLinesToAdd;
                    logVerbose("Inserted " + patchSize + " lines with markers (" + totalLinesToAdd + " total) at line " + adjustedStatedLine + ", new offset: " + offset);
                }
            }

            // Write the final content to the file
            Files.createDirectories(filePath.getParent());
            // Creates or overwrites the target with the patched lines.
            Files.write(filePath, lines);
            logVerbose("Wrote " + lines.size() + " lines to " + filePath);
        }

        logVerbose("Processing completed.");
    }

    private static List<Patch> parsePatches(List<String> patchBlocks) throws IOException {
        List<Patch> patches = new ArrayList<>();
        for (String block : patchBlocks) {
            // Each block begins with '{', which substring(1) drops, so a block whose text starts
            // with '#' is skipped.
            if (block.substring(1).trim().startsWith("#")) continue; // Skip comments

            // The text between that '{' and the first ':' is the target path; a block with no
            // colon, or no '{' after it, is skipped silently.
            int colonIndex = block.indexOf(':');
            if (colonIndex == -1) continue;

            int openBraceIndex = block.indexOf('{', colonIndex);
            if (openBraceIndex == -1) continue;

            String relativePath = block.substring(1, colonIndex).trim();
            // content runs from the brace after the colon up to the block's last '}', leaving that
            // brace out.
            String content = block.substring(openBraceIndex + 1, block.lastIndexOf('}'));
            // Unlike a missing patches section, a missing line or override key throws and aborts
            // the run.
            int startLine = extractIntValue(content, "line:");
            boolean override = extractBooleanValue(content, "override:");
            String patchesKey = "patches:{";
            int patchesIndex = content.indexOf(patchesKey);
            if (patchesIndex == -1) continue;

            int start = patchesIndex + patchesKey.length();
            // The slice runs to the last '}' still in content, so a closing brace can follow the
            // quoted lines; the pattern in parsePatchLines accepts a quote followed by '}'.
            int end = content.lastIndexOf('}');
            if (end <= start) continue;

            List<String> patchLines = parsePatchLines(content.substring(start, end));
            patches.add(new Patch(relativePath, startLine, override, patchLines));
        }
        return patches;
    }

    /**
     * Outside a block, a '#' starts a comment that runs to the end of the line; inside a block
     * every character is scanned, so braces inside quoted patch lines also count toward the depth.
     */
    private static List<String> splitPatchBlocks(String content) {
        List<String> blocks = new ArrayList<>();
        int depth = 0;
        int start = 0;
        int i = 0;

        while (i < content.length()) {
            // Skip comment lines
            while (i < content.length() && content.charAt(i) == '#') {
                while (i < content.length() && content.charAt(i) != '\n') i++;
            }
            // Look for the start of a block; a '#' on the way goes back to the comment skip above
            while (i < content.length() && content.charAt(i) != '{' && content.charAt(i) != '#') i++;
            // No '{' remains, so the rest of the text is ignored.
            if (i >= content.length()) break;
            if (content.charAt(i) == '#') continue;

            start = i;
            depth = 1;
            i++;

            // Find the matching closing brace
            while (i < content.length() && depth > 0) {
                char c = content.charAt(i);
                if (c == '{') depth++;
                else if (c == '}') depth--;
                i++;
            }

            // A depth above zero means the text ended before the matching brace, and that block is
            // dropped.
            if (depth == 0) {
                blocks.add(content.substring(start, i).trim());
            }
        }

        return blocks;
    }

    private static int extractIntValue(String content, String key) throws IOException {
        int index = content.indexOf(key);
        if (index == -1) throw new IOException("Missing " + key);

        int start = index + key.length();
        int end = content.indexOf(',', start);
        // The value ends at the next comma, or at the next '}' if that comes earlier. For
        // example, "line: 12, override: true" gives 12. A value that is not a number throws
        // NumberFormatException, which main does not catch.
        if (end == -1 || end > content.indexOf('}', start)) end = content.indexOf('}', start);
        return Integer.parseInt(content.substring(start, end).trim());
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so a misspelled value
     * makes the patch an insertion.
     */
    private static boolean extractBooleanValue(String content, String key) throws IOException {
        int index = content.indexOf(key);
        if (index == -1) throw new IOException("Missing " + key);

        int start = index + key.length();
        int end = content.indexOf(',', start);
        if (end == -1 || end > content.indexOf('}', start)) end = content.indexOf('}', start);
        return Boolean.parseBoolean(content.substring(start, end).trim());
    }

    private static List<String> parsePatchLines(String patchesContent) throws IOException {
        List<String> patchLines = new ArrayList<>();
        // Matches single-quoted text with no quote inside, followed after optional whitespace by a
        // comma, a newline, the end of input or a '}'.
        Pattern pattern = Pattern.compile("'([^']*)'\\s*(?:,|\\n|$|\\s*(?=}))");
        Matcher matcher = pattern.matcher(patchesContent);

        while (matcher.find()) {
            String line = matcher.group(1).trim();
            // Empty strings and strings starting with '#' are dropped; each kept line is trimmed
            // and then indented by four spaces, whatever indentation it had inside its quotes.
            if (!line.isEmpty() && !line.startsWith("#")) {
                patchLines.add("    " + line);
            }
        }

        // The exception propagates through parsePatches, so one empty patches section stops the
        // whole run.
        if (patchLines.isEmpty()) {
            logVerbose("Patch content: [" + patchesContent + "]");
            throw new IOException("No valid patch lines found in patches section");
        }

        return patchLines;
    }
}
