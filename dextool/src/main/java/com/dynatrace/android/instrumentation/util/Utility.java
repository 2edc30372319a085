package com.dynatrace.android.instrumentation.util;

import com.dynatrace.android.instrumentation.InstrumentationException;
import com.dynatrace.android.instrumentation.diag.logging.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

/**
 * File helpers and the runner for external programs.
 */
public class Utility {

    private static final String LOG_TAG = "caa-jUtility";

    /**
     * Copies a file, overwriting the target.
     */
    public static void copyFile(String from, String to) throws IOException {
        Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * @param executable true if the file must also be executable
     * @return true if the path names an existing file
     */
    public static boolean checkFileExistence(String path, boolean executable) {
        File file = new File(path);
        return file.isFile() && (!executable || file.canExecute());
    }

    /**
     * Deletes a file or a directory with all it holds.
     * @return true if everything was deleted
     */
    public static boolean recursiveDelete(File fileOrDir) {
        boolean success = true;
        File[] children = fileOrDir.listFiles();
        if (children != null) {
            for (File child : children) {
                success &= recursiveDelete(child);
            }
        }
        return fileOrDir.delete() && success;
    }

    /**
     * Runs a program and waits for it; its output (with the error output) goes line by line to the
     * logger, if one is given.
     * @throws IOException if the program cannot be started
     * @throws InstrumentationException with errorMessage if the program ends with a non-zero code
     */
    public static void syncExecProcess(List<String> command, File workingDir, ILogger logger, String errorMessage)
            throws Exception {
        syncExecProcess(command, workingDir, logger, true, new ProcessOutputHandler(), 0, errorMessage);
    }

    /**
     * Runs a program and waits for it, feeding each output line to the handler, then lets the
     * handler validate what it read.
     * @param mergeErrorStream true to feed the error output to the handler too; else it goes to
     *        this process's error output
     * @param outputWaitMillis how long to wait for the rest of the output once the program ended
     *        (0: until it is read)
     */
    public static void syncExecProcess(List<String> command, File workingDir, ILogger logger,
            boolean mergeErrorStream, final ProcessOutputHandler handler, int outputWaitMillis,
            String errorMessage) throws Exception {
        if (logger != null && logger.logDebug()) {
            logger.logDebug(LOG_TAG, "Running " + command);
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDir != null) {
            // the directory may be the output directory that the program is to fill
            workingDir.mkdirs();
            builder.directory(workingDir);
        }
        builder.redirectErrorStream(mergeErrorStream);
        if (!mergeErrorStream) {
            builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        }
        handler.logger = logger;
        final Process process = builder.start();
        Thread pump = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        handler.handleLine(line);
                    }
                } catch (IOException e) {
                    // the stream closed with the process
                }
            }
        });
        pump.start();
        int exitCode = process.waitFor();
        pump.join(outputWaitMillis);
        if (exitCode != 0) {
            throw new InstrumentationException(errorMessage + " (exit code " + exitCode + ")");
        }
        handler.validate();
    }

    /**
     * Receives the output lines of a program; the base logs them.
     */
    public static class ProcessOutputHandler {
        private ILogger logger;

        public ProcessOutputHandler() {
        }

        protected void handleLine(String line) {
            if (logger != null) {
                logger.logInfo(LOG_TAG, line);
            }
        }

        /**
         * Called when the program ended successfully.
         * @throws ParseValidationException if the output lacks what is needed
         */
        public void validate() throws ParseValidationException {
        }
    }
}
