package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.control.ControllerFactory;
import com.dynatrace.android.instrumentation.control.IController;
import com.dynatrace.android.instrumentation.diag.logging.ILogger;
import com.dynatrace.android.instrumentation.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;
import org.ow2.asmdex.MethodVisitor;

/**
 * Utility to load and re-write a given DEX file using a custom visitor that rewrites all 
 * STRING instructions to use the JUMBOSTRING version, even if strings are short enough
 * to fit in the normal version.
 */
public class JumboRewriter {
    /**
     * Fall back to a default controller so the static logger can be set even when no controller
     * has been registered yet.
     */
    private static final String LOG_TAG = "caa-j" + JumboRewriter.class.getSimpleName();
    private static ILogger LOGGER;
    static {
        IController ctrl = ControllerFactory.getController();
        if (null == ctrl) {
            ctrl = ControllerFactory.createDefaultController();
        }
        LOGGER = ctrl.getLogger();
    }

    private String inputPath;
    private String outputPath;
    
    /**
     * The sets count distinct strings; the int counters count instructions, so one string loaded
     * in three places adds 1 to a set and 3 to a counter.
     */
    private HashSet<String> alreadyJumboStrings = new HashSet<String>();
    private HashSet<String> convertedStrings = new HashSet<String>();
    private int alreadyJumboCount = 0;
    private int madeJumboCount = 0;
    
    /*******************************************************************
     * Public interface methods/properties 
     *******************************************************************/
    
    /**
     * Construct a utility to re-write DEX files to force them to 
     * use JUMBO string opcodes for all string instructions. 
     * @param inputPath The location of the existing DEX file.
     * @param outputPath Where to write the output DEX file.  If null
     * the directory of the input  file will be used.
     */
    public JumboRewriter(String inputPath, String outputPath) {
        super();
        this.inputPath = inputPath;
        this.outputPath = outputPath;
    }
    
    
    /**
     * Execute the ASM rewrite operation.
     * 
     * @return 0 on success, non-0 otherwise
     */
    public int convert() {
        int result = 0;
        FileOutputStream os = null;
        File file = new File(inputPath).getAbsoluteFile();
        
        // The default output sits beside the input with a "new-" prefix, e.g. /tmp/classes.dex
        // becomes /tmp/new-classes.dex. The field keeps this value, so later calls write to the
        // same file.
        if (null == outputPath) {
            outputPath = file.getParentFile().getAbsolutePath() + File.separator + "new-" + file.getName();
        }
       
        File outFile = new File(outputPath);

        LOGGER.logInfo(LOG_TAG, "Input file: " + file.getAbsolutePath());
        LOGGER.logInfo(LOG_TAG, "Output file: " + outFile.getAbsolutePath());
        
        try {
            // 262144 is 4 << 16.
            int apiLevel = 262144; // ASM4 api level
            ApplicationReader r = new ApplicationReader(apiLevel, file);
            ApplicationWriter w = new ApplicationWriter();
            // The chain is reader, then jumbo visitor, then writer. The whole rewritten DEX is
            // built in memory before any output file is opened.
            r.accept(new JumboApplicationVisitor(apiLevel, w), 0);
            
            byte[] outFileBytes = w.toByteArray();
    
            // The stream is opened only after toByteArray succeeds, so a failed rewrite never
            // truncates an existing output file. forceJumbo relies on this because it writes over
            // the original path.
            os = new FileOutputStream(outFile);        
            os.write(outFileBytes);
            LOGGER.logInfo(LOG_TAG, outFile.getAbsolutePath() + " created");
            LOGGER.logInfo(LOG_TAG, 
                           String.format("Count: %d already jumbo & %d made jumbo", 
                                         alreadyJumboCount, 
                                         madeJumboCount));
            LOGGER.logInfo(LOG_TAG, String.format("Strings: %d already jumbo & %d became jumbo", 
                                                  alreadyJumboStrings.size(), 
                                                  convertedStrings.size()));
            LOGGER.logInfo(LOG_TAG, 
                           String.format("Total string count: %d", w.getConstantPool().getStringCount()));
            
            // Reset internal data
            alreadyJumboStrings.clear();
            // Only the sets are cleared; the counters keep their values so getMadeJumboCount can
            // still be read after convert returns.
            convertedStrings.clear();
        } catch (Exception e) {
            // Any failure is reported as return value 1 and is never rethrown.
            LOGGER.logError(LOG_TAG, "The operation failed", e);
            result = 1;            
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    // A failed close is logged but does not change the result.
                    LOGGER.logError(LOG_TAG, "The operation failed", e);
                }
            }
        }
        return result;
    }
    
    /**
     * Return the number of instructions that the jumbo-rewriter has converted. 
     * @return Number of instructions updated
     */
    public int getMadeJumboCount() {
        return madeJumboCount;
    }
    
    /**
     * Force-jumbo mode changes all opcode instructions to String/Jumbo, regardless
     * of their size, for the given DEX file.
     * 
     * @param dexFile The DEX file to proces.
     * @return Number of jumbo string instructions modified. 
     * @throws IOException If an I/O error occurs
     */
    public static int forceJumbo(File dexFile) throws IOException {
        // The untouched copy is kept beside the original, e.g. /out/classes.dex is copied to
        // /out/classes-no-jumbo.dex.
        final String path = dexFile.getAbsolutePath();
        final int extLoc = path.lastIndexOf('.');
        final String noJumboPath = path.substring(0, extLoc) + 
                                   "-no-jumbo" + 
                                   path.substring(extLoc);
        Utility.copyFile(path, noJumboPath);
        
        // The copy is the input and the original path is the output, so a successful run replaces
        // the original file in place.
        JumboRewriter rewriter = new JumboRewriter(noJumboPath, path);
        int result = rewriter.convert();
        int forcedInstrCount = rewriter.getMadeJumboCount();
        // Both a failed run and a run that converted no instruction restore the original bytes
        // from the copy.
        if (0 != result || (forcedInstrCount < 1))  {
            LOGGER.logInfo(LOG_TAG, "Force-jumbo did not take effect for " + dexFile);
            Utility.copyFile(noJumboPath, path); // restore the DEX file to a working state
        } 
        return forcedInstrCount;
    }
    
    /**
     * Standalone entry point.
     * @param args Input DEX file, optionally followed by the output DEX file.
     */
    public static void main(String[] args) {
        // Only the input must end in ".dex"; the output name is taken as given.
        if (args.length < 1 || !args[0].endsWith(".dex")) {
            throw new IllegalArgumentException("Need an input DEX file (optionally followed by an output DEX file) name");
        }
        String outPath = null;
        if (args.length > 1) {
            outPath = args[1];
        }
        JumboRewriter instance = new JumboRewriter(args[0], outPath);
        instance.convert();
    }
    

    /*******************************************************************
     * ASM ApplicationVisitor overrides - JumboApplicationVisitor inner class
     *******************************************************************/
    
    private class JumboApplicationVisitor extends ApplicationVisitor {
        public JumboApplicationVisitor(int api, ApplicationVisitor av) {
            super(api, av);
        }

        @Override
        public ClassVisitor visitClass(int access, String type, String[] signature, String superName, String[] interfaces) {
            // Wraps the writer's class visitor so every class in the file passes through the jumbo
            // rewrite.
            ClassVisitor cv = av.visitClass(access, type, signature, superName, interfaces);
            return new JumboClassVisitor(api, cv);
        }
    }
    
    
    /*******************************************************************
     * ASM ClassVisitor overrides - JumboClassVisitor inner class
     *******************************************************************/
    
    private class JumboClassVisitor extends ClassVisitor {
        /**
         * Construct a class visitor wrapping the given one. 
         * @param api The ASM api to use.
         * @param cv Visits the class being processed.
         */
        public JumboClassVisitor(int api, ClassVisitor cv) {
            super(api, cv);
        }
        
        @Override
        public MethodVisitor visitMethod(int access, String methodName, String methodDesc, String[] signature, String[] exceptions) {
            // Every method is wrapped, so string instructions in all methods are visited.
            MethodVisitor mv = cv.visitMethod(access, methodName, methodDesc, signature, exceptions);  
            mv = new JumboStringMethodVisitor(api, mv);
            return mv;
        }
    }
    
    
    
    /*******************************************************************
     * ASM MethodVisitor overrides - JumboStringMethodVisitor inner 
     * class
     *******************************************************************/

    public class JumboStringMethodVisitor extends MethodVisitor {
        /**
         * Construct a method visitor that forwards to the given one. 
         *  
         * @param api The ASM4 api to use.
         * @param mw Method visitor to pass-through to.
         */
        public JumboStringMethodVisitor(int api, MethodVisitor mw) {
            super(api, mw);
        }
            
        @Override
        public void visitStringInsn(int opcode, int arg1, String str) {
            // const-string holds a 16-bit string index, while const-string/jumbo holds a 32-bit
            // one. Forcing the jumbo form keeps string references valid when the string table
            // grows past 65535 entries.
            if (opcode == 26) { // const-string
                convertedStrings.add(str);
                madeJumboCount++;
                super.visitStringInsn(27, arg1, str); // force full ASM re-write as const-string/jumbo
            } else if (opcode == 27) { // const-string/jumbo
                alreadyJumboStrings.add(str);
                alreadyJumboCount++;
                super.visitStringInsn(opcode, arg1, str); // forward-only
            }
        }
    }
    
}
