/*
 * Unpacks an APK into a work folder beside it, reads the decoded AndroidManifest.xml and lets
 * subclasses rewrite it before a rebuild. The constructor decodes the APK, copies the manifest and
 * classes.dex to "-orig" backups, and runs aapt badging to fill in the SDK levels, label and icon.
 * updateManifest then parses the manifest and settles the android namespace prefix, which is kept
 * in static fields shared by all instances. It also collects the package, application class and
 * activities, and calls the protected hooks for version, application class, permissions and extra
 * changes. The manifest is written back only when some step reports a change, and rebuildApk hands
 * the work folder to performRebuild, which a subclass must supply.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.control.ControllerFactory;
import com.dynatrace.android.instrumentation.diag.logging.ILogger;
import com.dynatrace.android.instrumentation.util.ParseValidationException;
import com.dynatrace.android.instrumentation.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ApkManifestEditor {

    /**
     * Built by plain concatenation, giving the tag "caa-jApkManifestEditor".
     */
    private static final String logTag = InstrumentationConstants.LOG_TAG_PREFIX + ApkManifestEditor.class.getSimpleName();
    /**
     * Taken once, when the class loads, from the controller installed at that moment.
     */
    protected static final ILogger logger = ControllerFactory.getInstalledController().getLogger();

    private static final String XMLNS = "xmlns";
    /**
     * Static and shared by every instance. It starts as "android" and processManifest replaces it
     * with the prefix of a sole xmlns declaration, so the last manifest processed decides it for
     * all editors.
     */
    private static String androidPrefix = "android";
    protected static final String MANIFEST_PATH = "/AndroidManifest.xml";
    /**
     * Qualified names such as "android:name", derived from androidPrefix in processManifest. They
     * stay null until the first updateManifest call, so the lookups that use them only work after
     * that call.
     */
    protected static String nameAttr;
    protected static String enabledAttr;
    protected static final String ACTIVITY_TAG = "activity";

    /**
     * Points at the decoded manifest inside the work folder; updateManifest reads it and
     * saveManifest overwrites it in place.
     */
    protected File manifestFile;
    protected String sourceApk;
    private String workFolder;
    private String mainDexFileName;
    private String backupMainDexFileName;
    /**
     * Collects the change flags of every step in processManifest; once it is true the manifest is
     * saved.
     */
    private boolean modified;

    private String packageName;
    private String applClass;
    /**
     * Stays -1 until a "sdkVersion:" line of the aapt output sets it;
     * ManifestInfoCollector.validate rejects anything below 8.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int minSdkVersion = -1;
    /**
     * Stays -1 until aapt output sets it, either from "targetSdkVersion:" or copied from the
     * minimum when that line comes first.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int targetSdkVersion = -1;
    private String applName;
    private String applIcon;

    /**
     * Activity names exactly as written in the manifest, possibly relative like ".Main" and never
     * qualified, filled in by processChildNode during updateManifest.
     */
    private Vector<String> activityClasses = new Vector<String>();

    /**
     * Decodes the given APK and stores the contents under workFolder.
     */
    public ApkManifestEditor(String sourceApk) throws Exception {
        // Decoding, both backups and the aapt run all happen here, so a failing aapt run makes
        // construction throw.
        this.manifestFile = decodeApk(sourceApk);
    }

    public String getWorkFolder() {
        return workFolder;
    }

    public String getAssetsFolder() {
        // For the work folder /out/app this gives /out/app/assets.
        return getWorkFolder() + File.separator + "assets";
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplClass() {
        return applClass;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public int getTargetSdkVersion() {
        // A target of 0 (unparsable) or -1 (never seen) falls back to the minimum; for example,
        // target -1 with minimum 21 returns 21.
        if (this.targetSdkVersion > 0) {
            return this.targetSdkVersion;
        }
        return getMinSdkVersion();
    }

    public String getApplName() {
        return applName;
    }

    public String getApplIcon() {
        return applIcon;
    }

    public Vector<String> getActivityClasses() {
        // return a copy
        return new Vector<String>(activityClasses);
    }

    public String getMainDexFileName() {
        return mainDexFileName;
    }

    public String getBackupMainDexFileName() {
        return backupMainDexFileName;
    }

    private File decodeApk(String sourceApk) throws Exception {
        logger.logInfo(logTag, "Decoding " + sourceApk);
        // Must be set before fetchApplicationInfo, which passes it to aapt, and before rebuildApk,
        // which checks it.
        this.sourceApk = sourceApk;

        // work folder under parent where the source APK is located
        File rawApkFile = new File(sourceApk).getAbsoluteFile();
        String apkNameWithoutExtention = rawApkFile.getName();
        // Cuts at the last period, so "app.apk" becomes "app" and "my.app.apk" becomes "my.app".
        apkNameWithoutExtention = apkNameWithoutExtention.substring(0, apkNameWithoutExtention.lastIndexOf('.'));
        // The work folder would be <parent>/<name>, so for example /build/app/app.apk, which would
        // give /build/app/app, is refused.
        if (apkNameWithoutExtention.equals(rawApkFile.getParentFile().getName())) {
            throw new InstrumentationException("APK file name matches parent folder name - please rename either and try again.");
        }
        // For /out/app.apk the work folder is /out/app.
        this.workFolder = new File(rawApkFile.getParent() + File.separator + apkNameWithoutExtention).getAbsolutePath();
        // An APK named with the "-multidexPreprocess" suffix decodes into the folder of the plain
        // name: /out/app-multidexPreprocess.apk uses /out/app.
        if (this.workFolder.endsWith("-multidexPreprocess"))
            this.workFolder = this.workFolder.substring(0, this.workFolder.length() - "-multidexPreprocess".length());
        // The backups below copy files that this decode produces, so they must come after it.
        DexTools.decodeApk(rawApkFile.getAbsolutePath(), this.workFolder);

        // Back up the manifest file (AndroidManifest.xml) and the main DEX file
        String manifestFileName = this.workFolder + MANIFEST_PATH;
        backupFile(manifestFileName);
        // Only classes.dex is backed up; any further DEX files in the work folder are not copied
        // here.
        mainDexFileName = this.workFolder + "/classes.dex";
        backupMainDexFileName = backupFile(mainDexFileName);
        fetchApplicationInfo();

        return new File(manifestFileName);
    }

    /**
     * Inserts "-orig" before the last period of the path and copies the file there, so
     * /w/classes.dex is copied to /w/classes-orig.dex and that name is returned.
     */
    private String backupFile(String fileName) throws IOException {
        int lastPeriodIndex = fileName.lastIndexOf(".");
        String fileBasename = fileName.substring(0, lastPeriodIndex);
        String fileExtension = fileName.substring(lastPeriodIndex);
        String backupName = fileBasename + "-orig" + fileExtension;
        Utility.copyFile(fileName, backupName);
        return backupName;
    }

    /**
     * Reads the decoded manifest, applies the subclass hooks and saves the manifest when
     * it was changed.
     *
     * @throws InstrumentationException if the APK uses Instant Run
     */
    public void updateManifest() throws InstrumentationException {
        processManifest(manifestFile);
    }

    /**
     * Returns quietly, without throwing and without saving, when the file is missing or cannot be
     * parsed; only the Instant Run check raises an exception.
     */
    private void processManifest(File manifestFile) throws InstrumentationException {

        if (manifestFile == null || !manifestFile.exists()) {
            logger.logInfo(logTag, "Invalid manifest file " + (manifestFile != null ? manifestFile.getAbsolutePath() : null));
            return;
        }
        logger.logInfo(logTag, "Updating manifest file " + manifestFile.getAbsolutePath());

        final Document d;
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            // keep external entities and DTDs out of the parse
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final InputSource is = new InputSource();

            try (FileReader reader = new FileReader(manifestFile)) {
                is.setCharacterStream(reader);
                d = db.parse(is);
            }
        } catch (Exception ex) {
            logger.logError(logTag, "Error working with the manifest file", ex);
            return;
        }

        Element manifestNode = d.getDocumentElement();
        NamedNodeMap manifestAttrs = manifestNode.getAttributes();
        // Counts every attribute starting with "xmlns". With exactly one, its prefix becomes the
        // android prefix; with none or several, the prefix stays as it was, initially "android".
        int DeclCountInManifest = countNamespaceDeclarations(manifestAttrs);
        if (DeclCountInManifest == 1) {
            androidPrefix = findAndroidNamespace(manifestAttrs);
        } else {
            logger.logInfo(logTag, "Multiple namespaces defined in AndroidManifest.xml. Using default namespace xmlns:android");
        }
        // These must be set before hasInstantRunProvider and the node handlers run, because all of
        // them look attributes up by these qualified names.
        ApkManifestEditor.nameAttr = ApkManifestEditor.androidName("name");
        ApkManifestEditor.enabledAttr = ApkManifestEditor.androidName("enabled");
        // Throw an exception if an Instant Run provider is declared in the manifest.
        if (hasInstantRunProvider(d)) {
            throw new InstrumentationException("The APK file is using Instant Run! Please disable instant run!");
        }

        // Read before the application node is processed, because qualifyActivityName puts this
        // package in front of relative class names.
        this.packageName = getAttributeValue(manifestAttrs.getNamedItem("package"), "packageName");
        // Each helper returns true only when its hook changed the value, and |= keeps an earlier
        // true.
        this.modified |= updateVersionCode(manifestAttrs);
        this.modified |= updateVersionName(manifestAttrs);

        NodeList manifestChildNodes = manifestNode.getChildNodes();
        // Only direct children of <manifest> are examined. If there are several application
        // elements, each is processed and the last one decides applClass.
        for (int i = 0; i < manifestChildNodes.getLength(); i++) {
            Node currNode = manifestChildNodes.item(i);

            if (currNode instanceof Element) {
                if (currNode.getNodeName().equals(InstrumentationConstants.USES_PERMISSION_TAG)) {
                    modified |= processPermissionNode(currNode);

                } else if (currNode.getNodeName().equals("application")) {
                    this.modified |= processApplicationNode(currNode);

                }
            }
        }

        // Extra permissions are appended after the loop, so onPermission has only been told about
        // permissions the manifest already declared.
        modified |= addPermissions(d, manifestNode);
        modified |= applyExtraChanges(d, manifestNode);

        // When no step reports a change, the decoded file is not rewritten.
        if (modified) {
            saveManifest(d, manifestFile);
        }
    }

    /**
     * Searches the whole document, at any depth, for a provider element whose android name
     * attribute equals the Instant Run content provider class.
     */
    private boolean hasInstantRunProvider(Document d) {
        NodeList providers = d.getElementsByTagName("provider");

        if (providers.getLength() > 0) {
            for (int i = 0; i < providers.getLength(); i++) {
                Node element = providers.item(i);

                String providerName = element.getAttributes().getNamedItem(nameAttr).getNodeValue();

                if (providerName.contentEquals("com.android.tools.fd.runtime.InstantRunContentProvider")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts attributes whose name starts with "xmlns", which covers both "xmlns" and
     * "xmlns:prefix". The loop also reaches one index past the end, where item returns null and
     * the null check skips it.
     */
    private int countNamespaceDeclarations(NamedNodeMap manifestAttrs) {
        int ret = 0;
        for (int i = 0; i <= manifestAttrs.getLength(); i++) {
            Node namespaceDecl = manifestAttrs.item(i);
            if (namespaceDecl != null && namespaceDecl.getNodeName().startsWith(XMLNS)) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Takes the text after the colon of the first xmlns attribute, so "xmlns:android" gives
     * "android" and "xmlns:a" gives "a". An empty result keeps the current prefix.
     */
    private String findAndroidNamespace(NamedNodeMap manifestAttrs) {
        String namespace = androidPrefix;
        for (int i = 0; i <= manifestAttrs.getLength(); i++) {
            Node namespaceDecl = manifestAttrs.item(i);
            if (namespaceDecl != null && namespaceDecl.getNodeName().startsWith(XMLNS)) {
                namespace = namespaceDecl.getNodeName().split("=")[0].split(":")[1];
                if (namespace != null && namespace.length() > 0) {
                    if (logger.logDebug()) {
                        logger.logDebug(logTag, "Android namespace in AndroidManifest.xml set to " + XMLNS + ":" + namespace);
                    }
                } else {
                    namespace = androidPrefix;
                }
                break;
            }
        }
        return namespace;
    }

    /**
     * With prefix "android", androidName("name") gives "android:name"; the result follows
     * whichever prefix processManifest last chose.
     */
    protected static String androidName(String n) {
        return String.format("%s:%s", ApkManifestEditor.androidPrefix, n);
    }

    /**
     * Appends one uses-permission element per entry of getExtraPermissions at the end of
     * <manifest>, without comparing against existing declarations, so a permission that is already
     * present gets a second element. A null or empty array reports no change.
     */
    private boolean addPermissions(org.w3c.dom.Document doc, Element manifestNode) {
        boolean modified = false;
        String[] permissions = getExtraPermissions();

        if (permissions != null && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                Element extraPermission = doc.createElement(InstrumentationConstants.USES_PERMISSION_TAG);
                extraPermission.setAttribute(nameAttr, permissions[i]);
                manifestNode.appendChild(extraPermission);
            }
            modified = true;
        }

        return modified;
    }

    /**
     * Hook point for subclasses, for make further changes.
     *
     * @param doc          manifest document
     * @param manifestNode manifest node
     * @return true if modifications were made, false otherwise
     */
    protected boolean applyExtraChanges(org.w3c.dom.Document doc, Element manifestNode) {
        return false;
    }

    /**
     * The base version returns null, which addPermissions treats as no extra permissions.
     */
    protected String[] getExtraPermissions() {
        return null;
    }

    /**
     * Passes each android name to onPermission and always returns false, so reading permissions
     * never by itself causes a save. Elements without a name attribute are skipped.
     */
    private boolean processPermissionNode(Node currNode) {
        NamedNodeMap permissionAttrs = currNode.getAttributes();
        if (permissionAttrs != null) {
            Node nameNode = permissionAttrs.getNamedItem(ApkManifestEditor.nameAttr);
            if (nameNode != null) {
                String permission = getAttributeValue(nameNode, "permission");
                onPermission(permission);
            }
        }
        return false;
    }

    /**
     * Hook point for subclasses - notification for permission tags
     *
     * @param permission the permission name
     */
    protected void onPermission(String permission) {

    }

    /**
     * Only updateApplClass contributes to the returned flag; edits a subclass makes in onChildNode
     * only reach the file if some other step marks the manifest modified.
     */
    private boolean processApplicationNode(Node currNode) {
        boolean changeMade = updateApplClass(currNode);

        NodeList applChildNodes = currNode.getChildNodes();
        for (int j = 0; j < applChildNodes.getLength(); j++) {
            Node childNode = applChildNodes.item(j);
            processChildNode(childNode);
        }
        return changeMade;
    }

    /**
     * The name is qualified first: with package com.ex, both ".App" and "App" become "com.ex.App",
     * while "org.x.App" is kept. Without a name attribute the hook receives applClass as it stood
     * before, which is null on a first call.
     */
    private boolean updateApplClass(Node applNode) {
        boolean changeMade = false;

        NamedNodeMap applAttrs = applNode.getAttributes();
        if (applAttrs == null) {
            return changeMade;
        }
        Node nameNode = applAttrs.getNamedItem(ApkManifestEditor.nameAttr);
        if (nameNode != null) {
            applClass = getAttributeValue(nameNode, "applClass");
            applClass = qualifyActivityName(applClass);
        }
        // A null result from the hook leaves the manifest and applClass as they are.
        String newApplClass = transformApplClass(applClass);
        // a transformed name is written to the manifest, adding the 'name' attribute if it is missing
        if (newApplClass != null) {
            // An application element without a name attribute gets one, so the new class takes
            // effect in either case.
            if (nameNode == null) {
                ((Element) applNode).setAttribute(
                        ApkManifestEditor.nameAttr, newApplClass);
            } else {
                nameNode.setNodeValue(newApplClass);
            }
            applClass = newApplClass;
            changeMade = true;
            if (logger.logDebug()) {
                logger.logDebug(logTag, "New applClass=" + newApplClass);
            }
        }
        return changeMade;
    }

    /**
     * Hook point for subclasses - defines how the application class should be transformed
     * to support classes instrumentation.
     *
     * @param applClass application class from the manifest
     * @return new application class name
     */
    protected String transformApplClass(String applClass) {
        return null;
    }

    /**
     * Runs for every child of <application>, including text and comment nodes. Only activity
     * elements with a name are recorded, and onChildNode is called for every child whether or not
     * it is an activity.
     */
    protected void processChildNode(Node childNode) {
        if (ApkManifestEditor.ACTIVITY_TAG.equals(childNode.getNodeName())) {
            String activityName = null;
            NamedNodeMap activityAttrs = childNode.getAttributes();
            if (activityAttrs != null) {
                Node nameNode = activityAttrs.getNamedItem(ApkManifestEditor.nameAttr);
                activityName = getAttributeValue(nameNode, "activity");
            }
            if (activityName != null) {
                activityClasses.add(activityName);
            }
        }
        onChildNode(childNode);
    }

    /**
     * Hook point for subclasses for activity and application class transformation and for
     * other needs.
     * @param childNode child node
     */
    protected void onChildNode(Node childNode) {

    }

    /**
     * Returns false without calling the hook when there is no android versionCode attribute;
     * otherwise it writes the hook's result only when it differs from the original.
     */
    private boolean updateVersionCode(NamedNodeMap manifestAttrs) {
        if (manifestAttrs == null) {
            return false;
        }
        Node versionCodeNode = manifestAttrs.getNamedItem(ApkManifestEditor.androidName("versionCode"));
        if (versionCodeNode == null) {
            return false;
        }

        String versionCode = getAttributeValue(versionCodeNode, "versionCode");
        String newVersionCode = transformVersionCode(versionCode);

        if (versionCode.equals(newVersionCode)) {
            return false;
        }

        versionCodeNode.setNodeValue(newVersionCode);
        if (logger.logDebug()) {
            logger.logDebug(logTag, "New versionCode=" + newVersionCode);
        }
        return true;
    }

    /**
     * Hook point for subclasses to apply version code changes.
     *
     * @param versionCode the source version code
     * @return the modified version code; should be the same as the source version code when
     * no changes are made.
     */
    protected String transformVersionCode(String versionCode) {
        return versionCode;
    }

    /**
     * Follows the same flow as updateVersionCode, applied to the android versionName attribute and
     * its hook.
     */
    private boolean updateVersionName(NamedNodeMap manifestAttrs) {
        if (manifestAttrs == null) {
            return false;
        }

        Node versionNameNode = manifestAttrs.getNamedItem(ApkManifestEditor.androidName("versionName"));
        if (versionNameNode == null) {
            return false;
        }

        String versionName = getAttributeValue(versionNameNode, "versionName");
        String newVersionName = transformVersionName(versionName);
        if (versionName.equals(newVersionName)) {
            return false;
        }
        versionNameNode.setNodeValue(newVersionName);
        if (logger.logDebug()) {
            logger.logDebug(logTag, "New versionName=" + newVersionName);
        }
        return true;
    }

    /**
     * Hook point for subclasses to apply version name changes.
     *
     * @param versionName source version name
     * @return new version name; should be equal to the source version name when no changes are
     * made.
     */
    protected String transformVersionName(String versionName) {
        return versionName;
    }

    /**
     * A null node gives null. debugMsg only labels the debug log entry, for example
     * "packageName=com.ex".
     */
    protected String getAttributeValue(Node node, String debugMsg) {
        String value = null;
        if (node != null) {
            value = node.getNodeValue();
            if (logger.logDebug()) {
                logger.logDebug(logTag, debugMsg + '=' + value);
            }
        }
        return value;
    }

    /**
     * Overwrites the decoded manifest in place as 4-space indented UTF-8 XML. Failures are logged
     * and not rethrown, so updateManifest still returns normally.
     */
    private void saveManifest(org.w3c.dom.Document d, File manifestFile) {

        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            // The indent width is set through the xml.apache.org output property, which the JDK's
            // built-in transformer understands.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            try (FileOutputStream out = new FileOutputStream(manifestFile)) {
                transformer.transform(new DOMSource(d), new StreamResult(out));
            }
        } catch (Exception e) {
            logger.logError(logTag, "Error saving the manifest file", e);
        }
    }

    /**
     * Rebuilds the APK file. This method has to be called to save the changes made to the manifest.
     */
    public void rebuildApk() throws Exception {
        if (sourceApk == null) {
            throw new InstrumentationException("Invalid source APK file name");
        }

        logger.logInfo(logTag, "Rebuilding APK ...");
        // Passes null as the backup DEX name; a subclass that needs the backup can read
        // getBackupMainDexFileName.
        performRebuild(this.workFolder, null);
    }

    /**
     * Subclasses must override this. The base version always throws, so rebuildApk on a plain
     * ApkManifestEditor fails after the null check.
     */
    protected void performRebuild(String workFolder, String backupMainDexFileName) throws Exception {
        throw new RuntimeException("rebuildApk is not implemented");
    }

    /**
     * Expands a class name from the manifest into a fully qualified class name
     * using the package name.
     */
    private String qualifyActivityName(final String activityName) {

        String activityClassName = null;
        if (activityName != null) {
            // With package com.ex, ".Main" and "Main" both become "com.ex.Main", a name with a dot
            // elsewhere such as "org.x.Main" is kept, and null stays null.
            if (activityName.startsWith(".")) {
                activityClassName = this.packageName + activityName;

            } else if (activityName.indexOf(".") < 0) {
                activityClassName = this.packageName + "." + activityName;

            } else {
                activityClassName = activityName; // it is full class name
            }
        }
        return activityClassName;
    }

    /**
     * @throws Exception in case of dump process failure
     */
    private void fetchApplicationInfo() throws Exception {

        try {
            List<String> args = new ArrayList<String>();
            // The AAPT_PATH system property chooses the aapt binary; otherwise the bare command
            // name aapt (aapt.exe on Windows) is used.
            String aapt = System.getProperty("AAPT_PATH");
            if (aapt != null) {
                args.add(aapt);
            } else {
                String osName = System.getProperty("os.name").toLowerCase();
                if (osName.contains("windows")) {
                    args.add("aapt.exe");
                } else {
                    args.add("aapt");
                }
            }
            args.add("d");
            args.add("badging");
            args.add(sourceApk);

            ManifestInfoCollector capture = new ManifestInfoCollector(this);
            Utility.syncExecProcess(args, null, logger, true, capture, 1000, "aapt tool failed");

        } catch (Exception e) {
            // Logs and rethrows, so a failing aapt run aborts decodeApk and the constructor.
            logger.logWarn(logTag, "Failed to fetch application info");
            throw e;
        }
    }

    /**
     * Collects application info from the aapt badging output.
     */
    private static final class ManifestInfoCollector extends Utility.ProcessOutputHandler {
        /**
         * The editor whose private fields this collector fills in while output lines arrive.
         */
        ApkManifestEditor editor;

        private ManifestInfoCollector(final ApkManifestEditor editor) {
            this.editor = editor;
        }

        /**
         * Requires both SDK levels to be at least 8 and both a label and an icon to have been
         * found; the -1 defaults fail when aapt printed no sdkVersion line.
         */
        public void validate() throws ParseValidationException {
            if (editor.minSdkVersion < 8) {
                throw new ParseValidationException("Parsing of input stream failed. minSdkVersion is not available or to low!");
            }
            if (editor.targetSdkVersion < 8) {
                throw new ParseValidationException("Parsing of input stream failed. targetSdkVersion is not available or to low!");
            }
            if (editor.applName == null) {
                throw new ParseValidationException("Parsing of input stream failed. application name is not available!");
            }
            if (editor.applIcon == null) {
                throw new ParseValidationException("Parsing of input stream failed. icon name is not available!");
            }
        }

        @Override
        protected void handleLine(String line) {
            if (line != null && !line.isEmpty()) {

                // The target is copied from the minimum only while no targetSdkVersion line has
                // been seen; a later target line overwrites it. For example, "sdkVersion:'16'"
                // then "targetSdkVersion:'28'" gives 16 and 28.
                if (line.startsWith("sdkVersion:")) {
                    editor.minSdkVersion = parseSdkVersion(line);

                    if (editor.targetSdkVersion < 0) {
                        editor.targetSdkVersion = editor.minSdkVersion;
                    }
                } else if (line.startsWith("targetSdkVersion:")) {
                    editor.targetSdkVersion = parseSdkVersion(line);

                } else if (line.startsWith("application:")) {
                    editor.applName = extractValue(line, "label");
                    editor.applIcon = extractValue(line, "icon");
                }
            }
            // Every line, matched or not, is also passed on to the base handler.
            super.handleLine(line);
        }

        /**
         * Reads the text between the first and last single quote. In "sdkVersion:'21'" the first
         * quote is at index 11, so from is 12 and the result is 21. The from > 10 check requires
         * the quote to come after the 11-character prefix. Missing quotes or non-numeric text give
         * 0, and a parse exception is passed as a line to the base handler.
         */
        private int parseSdkVersion(String line) {
            int result = 0;
            int from = line.indexOf('\'') + 1;
            int to = line.lastIndexOf('\'');
            if (from > 10 && to > from) {
                try {
                    result = Integer.valueOf(line.substring(from, to));

                } catch (Exception x) {
                    super.handleLine(x.toString());
                }
            }
            return result;
        }

        /**
         * Finds key=' and returns the text up to the next quote: in "application: label='My App'
         * icon='ic.png'", "label" yields "My App" and "icon" yields "ic.png". A missing key or
         * closing quote gives null.
         */
        private String extractValue(String line, String key) {
            String result = null;
            key = key + "='";
            int from = line.indexOf(key);
            int to = -1;
            if (from > 0) {
                from += key.length();
                to = line.indexOf("'", from);
            }
            if (to > 0) {
                result = line.substring(from, to);
            }
            return result;
        }
    }

}
