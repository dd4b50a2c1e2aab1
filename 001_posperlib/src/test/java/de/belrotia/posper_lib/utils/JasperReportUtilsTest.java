/*
 * Checks that findFilePath searches a colon-separated list of directories in order. It returns the
 * full path of the first match, or null when no directory holds the file.
 */
package de.belrotia.posper_lib.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JasperReportUtilsTest {

    @Test
    void findsTheFirstDirectoryOfThePathThatHoldsTheFile(@TempDir Path dir) throws IOException {
        Path first = Files.createDirectory(dir.resolve("first"));
        Path second = Files.createDirectory(dir.resolve("second"));
        Files.createFile(second.resolve("bon.jasper"));
        // "first" is listed first but lacks the file, so the match has to come from "second".
        String path = first + ":" + second;
        assertEquals(second.resolve("bon.jasper").toString(), JasperReportUtils.findFilePath(path, "bon.jasper"));
        assertNull(JasperReportUtils.findFilePath(path, "missing.jasper"));
    }
}
