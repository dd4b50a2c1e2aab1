/*
 * Looks up a file by name in each directory of a colon-separated search path and returns the first
 * path that exists, or logs an error and returns null.
 */
package de.belrotia.posper_lib.utils;

import java.io.File;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class JasperReportUtils {
	private static final Logger logger = Logger
			.getLogger(JasperReportUtils.class.getName());

	private JasperReportUtils() {}

	public static String printMyName() {
		return "Wir sind die Jasper Helferlein";
	}

	public static String findFilePath(String fileSearchPath, String fileName) {

		// An empty search path still gives one empty entry, so the bare file name is tried.
		String[] report_dirs = fileSearchPath.split(":");
		for (String dir : report_dirs) {

			String file_name = Paths.get(dir, fileName).toString();
			if (new File(file_name).exists())
				return file_name;

		}
		logger.error("File not found: " + fileName);
		return null;
	}

}
