/*
 * Command-line tool that splits DEX files over a method limit in an unpacked multi-dex APK and
 * packs the results into a copy of the APK. main runs parseArgs, loadDexFiles, logDexFiles and
 * splitDexFiles in that order. parseArgs sets apkFile, apkDir and properties; loadDexFiles fills
 * dexFiles, primaryDexFile and applicationDescriptor; splitDexFiles reads all of them. For the
 * primary file the keep list comes from MultidexKeepResolver and the split index from
 * MainDexClassifier, and splitDex writes the two halves. runPreprocessProcess starts this same
 * main in a child JVM and returns the APK it produced.
 */
package com.dynatrace.android.instrumentation.multidex;

import com.android.dex.Dex;
import com.android.dex.DexException;
import com.android.dex.TableOfContents;
import com.dynatrace.android.instrumentation.DexMergeSkipException;
import com.dynatrace.android.instrumentation.DexTools;
import com.dynatrace.android.instrumentation.ApkManifestEditor;
import com.dynatrace.android.instrumentation.InstrumentationException;
import com.dynatrace.android.instrumentation.JumboRewriter;
import com.dynatrace.android.instrumentation.control.ControllerFactory;
import com.dynatrace.android.instrumentation.control.IController;
import com.dynatrace.android.instrumentation.diag.logging.ILogger;
import com.dynatrace.android.instrumentation.diag.logging.LogLevel;
import com.dynatrace.android.instrumentation.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.ow2.asmdex.ApplicationReader;
import org.ow2.asmdex.ApplicationWriter;

/**
 * Instrumentation tools for Multidex applications.
 *
 */
public class MultidexTools {
    
    /**
     * getPreprocessedApkFile inserts this before ".apk", so app.apk becomes
     * app-multidexPreprocess.apk.
     */
    public static final String preprocessFlag = "-multidexPreprocess";
    
    private static final String logTag = MultidexConstants.LOG_TAG_PREFIX + MultidexTools.class.getSimpleName();
    private File apkFile = null; 
    /**
     * Holds one entry per accepted classes*.dex file, in the sorted order from loadDexFiles.
     * splitDexFiles walks it in that order, which fixes the numbering of the output files.
     */
    private ArrayList<DexFileInfo> dexFiles = new ArrayList<DexFileInfo>();
    private File apkDir = null; 
    private Properties properties = null;  
    private String applicationDescriptor = null;
    /**
     * The DexFileInfo constructor sets this for classes.dex. splitDexFiles refuses to run while it
     * is still null.
     */
    private DexFileInfo primaryDexFile = null;
    private static ILogger logger;
   
    static {
        // use the existing controller if there is one, otherwise create one
        IController controller = ControllerFactory.getController();
        // With no controller yet, a new one is created and its logger class is switched to
        // MultidexToolsLogger before the logger is fetched. An existing controller keeps the
        // logger it already has.
        if (controller == null) {
            controller = ControllerFactory.createController();
            // override the logger type to our specific logger type
            Properties loggerProps = new Properties();
            loggerProps.setProperty("comp.diag.logger.class", MultidexToolsLogger.class.getName());
            controller.updateConfig(loggerProps);
            logger = controller.getLogger();
        }
        else {
            logger = controller.getLogger();
        }
    }
    
    
    /**
     * The order matters because each step reads fields that the earlier steps set. Any exception
     * is logged and ends the JVM with exit status -1.
     */
    public static void main(String[] args) {
        try {
            MultidexTools tool = new MultidexTools();
            tool.parseArgs(args);
            tool.loadDexFiles();
            tool.logDexFiles();
            tool.splitDexFiles();
        }
        catch(Exception e) {
            logger.logError(logTag, e.getMessage(), e);
            System.exit(-1);
        }
    }
    
    
    /**
     * args[0] is the APK path. apkDir is its canonical path without the extension, so
     * /work/app.apk gives /work/app. Only -prop is recognised: it loads the argument after it,
     * other arguments are skipped, and if -prop repeats, the last file wins.
     */
    private void parseArgs(String args[]) throws InstrumentationException, IOException {
        if (args == null || args.length < 1)
            throw new InstrumentationException("Usage: java -cp ClassPaths <" + MultidexTools.class.getName() +
                                               "> ApkFileName -prop PropertyFile");
        
        apkFile = new File(checkApkName(args[0]));
        if (!apkFile.isFile())
            throw new InstrumentationException("apk file '" + apkFile.getAbsolutePath() + "' not found");
        
        // determine apk content dir
        String s = apkFile.getCanonicalPath(); 
        int idx = s.lastIndexOf('.');
        if (idx > 0) {
            apkDir = new File(s.substring(0, idx));
        } else {
            throw new IllegalArgumentException("apkFile must point to a valid APK file.");
        }
        
        // get -prop propertyFilename
        for (int i = 1; i < args.length; ) {
            String arg = args[i++];
            if ("-prop".equals(arg)) { 
               properties = loadProperties(args[i++]);
            }
        }
        if (properties == null)
            throw new InstrumentationException("Usage: java -cp ClassPaths <" + MultidexTools.class.getName() +
                                               "> ApkFileName -prop PropertyFile");
    }
    
    /**
     * Checks that the supplied path names an APK file.
     * @param apkpath the path to the apk file
     * @return the trimmed APK path
     */
    private static String checkApkName(String apkpath) {
        // The suffix test is case-sensitive and runs on the trimmed path, so "app.APK" is
        // rejected.
        String trimmed = apkpath.trim();
        if (trimmed.endsWith("apk"))
            return trimmed;
        throw new IllegalArgumentException(String.format("'%s' does not look like an APK file.", apkpath));
    }
    

    /**
     * Load mobile agent property file and apply its log level.
     * 
     * @param fn
     *            mobile agent property file name
     * @return the loaded properties
     */
    public static Properties loadProperties(String fn) {
        if (fn == null) {
            throw new IllegalArgumentException("Expected a mobile agent property file name but received null.");
        }

        Properties p;
        FileInputStream is = null;
        try {
            is = new FileInputStream(fn);
            p = new Properties();
            p.load(is);
        }
        catch (Exception e) {
            // Any open or parse failure becomes an IllegalArgumentException, and the finally block
            // still closes the stream.
            throw new IllegalArgumentException("Failed to read mobile agent instrumentation property file " + e.toString(), e);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
        
        // The properties go into the shared controller environment first, because applyLogLevel
        // reads DTXLogLevel back from there rather than from p.
        ControllerFactory.getController().getEnv().setProperties(p);
        applyLogLevel();
        return p;
    }
    
    private static void applyLogLevel() {
        String logLevel = ControllerFactory.getController().getEnv().getProperty(MultidexConstants.LOG_LEVEL_KEY);

        // If DTXLogLevel is absent, the current level stays. Any value other than debug or
        // verbose, compared ignoring case, selects INFO.
        if (logLevel != null) {
            if ("debug".equalsIgnoreCase(logLevel)) {
                logger.setLogLevel(LogLevel.DEBUG);
            } else if ("verbose".equalsIgnoreCase(logLevel)) {
                logger.setLogLevel(LogLevel.VERBOSE);
            } else {
                logger.setLogLevel(LogLevel.INFO);
            }
        }
    }

    
    private static String formatDefine(String name, String value) {
        // For example, formatDefine("TOOL_PATHS", "/a:/b") gives -DTOOL_PATHS=/a:/b.
        return String.format("-D%s=%s", name, value);
    }
    
    /**
     * Runs this tool in a separate Java process.
     * @param args the tool arguments, the first one being the APK file
     * @return the preprocessed APK file, or null if it was not created
     */
    public static File runPreprocessProcess(String[] args) throws Exception {
        // The child command is: java, the TOOL_PATHS define, any JAVA_OPTIONS, -classpath with
        // this JVM's class path, this class name, then args unchanged. The child therefore runs
        // main with the same classes.
        List<String> cmd = new ArrayList<String>();
        
        // get TOOL_PATHS
        String toolPathsProperty = MultidexConstants.TOOL_PATHS_KEY;
        String toolPaths = System.getenv(toolPathsProperty);
        // The environment variable takes precedence over the system property. With neither set, no
        // process is started.
        if(toolPaths == null) {
            toolPaths = System.getProperty(toolPathsProperty);
            if(toolPaths == null) {
                throw new RuntimeException(String.format("Need %s defined in environment var or system property", toolPathsProperty));
            }
        }
        
        // get JAVA_OPTIONS
        String javaOptionsProperty = MultidexConstants.JAVA_OPTIONS_KEY;
        String javaOptions = System.getenv(javaOptionsProperty);
        
        cmd.add(DexTools.getJavaPath());
        cmd.add(formatDefine(toolPathsProperty, toolPaths));
        // JAVA_OPTIONS is split on whitespace, each option becoming its own argument.
        if (javaOptions != null) {
            // For example, "  -Xmx2g  -ea " yields -Xmx2g and -ea. An all-blank value splits to
            // one empty string, which the length check drops.
            for (String opt : javaOptions.trim().split("\\s+")) {
                if (opt.length() > 0)
                    cmd.add(opt);
            }
        }
        cmd.add("-classpath");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(MultidexTools.class.getName());
        for(String arg : args) {
            cmd.add(arg);
        }

        // run the multidex preprocess
        File apk = new File(args[0]);
        // The child runs in the APK's parent directory. Its result is then found only by the
        // derived file name, not from the child's output.
        Utility.syncExecProcess(cmd, apk.getParentFile(), logger, "Failed to perform multidex preprocess for '" + apk.getCanonicalPath() + "'");
        
        File preprocessedApk = getPreprocessedApkFile(apk);
        // Returns null when the child left no such file.
        return (preprocessedApk == null || !preprocessedApk.isFile()) ? null : preprocessedApk;
    }
    
    
    /**
     * safe delete
     * @param fileOrDir
     * @return true if deleted, false is fileOrDir is null or delete failed.
     */
    private boolean deleteFile(File fileOrDir) {
        // Returns false for null, and for a path that is neither a file nor a directory.
        // Exceptions are logged and also give false.
        boolean success = false;
        if (fileOrDir == null) 
            return success;
        
        try {
           if (fileOrDir.isFile())
               success = fileOrDir.delete();
           else if (fileOrDir.isDirectory()) 
               success = Utility.recursiveDelete(fileOrDir);
           else
               return success; // Do nothing
           logger.logDebug(logTag, "Successfully removed " + fileOrDir);
        } 
        catch(Exception ex) {
            logger.logError(logTag, "Failed to delete " + fileOrDir);
        }
        return success;    
    }
    
    
    /**
     * Collects the classes*.dex files of the unpacked APK (unpacking it first if needed) and reads the
     * application class from AndroidManifest.xml. Throws an InstrumentationException if the APK is not
     * a multi-dex APK or the manifest or application class is missing.
     */
    public void loadDexFiles() throws InstrumentationException, IOException {
        // apkDir is the content directory derived in parseArgs. ApkManifestEditor is built from
        // the APK only when that directory is missing, and the instance itself is not kept.
        if (!apkDir.isDirectory()) {
            try {
                new ApkManifestEditor(apkFile.getCanonicalPath());
            } catch (Exception e) {
                throw new InstrumentationException("Error creating apkRecompiler", e);
            }
        } 

        
        /* filter out the dex files we want */
        File[] files = apkDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // only the APK's own DEX files, not backups or split parts of a prior run
                return name.toLowerCase().matches("classes\\d*\\.dex");
            }
        });
        // classes.dex first, then classes2.dex, classes3.dex, ... (listFiles has no order)
        Arrays.sort(files, Comparator.comparingInt((File f) -> f.getName().length()).thenComparing(File::getName));
        
        
        // The counts are taken after name filtering. A single DEX leaves nothing to split across,
        // so the run stops.
        if (files.length == 0) {
            throw new InstrumentationException("No DEX files found");
        } else if (files.length == 1) {
            throw new InstrumentationException(String.format("'%s' is not a multi-dex APK", apkFile.getName()));
        } else {
            for(int i = 0; i < files.length; ++i) {
                String cs = files[i].getName().toLowerCase();
                // Creating each DexFileInfo reads its method and string counts, and for
                // classes.dex also sets primaryDexFile.
                if (!(cs.endsWith("-orig.dex") || cs.endsWith(".orig.dex")) && cs.startsWith("classes") && !cs.endsWith("adk.dex")) {
                    /* skip original copies and adk.dex files */
                    dexFiles.add(new DexFileInfo(files[i]));
                } 
            }
        }       
        
        File manifest = new File(apkDir, "AndroidManifest.xml");
        if (!manifest.exists())
            throw new InstrumentationException(String.format("'%sAndroidManifest.xml' doesn't exist.", apkDir.getCanonicalPath() + File.separator));
        
        ManifestParser manifestParser = new ManifestParser(manifest);
        if(manifestParser.getApplicationClassName() == null) {
            throw new InstrumentationException("missing application class definition in AndroidManifest.xml file");
        }
        else {
            // For example, com.example.App becomes Lcom/example/App;, the descriptor form that
            // MultidexKeepResolver.computeKeepSet receives.
            applicationDescriptor = "L" + manifestParser.getApplicationClassName().replace('.', '/') + ";";
        }
    }
    
    
    public void logDexFiles() {
        logger.logDebug(logTag, String.format("%s contains %d DEX files:", apkFile.getName(), dexFiles.size()));
        for(int i = 0; i < dexFiles.size(); ++i) {
            DexFileInfo dexfile = dexFiles.get(i);
            logger.logDebug(logTag, "\t" + dexfile.toString());
        }
    }
    
    
    
    /**
     * One asmdex pass over dexFile feeds SplittingApplicationVisitor. The visitor gets both
     * writers, the keep list (null for secondary files) and the split index from
     * MainDexClassifier. The suffix is appended to the full name, so classes.dex gives
     * classes.dexsplitPart1.dex and classes.dexsplitPart2.dex beside it. The returned list holds
     * part 1 then part 2.
     */
    private List<File> splitDex(File dexFile, Set<String> mainDexList, int splitIndex) throws IOException, DexException, DexMergeSkipException {
        int api = 262144; // asmdex API version
        ApplicationReader reader = new ApplicationReader(api, dexFile);
        ApplicationWriter primaryDexWriter = new ApplicationWriter();
        ApplicationWriter secondaryDexWriter = new ApplicationWriter();
        reader.accept(new SplittingApplicationVisitor(api, primaryDexWriter, secondaryDexWriter, mainDexList, splitIndex), 0);

        byte[] primaryDexBytes = primaryDexWriter.toByteArray();
        File splitDexFile1 = new File(dexFile.getCanonicalPath() + "splitPart1.dex");
        FileOutputStream primaryDexOut = new FileOutputStream(splitDexFile1);
        primaryDexOut.write(primaryDexBytes);
        primaryDexOut.close();

        byte[] secondaryDexBytes = secondaryDexWriter.toByteArray();
        File splitDexFile2 = new File(dexFile.getCanonicalPath() + "splitPart2.dex");
        FileOutputStream secondaryDexOut = new FileOutputStream(splitDexFile2);
        secondaryDexOut.write(secondaryDexBytes);
        secondaryDexOut.close();

        List<File> fileList = new ArrayList<File>();
        fileList.add(splitDexFile1);
        fileList.add(splitDexFile2);
        return fileList;
    }

    
    /**
     * Handles each DEX in order: it picks a method limit, forces jumbo strings when needed, then
     * either keeps or splits the file. The resulting files are copied into apkDir/reorderedDex
     * under renumbered names and written into a copy of the APK.
     */
    protected void splitDexFiles() throws Exception {
        File preprocessedApk = getPreprocessedApkFile(apkFile);
        String filename = preprocessedApk.getCanonicalPath();
        // This is the unpacked folder of the preprocessed APK; for
        // /work/app-multidexPreprocess.apk it is /work/app-multidexPreprocess.
        File oldApkDir = new File(filename.substring(0, filename.lastIndexOf('.')));

        // clean up old files from a prior run.  
        deleteFile(preprocessedApk);
        deleteFile(oldApkDir);

        if(primaryDexFile == null)
            throw new InstrumentationException("Primary DEX file not found");
        
        ArrayList<File> newDexFiles = new ArrayList<File>();
        logger.logDebug(logTag, "Beginning DEX split process.");
        for(int dexIndex = 0; dexIndex < dexFiles.size(); ++dexIndex) {
            
            DexFileInfo dexFile = dexFiles.get(dexIndex);

            int dexFileMethodThreshold = 0; 
            String propKey;
            
            if(dexFile.isPrimary()) {
                // The defaults are 63519 for classes.dex and 65485 for every other file.
                dexFileMethodThreshold = MultidexConstants.PRIMARY_DEX_DEFAULT_LIMIT;
                propKey = MultidexConstants.PRIMARY_DEX_LIMIT_KEY;
            }
            else {
                dexFileMethodThreshold = MultidexConstants.SECONDARY_DEX_DEFAULT_LIMIT;
                propKey = MultidexConstants.SECONDARY_DEX_LIMIT_KEY;
            }

            try {
                String prop = properties.getProperty(propKey);
                if(prop != null) {
                    // An override above 65535 is rejected. For secondary files it must also be
                    // positive, while the primary limit has no lower check. Non-numeric text
                    // becomes an InstrumentationException.
                    dexFileMethodThreshold = Integer.parseInt(prop);
                    if(dexFileMethodThreshold > MultidexConstants.MAX_DEX_LIMIT)
                        throw new InstrumentationException("invalid value for property " + propKey);
                    if(!dexFile.isPrimary() && dexFileMethodThreshold <= 0)
                        throw new InstrumentationException("invalid value for property " + propKey);
                }
            }
            catch(NumberFormatException e) {
                throw new InstrumentationException("invalid property " + propKey, e);
            }

            // The jumbo rewrite is applied to the file before its method count is compared, so a
            // file that is kept or split carries the rewrite.
            if(dexFile.getStringCount() > DexTools.STRING_LIMIT) {
                logger.logInfo(logTag, "Forcing jumbo string option ...");
                dexFile.enableJumboStrings();
            }
            
            
            
            
            // Only a count strictly below the limit keeps the file unchanged. For example, with
            // the primary default a file of exactly 63519 methods is split.
            if (dexFile.getMethodCount() < dexFileMethodThreshold) {
                newDexFiles.add(dexFile.getFile());
            } else {
                File splitZip = dexFile.getFile();

                // The index is built from this single DEX file, so keep resolution and counting
                // see only its classes.
                DexIndex dexIndex1 = DexIndex.parse(splitZip);
                MainDexClassifier mainDexClassifier = new MainDexClassifier(dexIndex1);

                // Both stay null for secondary files, and countMainDexClasses and splitDex then
                // receive null.
                Set<String> mainDexList = null;
                Set<DexClassInfo> mainDexClasses = null;
                
                if(dexFile.isPrimary()) {
                    // user-specified classes to be kept in the primary dex file
                    Set<String> classes = new HashSet<String>();
                    // package prefixes whose classes are kept in the primary dex file
                    Set<String> packages = new HashSet<String>();

                    // builtin packages that must be in main dex list
                    packages.add("Landroid/support/multidex/");  
                    packages.add("Lcom/dynatrace/android/");  

                    String keepList = properties.getProperty(MultidexConstants.MULTIDEX_KEEP_KEY);
                    if(keepList != null) {
                        // add keep list classes to a set, and wildcard entries to the package set
                        for(String className : keepList.split(",")) {
                            className = className.trim();
                            if(className.length() > 0) {
                                if (className.endsWith("*")) {
                                    // For example, com.foo.* becomes the package prefix Lcom/foo/,
                                    // with no trailing semicolon.
                                    className = "L" + className.substring(0, className.length()-1).replace('.', '/');
                                    packages.add(className);
                                }
                                else {
                                    // remove any trailing file extension if it exists
                                    if (className.endsWith(".java") || className.endsWith(".class"))
                                        className = className.substring(0, className.lastIndexOf('.'));

                                    // convert to a type descriptor
                                    className = "L" + className.replace('.', '/') + ";";

                                    // For example, com.foo.Bar.class becomes Lcom/foo/Bar;.
                                    classes.add(className);
                                }
                            }
                        }
                    }
                    
                    String keepListFile = properties.getProperty(MultidexConstants.MULTIDEX_KEEP_FILE_KEY);
                    Set<String> keepClasses = new HashSet<String>();
                    String line;
                    BufferedReader in = null;
                    if (keepListFile != null) {
                        try {
                            in = new BufferedReader(new FileReader(keepListFile));
                            line = in.readLine();
                            while (line != null) {
                                if (line.endsWith(".class")) {
                                    // Only lines ending in .class count, and they are taken as
                                    // slash-separated paths, so com/foo/Bar.class becomes
                                    // Lcom/foo/Bar;. A read error propagates after the reader is
                                    // closed.
                                    keepClasses.add("L" + line.substring(0, line.length() - 6) + ";");
                                }
                                line = in.readLine();
                            }
                            if (logger.logDebug()) {
                                StringBuilder sb = new StringBuilder("DTXMultiDexKeepFile content:");
                                for (String s : keepClasses) {
                                    sb.append(" " + s);
                                }
                                logger.logDebug(logTag, sb.toString());
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                    }

                    // Make list of all main dex classes needed for the classes and packages in the keep list
                    MultidexKeepResolver multidexKeepResolver = new MultidexKeepResolver(dexIndex1);
                    // Classes from the keep file join only the name set below. They are not passed
                    // to the resolver or to countMainDexClasses, which gets mainDexClasses. The
                    // TreeSet keeps the logged list sorted.
                    mainDexClasses = multidexKeepResolver.computeKeepSet(applicationDescriptor, classes, packages);
                    mainDexList = new TreeSet<String>();
                    for (DexClassInfo clazz : mainDexClasses) {
                        mainDexList.add(clazz.getName());
                    }
                    mainDexList.addAll(keepClasses);
                }

                // The returned count is passed straight to splitDex as its split index.
                int mainDexClassCount = mainDexClassifier.countMainDexClasses(mainDexClasses, dexFileMethodThreshold);
                if (logger.logDebug()) {
                    if (mainDexList != null) {
                        StringBuilder sb = new StringBuilder("main dex list:");
                        for (String s : mainDexList) {
                            sb.append(" " + s);
                        }
                        logger.logDebug(logTag, sb.toString());
                    }
                    logger.logDebug(logTag, "split index for class list of dex file '" + splitZip.getName() + "': " + mainDexClassCount);
                }

                List<File> splitZips = splitDex(splitZip, mainDexList, mainDexClassCount);
                // Part 1 takes the original file's slot in newDexFiles and part 2 follows it,
                // which moves every later DEX up one position.
                newDexFiles.add(splitZips.get(0));
                newDexFiles.add(splitZips.get(1));
                logger.logInfo(logTag, String.format("Added DEX file: %s", splitZips.get(1).toString()));
                logger.logInfo(logTag, String.format("Split DEX file: %s", splitZips.get(0).toString()));
            }
        }

        // copy original Apk file
        logger.logInfo(logTag, String.format("DEX split process complete. Making a copy of '%s'.", apkFile.getName()));
        // The original APK is copied to the preprocessed name, and only its classes*.dex entries
        // are then replaced.
        Utility.copyFile(apkFile.getCanonicalPath(), filename);
        // replace the classes*.dex entries of the copied APK with the new dex files
        
        File newApkRoot = new File(apkDir, "reorderedDex");
        // Output files go here with their final names before being added to the APK copy.
        if (!newApkRoot.isDirectory() && !newApkRoot.mkdirs())
            throw new InstrumentationException(String.format("Can't create dir '%s'", newApkRoot));
        
        // Position 0 becomes classes.dex and position i becomes classes(i+1).dex. For example,
        // [classes.dexsplitPart1.dex, classes.dexsplitPart2.dex, classes2.dex] become classes.dex,
        // classes2.dex and classes3.dex.
        for (int i = newDexFiles.size() - 1; i >= 0; --i) {
            File newDexFile = newDexFiles.get(i);
            
            File target = null;
            if(i == 0)
                target = new File(newApkRoot + File.separator + "classes.dex");
            else 
                target = new File(newApkRoot + File.separator + "classes" + (i+1) + ".dex");

            // A leftover target from a prior run is removed first, and a failed removal stops the
            // run.
            if(target.exists())
                if(!target.delete()) 
                    throw new InstrumentationException(String.format("Can't remove existing file '%s'", target));
            
            Utility.copyFile(newDexFile.getCanonicalPath(), target.getCanonicalPath());
            // Each target is added to the APK copy as a root entry under its new name, replacing
            // any entry with the same name.
            updateJarEntry(filename, target.getParent(), target.getName());
        }
        logger.logInfo(logTag, String.format("Multidex preprocess complete. New APK file is '%s', and ready for instrumentation.", preprocessedApk.getName()));
    }
    
    
    protected static File getPreprocessedApkFile(File apkFile) throws IOException {
        String filename = apkFile.getCanonicalPath();
        int idx = filename.toLowerCase().lastIndexOf(".apk");
        // The search for .apk ignores case, so /work/App.APK gives
        // /work/App-multidexPreprocess.apk.
        String newFileName = filename.substring(0, idx) + MultidexTools.preprocessFlag + ".apk";
        return new File(newFileName);
    }
    
    
    // add dexName from dexPath to apkname
    private void updateJarEntry(final String apkname, final String dexPath, final String dexName) throws Exception {
        List<String> cmd = new ArrayList<String> ();
        
        String java_home = System.getProperty("java.home");
        
        // If java.home points at a JDK's jre subdirectory, it is trimmed, so /opt/jdk/jre gives
        // /opt/jdk/ and the tool path becomes /opt/jdk/bin/jar.
        if (java_home.endsWith("jre"))
            java_home = java_home.substring(0, java_home.length() -3);
        
        if (!java_home.endsWith(File.separator))
            java_home += File.separator;
        
        cmd.add(java_home + "bin" + File.separator + "jar");
        // M skips manifest creation, u updates the existing archive and f names it. -C makes
        // dexName relative to dexPath, so the entry lands at the archive root.
        cmd.add("-Muf");
        cmd.add(apkname);
        cmd.add("-C");
        cmd.add(dexPath);
        cmd.add(dexName);

        String error = "Failed to update APK with " + dexPath + File.separator + dexName;
        try {
            Utility.syncExecProcess(cmd, null, logger, error);
        }catch (Exception e) {
            // An IOException is taken to mean the jar binary was not found, so the same command is
            // retried with jar from the PATH. Other failures propagate.
            if (e instanceof IOException) {
                // the jar tool may not be under java home, try again without path
                cmd.remove(0);
                cmd.add(0, "jar");
                Utility.syncExecProcess(cmd, null, logger, error);
            } else {
                throw e;
            }
        }
    }
    
    
    /**
     * This is a non-static inner class so that its constructor can set the outer primaryDexFile.
     */
    protected class DexFileInfo {
        File file;
        int methodCount;
        int stringCount;
        boolean primary;
        
        public DexFileInfo(File file) {
            this.file = file;
            // Counts are read before the primary check. A file named classes.dex, matched ignoring
            // case, becomes the primary file.
            readDexCounts();
            if(file.getName().toLowerCase().equals("classes.dex")) {
                primary = true;
                primaryDexFile = this;
            }
            else {
                primary = false;
            }
        }
        
        private void readDexCounts() {
            try {
                Dex dex = new Dex(file);
                TableOfContents toc = dex.getTableOfContents();
                // Both sizes come from the DEX table of contents. On any failure both counts stay
                // 0 and only an error is logged.
                methodCount = toc.methodIds.size;
                stringCount = toc.stringIds.size;
            }
            catch(Exception ex) {
                logger.logError(logTag, "Failed to get method/string count", ex);
            }
            
        }
        
        
        /**
         * Flips the jumbo string flag on in the given DexFile.
         */
        protected void enableJumboStrings() throws IOException {
            JumboRewriter.forceJumbo(this.file);
        }
        
        public int getStringCount() {
            return stringCount;
        }
        
        public File getFile() {
            return file;
        }
        
        public int getMethodCount() {
            return methodCount;
        }
        
        public boolean isPrimary() {
            return primary;
        }
        
        @Override
        public String toString() {
            return String.format("dexfile='%s', methodCount=%d, stringCount=%d", file.getName(), methodCount, stringCount);
        }
    }
}
