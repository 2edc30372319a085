package com.dynatrace.android.instrumentation;

import com.android.dex.Dex;
import com.android.dex.DexException;
import com.android.dex.DexIndexOverflowException;
import com.android.dex.TableOfContents;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;
import com.dynatrace.android.instrumentation.control.ControllerFactory;
import com.dynatrace.android.instrumentation.diag.logging.ILogger;
import com.dynatrace.android.instrumentation.util.ParseValidationException;
import com.dynatrace.android.instrumentation.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class DexTools {
	private static final String LOG_TAG = "caa-j" + DexTools.class.getSimpleName();
	/**
	 * Unlike JumboRewriter there is no fallback, so a controller must already exist when this
	 * class is first used.
	 */
	private static final ILogger LOGGER = ControllerFactory.getController().getLogger();
	
	// Flags for mergeDexFiles
	public static final int FLAG_STRICT = 1;
	/**
	 * mergeDexFiles tests only the values 2 and 4. With FLAG_STRICT (1) alone, a string overflow
	 * is still returned as error 1.
	 */
	public static final int FLAG_WARN_ON_OVERFLOW = 2;
	
	// return codes
	private static final int MULTIPLE_DEX_ERROR = 3;
	/**
	 * These sit beside 1 (string or index overflow) and 2 (field overflow), which mergeDexFiles
	 * returns directly.
	 */
	private static final int DEX_OTHER_ERROR = 4;
	
	// limits
	public static final int METHOD_LIMIT = 65535;
	/**
	 * Limits are compared with ">", so exactly 65535 is allowed.
	 */
	public static final int STRING_LIMIT = 65535;
	public static final int FIELD_LIMIT = 65535;
	
	/*******************************************************************
	 * Order of precedence for finding tools:
	 *     1. Environment variables
	 *     2. Java properties
	 *     3. Default behavior
	 *******************************************************************/
	private static String JAVA;
	private static String TOOL_PATHS;

	/*******************************************************************
	 * Helper methods 
	 *******************************************************************/

	private static String getToolPaths() {
		// The result is cached after the first call, so later changes to the variable or property
		// are ignored. The value is used as the Java class path for both apktool and dx.
		if (null == TOOL_PATHS) {
			TOOL_PATHS = System.getenv("TOOL_PATHS");
			if (null == TOOL_PATHS) {
				TOOL_PATHS = System.getProperty("TOOL_PATHS");
			}
			if (null == TOOL_PATHS) {
				TOOL_PATHS = ".";
			}
		}
		return TOOL_PATHS;
	}
		
	public static String getJavaPath() {
		if (null == JAVA) {
			// For example, a java.home of /opt/jre gives /opt/jre/bin/java, with ".exe" added on
			// Windows.
			JAVA = String.format("%s%sbin%sjava", System.getProperty("java.home"), File.separator, File.separator);
			String os = System.getProperty("os.name");
			if (os.toLowerCase().contains("windows")) {
				JAVA += ".exe";
			}
			
			if (!Utility.checkFileExistence(JAVA, true)) {
				// If the JRE binary is not found, rely on "java" being on the PATH.
				JAVA = "java";
			}
		}
		return JAVA;
	}
	
	/**
	 * Add --frame-path directory args for apktool if a framework APK (1.apk) is found
	 * @param command list to append the arguments to
	 * @return command list with new arguments
	 */
	private static List<String> addFrameworkArgs(List<String> command) {
		String dirPath = System.getenv("FW_APK_DIR");
		if (dirPath == null) {
			dirPath = System.getProperty("FW_APK_DIR");
		}
		if ((dirPath != null) && (dirPath.length() > 0)) {
			// Only the presence of 1.apk is checked, but the directory itself is what gets passed
			// to apktool.
			File fwDir = new File(dirPath + File.separator + "1.apk");
			if (fwDir.exists() && fwDir.isFile()) {
				command.add("--frame-path");
				command.add(dirPath);
			}
		}
		// The given list is changed in place and returned for chaining.
		return command;
	}

	private static List<String> createApktoolCommand() {
		List<String> command = new ArrayList<String>();
		command.add(getJavaPath());
		command.add("-cp");
		command.add(getToolPaths());
		command.add("brut.apktool.Main");
		// apktool verbosity follows the debug log level.
		if (LOGGER.logDebug()) {
			command.add("-v");
		} else {
			command.add("-q");
		}
		return command;
	}
	
	/*******************************************************************
	 * Public interface methods 
	 *******************************************************************/
	
	public static void decodeApk(String apkPath, String outDirPath)
			throws Exception {
		List<String> command = createApktoolCommand();
		command.add("d"); // 'decodeFile' command for apktool
		command.add("-s"); // 'do not decode sources'
		command.add("-f");	// 'force overwrite'
		command = addFrameworkArgs(command);
		command.add(apkPath);
		// Options must come before the APK path; "-o" and the target directory follow it.
		command.add("-o");
		command.add(outDirPath);
		Utility.syncExecProcess(command, null, LOGGER, "extracting the apk failed");
	}

	public static void compileManifest(String xmlPath, String manifestPath)
			throws Exception {
		List<String> command = createApktoolCommand();
		command.add("cm"); // 'compilemanifest' command
		command.add("-f");	// 'force overwrite'
		String aapt = System.getProperty("AAPT_PATH");
		if (aapt != null) {
			command.add("-a");
			command.add(aapt);
		}
		command = addFrameworkArgs(command);
		command.add(xmlPath);
		command.add(manifestPath);
		Utility.syncExecProcess(command, null, LOGGER, "compile android manifest failed");
		
		// The process may finish without producing a manifest, so the output file is checked
		// explicitly.
		if (!Utility.checkFileExistence(manifestPath, false)) {
			throw new ParseValidationException("compile android manifest failed");
		}
	}
	
	public static void dexifyFiles(String[] outFilePaths, String dexFilePath, boolean forceJumbo) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(getJavaPath());
		command.add("-cp");
		command.add(getToolPaths());
		command.add("com.android.dx.command.Main");
		command.add("--dex");
		if (forceJumbo) {
		    command.add("--force-jumbo");
		}
		command.add("--output");
		command.add(dexFilePath);
		// The first missing input throws before dx is started, so nothing is written for a partly
		// invalid list.
		for (String path : outFilePaths) {
			File file = new File(path);
			if (!file.exists()) {
				throw new FileNotFoundException(path + " does not exist.");
			}
			command.add(path);

			if (LOGGER.logDebug()) {
				LOGGER.logDebug(LOG_TAG, "dexifyFile: " + path + " to " + dexFilePath);
			}
		}
		Utility.syncExecProcess(command, null, LOGGER, "dexify file failed");
	}
	
	/**
	 * Merge two DEX files into one.
	 * @param dexFile1 Path to the first source DEX file.
	 * @param dexFile2 Path to the second source DEX file.
	 * @param newDexFile Path to the combined DEX file.
	 * @param flags Bit 4: string overflow is only logged as info; bit 2: string overflow is only
	 * logged as a warning; otherwise a string overflow returns 1.
	 * @return Non-0 on error.
	 * @throws DexMergeSkipException If the total method count exceeds the limit.
	 */
	public static int mergeDexFiles(String dexFile1,
	        String dexFile2, 
	        String newDexFile, 
	        int flags) 
	        throws DexMergeSkipException {

        if (LOGGER.logDebug()) {
            LOGGER.logDebug(
                    LOG_TAG, 
                    String.format("dexMergeFiles: %s + %s = %s", dexFile1, dexFile2, newDexFile)
                    );
        }
		
        int returnCode = 0;
		try {
	        Dex da = new Dex(new File(dexFile1));
	        Dex db = new Dex(new File(dexFile2));

	        TableOfContents toca = da.getTableOfContents();
            TableOfContents tocb = db.getTableOfContents();
      
            // The sums count entries shared by both files twice, so they are an upper bound on the
            // merged size.
            int count = toca.methodIds.size + tocb.methodIds.size;
            if (LOGGER.logDebug()) {
                LOGGER.logDebug(
                        LOG_TAG, 
                        String.format("%d + %d = %d methods", toca.methodIds.size, tocb.methodIds.size, count)
                        );
            }
            // Skip merging of the dex files if the total method count is above the limit
            if (count > DexTools.METHOD_LIMIT) {
                throw new DexMergeSkipException("dexMergeFiles: skip merging due to large number of methods");
            }

            count = toca.stringIds.size + tocb.stringIds.size;
            int fieldCount = toca.fieldIds.size + tocb.fieldIds.size;
            if (count > DexTools.STRING_LIMIT) {
                String logMessage = String.format("%d + %d = %d strings ... jumbo option = %d", 
                        toca.stringIds.size, 
                        tocb.stringIds.size, 
                        count, flags);
                // Value 4 takes precedence over 2 when both are set. In both tolerated cases the
                // merge still goes ahead.
                if ((flags & 4) > 0) {
                    // Technically, this is not an "error" (log INFO instead of ERROR)
                    LOGGER.logInfo(LOG_TAG, logMessage);
                } else if ((flags & FLAG_WARN_ON_OVERFLOW) > 0) {
                    LOGGER.logWarn(LOG_TAG, logMessage);
                    LOGGER.logWarn(LOG_TAG, 
                                   String.format("May need to rerun using %s = %d", 
                                                 "DTXSpecialInstrOptions", 
                                                 4));
                } else {
                    LOGGER.logError(LOG_TAG, logMessage); // Just log - do not throw exception
                    return 1; // Return "errored" with code 1 if the STRING count cannot be made Jumbo
                }
            }
            if (fieldCount > DexTools.FIELD_LIMIT) {
                String logMessage = String.format("%d + %d = %d fields", toca.fieldIds.size, tocb.fieldIds.size, fieldCount);
                LOGGER.logError(LOG_TAG, logMessage);
                return 2;
            }

            // With FAIL, a class defined in both files raises a DexException and is mapped to
            // return code 3 or 4 below.
            DexMerger dm = new DexMerger(new Dex[] {da, db}, CollisionPolicy.FAIL);
            dm.merge().writeTo(new File(newDexFile));
            
			if (LOGGER.logDebug()){
				LOGGER.logDebug(LOG_TAG, 
						String.format(
								"dexMergeFiles: merged file %s created.", newDexFile));
			}
        } catch (DexIndexOverflowException doe) {
        // get here if the Dex file's internal IDs overflow (> 64K)
            LOGGER.logError(LOG_TAG, doe.toString());
            returnCode = 1;
        } catch (DexException de) {
			String msg = de.toString();
            LOGGER.logError(LOG_TAG, msg);
			if ((msg != null) && msg.contains("Multiple dex files")) {
				returnCode = MULTIPLE_DEX_ERROR;
			} else {
				returnCode = DEX_OTHER_ERROR;
			}
		} catch (DexMergeSkipException dmse) {
			// Rethrown here so the generic Exception handler below does not turn a skip into error
			// code 4.
			throw dmse;
		} catch (Exception e) {
			LOGGER.logError(LOG_TAG, e.toString());
			returnCode = DEX_OTHER_ERROR;
		} 
						
		return returnCode;
	}
   
	public static void runDexdumpTest(String dexFilePath) throws Exception {
		List<String> command = new ArrayList<String>();
		String dexdump = System.getProperty("DEXDUMP_PATH");
		if (dexdump != null) {
			command.add(dexdump);
		} else {
			command.add("dexdump");
		}
		command.add("-d");
		command.add(dexFilePath);
		
		// dexdump output is logged only at verbose level; otherwise no logger is passed.
		if (LOGGER.logVerbose()) {
			Utility.syncExecProcess(command, null, LOGGER, "dexdump test failed");
		} else {
			Utility.syncExecProcess(command, null, null, "dexdump test failed");
		}
		if (LOGGER.logDebug())
            LOGGER.logDebug(LOG_TAG, "dexdumpTest for " + dexFilePath + " was successfully");
	}
}
