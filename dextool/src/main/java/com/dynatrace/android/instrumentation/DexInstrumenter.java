/*
 * Copies a DEX file through an asmdex read/write pipeline and checks the result with dexdump.
 * instrument reads the input with ApplicationReader and routes every class through
 * ClassCountingApplicationVisitor. That visitor counts and logs each class and wraps its visitor
 * so that methods pass through MethodInstrumentingVisitor, and instrument then writes what
 * ApplicationWriter collected to the output file. instrumentFile runs instrument and then
 * DexTools.runDexdumpTest on the output, and main derives a default output name when none is
 * given.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.control.ControllerFactory;
import com.dynatrace.android.instrumentation.control.IController;
import com.dynatrace.android.instrumentation.diag.logging.ILogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

public class DexInstrumenter {

    private static final String logTag = InstrumentationConstants.LOG_TAG_PREFIX + DexInstrumenter.class.getSimpleName();
    /**
     * Shared by all instances and set once in the static block below.
     */
    private static ILogger logger;

    /**
     * Counts the classes visited on this instance; instrumentFile reports it after validation.
     */
    private int classCount = 0;

    /**
     * Declares no overrides, so every method event goes unchanged to the wrapped writer visitor.
     */
    public class MethodInstrumentingVisitor extends MethodVisitor {

        public MethodInstrumentingVisitor(int api, MethodVisitor mv) {
            super(api, mv);
        }
    }

    private class ClassInstrumentingVisitor extends ClassVisitor {

        public ClassInstrumentingVisitor(int api, ClassVisitor cv) {
            super(api, cv);
        }

        @Override
        public MethodVisitor visitMethod(final int access, final String name, final String desc, final String[] signature,
            final String[] exceptions) {
            // The writer's method visitor is obtained first so the wrapper has a target to
            // delegate to.
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            return new MethodInstrumentingVisitor(api, mv);
        }
    }

    private class ClassCountingApplicationVisitor extends ApplicationVisitor {

        public ClassCountingApplicationVisitor(int api, ApplicationVisitor av) {
            super(api, av);
        }

        @SuppressWarnings("unused")
        @Override
        public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
            // Logs the zero-based index before incrementing, so the first class appears as "0:
            // classname=...".
            if (logger.logDebug()) {
                logger.logDebug(logTag, DexInstrumenter.this.classCount + ": classname=" + name);
            }
            DexInstrumenter.this.classCount++;

            // The writer's class visitor is created with the same arguments, so each class is
            // reproduced as read.
            ClassVisitor classVisitor = av.visitClass(access, name, signature, superName, interfaces);
            return new ClassInstrumentingVisitor(api, classVisitor);
        }
    }

    /**
     * path to input DEX file
     */
    private String inputPath;
    /**
     * path to output file
     */
    private String outputPath;


    static {
        // Get a possibly not yet installed controller
        IController controller = ControllerFactory.getInstalledController();
        if (controller == null) {
            // Get a default controller
            controller = ControllerFactory.getDefaultController();
        }
        logger = controller.getLogger();
    }


    /**
     * @param in  DEX file path
     * @param out path to output file
     */
    public DexInstrumenter(String in, String out) {
        this.inputPath = in;
        this.outputPath = out;
    }

    /**
     * Reads the input DEX file, passes it through the visitors and writes the output file.
     */
    public boolean instrument() {
        FileOutputStream outDex = null;
        // Only the input is made absolute; the output path is resolved against the current working
        // directory when opened.
        File inFile = new File(inputPath).getAbsoluteFile();
        File outFile = new File(outputPath);
        logger.logInfo(logTag, InstrumentationConstants.INPUT_FILE_LABEL + inFile.getAbsolutePath());
        logger.logInfo(logTag, InstrumentationConstants.OUTPUT_FILE_LABEL + outFile.getAbsolutePath());

        try {
            int api = 262144; // ASM API level 4 (4 << 16)
            ApplicationReader ar = new ApplicationReader(api, inFile);
            ApplicationWriter aw = new ApplicationWriter();

            ApplicationVisitor av = new ClassCountingApplicationVisitor(api, aw);
            // accept drives the whole read, and every event ends up in aw, so the bytes taken next
            // hold the full copied application.
            ar.accept(av, 0);

            byte[] data = aw.toByteArray();
            outDex = new FileOutputStream(outFile);
            outDex.write(data);
            logger.logInfo(logTag, outFile.getAbsolutePath() + InstrumentationConstants.CREATED_SUFFIX);

        } catch (Exception e) {
            logger.logError(logTag, InstrumentationConstants.OPERATION_FAILED_MESSAGE, e);
            return false;
        } finally {
            // A failed close also returns false, which overrides the success path even after the
            // data was written.
            if (outDex != null) {
                try {
                    outDex.close();
                } catch (IOException e) {
                    logger.logError(logTag, InstrumentationConstants.OPERATION_FAILED_MESSAGE, e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param inputPath  DEX file path
     * @param outputPath path to output file
     * @return true if succeeded, false otherwise
     */
    public static boolean instrumentFile(final String inputPath, final String outputPath) {
        DexInstrumenter i = new DexInstrumenter(inputPath, outputPath);
        if (i.instrument()) {
            try {
                // Validation runs only after a successful write, and any exception from the
                // dexdump check turns the result into false.
                DexTools.runDexdumpTest(i.outputPath);
                logger.logInfo(logTag, String.format("Validation of the copy ... classCount=%d", Integer.valueOf(i.classCount)));
                return true;
            } catch (Exception e) {
                logger.logError(logTag, "", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * @param args input-dex-file [output-dex-file]
     * @throws IllegalArgumentException in case when not enough parameters are passed
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            throw new IllegalArgumentException(InstrumentationConstants.MISSING_INPUT_MESSAGE);
        }
        String out = null;
        if (args.length > 1) {
            // specified
            out = args[1];
        } else {
            // not specified, calculate
            File inDex = new File(args[0]).getAbsoluteFile();
            // The default output sits beside the input with a "new-" prefix: /d/classes.dex
            // becomes /d/new-classes.dex.
            out = inDex.getParentFile().getAbsolutePath() + File.separator + InstrumentationConstants.NEW_FILE_PREFIX
                + inDex.getName();
        }

        instrumentFile(args[0], out);
    }
}
