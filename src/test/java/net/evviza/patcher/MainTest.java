/*
 * Runs Main end to end in a child JVM on a base directory and a .chimera file inside a JUnit
 * temporary directory. Each test builds its inputs through run, then checks either the returned
 * exit code and output or the patched files through read. The dir field is the only shared state,
 * and JUnit gives each test a fresh one.
 */
package net.evviza.patcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Main as a user does: in a child JVM, on a base directory and a .chimera file written here.
 */
class MainTest {

    /**
     * Surrounds each inserted block. Overridden lines get no marker, as the override test shows.
     */
    private static final String MARKER = "#================== ~~ CHIMERA PATCH ~~ =======================";

    @TempDir
    Path dir;

    /**
     * Writes the .chimera file and base/a.txt (skipped when null), runs Main with the arguments in
     * the temporary directory and returns its exit code, a newline and its output.
     */
    private String run(String aTxt, String chimera, String... args) throws Exception {
        // The base directory is created even when a.txt is skipped, so Main's existence check
        // passes. A second run in the same test rewrites both input files.
        Files.createDirectories(dir.resolve("base"));
        if (aTxt != null) {
            Files.writeString(dir.resolve("base/a.txt"), aTxt);
        }
        Files.writeString(dir.resolve("p.chimera"), chimera);
        // The child uses the java binary and class path of the test JVM, so it starts Main from
        // the same compiled classes.
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(List.of(args));
        // Running in dir makes the relative "base" and "p.chimera" resolve there, and merging
        // stderr puts error messages into the returned text.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child writing a lot cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        // A quiet successful run therefore returns just "0\n".
        return process.waitFor() + "\n" + output;
    }

    private String read(String path) throws Exception {
        return Files.readString(dir.resolve(path));
    }

    @Test
    void insertShiftsLaterBlocksByWhatWasInsertedBefore() throws Exception {
        String result = run("1\n2\n3\n4\n5\n6\n7\n",
                "{ a.txt: { line: 4, override: false, patches:{ 'second' } } }\n"
                + "{ a.txt: { line: 2, override: false, patches:{ 'first', 'more' } } }\n",
                "base", "p.chimera");
        assertEquals("0\n", result);
        assertEquals("1\n" + MARKER + "\n    first\n    more\n" + MARKER + "\n2\n3\n" + MARKER + "\n    second\n" + MARKER + "\n4\n5\n6\n7\n",
                read("base/a.txt"));
    }

    @Test
    void overrideReplacesOriginalLinesAndPadsPastTheEnd() throws Exception {
        run("1\n2\n3\n",
                "{ a.txt: { line: 2, override: false, patches:{ 'insert' } } }\n"
                + "{ a.txt: { line: 3, override: true, patches:{ 'three' } } }\n"
                + "{ a.txt: { line: 5, override: true, patches:{ 'five' } } }\n",
                "base", "p.chimera");
        assertEquals("1\n" + MARKER + "\n    insert\n" + MARKER + "\n2\n    three\n\n    five\n", read("base/a.txt"));
    }

    @Test
    void insertPastTheEndInNewAndExistingFilesEndsWithItsMarker() throws Exception {
        run("1\n2\n3\n",
                "{ new/dir/b.txt: { line: 3, override: false, patches:{ 'x' } } }\n"
                + "{ a.txt: { line: 8, override: false, patches:{ 'y' } } }\n",
                "base", "p.chimera");
        assertEquals("\n\n" + MARKER + "\n    x\n" + MARKER + "\n", read("base/new/dir/b.txt"));
        assertEquals("1\n2\n3\n\n\n\n\n" + MARKER + "\n    y\n" + MARKER + "\n", read("base/a.txt"));
    }

    @Test
    void commentedOutBlocksAreSkipped() throws Exception {
        // a.txt is not pre-written, so base starts empty and a.txt must be the only file
        // afterwards.
        run(null, "{ a.txt: { line: 1, override: true, patches:{ 'kept' } } }\n"
                + "{ # b.txt: { line: 1, override: true, patches:{ 'disabled' } } }\n"
                + "# { c.txt: { line: 1, override: true, patches:{ 'disabled' } } }\n", "base", "p.chimera");
        try (var files = Files.list(dir.resolve("base"))) {
            assertEquals(List.of(dir.resolve("base/a.txt")), files.toList());
        }
    }

    @Test
    void verboseFlagPrintsProgressAnywhereAndQuietRunPrintsNothing() throws Exception {
        String chimera = "{ a.txt: { line: 1, override: true, patches:{ 'x' } } }";
        String verbose = run("1\n", chimera, "base", "-v", "p.chimera");
        assertTrue(verbose.startsWith("0\nProcessing .chimera file: p.chimera\n"), verbose);
        assertTrue(verbose.endsWith("Processing completed.\n"), verbose);
        assertEquals("0\n", run("1\n", chimera, "base", "p.chimera"));
    }

    @Test
    void tooFewArgumentsPrintUsage() throws Exception {
        // Here -v does not count toward the two required arguments, so exit code 1 and the usage
        // text follow.
        assertEquals("1\nUsage: java Main [-v] <base_directory> <chimera_file>\n", run(null, "", "-v", "base"));
    }

    @Test
    void missingBaseDirectoryIsAnError() throws Exception {
        assertEquals("1\nError: Base directory must exist and be a directory: nope\n", run(null, "", "nope", "p.chimera"));
    }

    @Test
    void pathOutsideBaseIsRefused() throws Exception {
        String result = run(null, "{ ../x.txt: { line: 1, override: true, patches:{ 'x' } } }", "base", "p.chimera");
        assertEquals("1\nError processing file: Patch path is outside the base directory: ../x.txt\n", result);
        // The refusal happens before any write, so nothing appears next to base.
        assertFalse(Files.exists(dir.resolve("x.txt")));
    }

    @Test
    void badChimeraFilesAreErrors() throws Exception {
        assertEquals("1\nError processing file: No valid patch blocks found in .chimera file\n",
                run(null, "# no block\n", "base", "p.chimera"));
        assertEquals("1\nError processing file: No valid patch lines found in patches section\n",
                run(null, "{ a.txt: { line: 1, override: true, patches:{ '', '# x' } } }", "base", "p.chimera"));
        assertEquals("1\nError processing file: Missing line:\n",
                run(null, "{ a.txt: { override: true, patches:{ 'x' } } }", "base", "p.chimera"));
        // For a missing .chimera file, only the file name follows the error prefix.
        assertEquals("1\nError processing file: nope.chimera\n", run(null, "", "base", "nope.chimera"));
    }

    @Test
    void patchLinesAreTrimmedIndentedAndFiltered() throws Exception {
        run("1\n", "{ a.txt: { line: 1, override: true, patches:{ '  a  b ', '', '  ', '# c', 'd' } } }",
                "base", "p.chimera");
        // Each line is trimmed and indented by four spaces, with inner spacing kept. Empty, blank
        // and "#" lines are dropped.
        assertEquals("    a  b\n    d\n", read("base/a.txt"));
    }
}
