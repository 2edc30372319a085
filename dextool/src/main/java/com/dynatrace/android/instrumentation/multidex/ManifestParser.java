/*
 * Loads an Android manifest once in the constructor and keeps direct references to its DOM nodes,
 * so setters edit the document in place. parseManifest works out the prefix bound to the Android
 * namespace from the root's xmlns declarations, and every later attribute lookup builds names with
 * that prefix. It reads package, version, permission, SDK, application and activity data from the
 * direct children of the root. String resources in res/values are loaded lazily the first time a
 * "@string/" value has to be resolved; the map then serves all later lookups. saveManifest writes
 * the edited document back out.
 */
package com.dynatrace.android.instrumentation.multidex;

import com.dynatrace.android.instrumentation.control.ControllerFactory;
import com.dynatrace.android.instrumentation.control.IController;
import com.dynatrace.android.instrumentation.diag.logging.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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

/**
 * Reads an AndroidManifest.xml into a DOM and caches the package, version, permission, SDK and
 * activity data. Callers can then edit the version, debuggable and permission nodes and write the
 * document back with saveManifest.
 */
public class ManifestParser {
	private static final String LOG_TAG = "caa-j" + ManifestParser.class.getSimpleName();
	private static ILogger logger;
	
	protected static final String MANIFEST_PATH = "/AndroidManifest.xml";
	
	protected static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	
	protected static final String NAME_SUFFIX = ":name";
	protected static final String LABEL_SUFFIX = ":label";
	protected static final String ICON_SUFFIX = ":icon";
	
	private String processName;
	private String packageName;
	private String launcherActivityName;
	private String launcherActivityLabel;
	private String applicationLabel;
	private ArrayList<String> activityNames;
	/**
	 * Used when the root declares no xmlns prefixes at all.
	 */
	private String namespacePrefix = "android";
	private int activityCount;
	private int minSdkVersion;
	private int targetSdkVersion;
	private int maxSdkVersion;
	private ArrayList<String> permissions;
	private String applicationClassName = null;
	private String sourceDir;
	private String outputDir;
	
	private Node versionCodeNode;
	private Node versionNameNode;
	
	private File resValuesDir;
	private File buildDir;
	
	private Document document;
	private File manifestFile;
	
	private Element manifestRoot;
	private Node applicationNode;
	private Node debuggableNode;
	private Node lastPermissionNode;
	
	private HashMap<String, String> stringResources;
	
	static {
		// Reuses the process-wide controller if one exists, otherwise creates it, so every parser
		// logs through the same logger.
		IController theController = ControllerFactory.getController();
		if(theController == null) {
			theController = ControllerFactory.createController();
		}
		logger = theController.getLogger();
	}
	
	/**
	 * Parse problems are logged, not thrown, leaving document and the cached values null or at
	 * their defaults; the IOException can only come from getCanonicalPath.
	 */
	public ManifestParser(File manifestFile) throws IOException {
		// versionName is the lazy cache declared beside getVersionName; field order does not
		// matter because initializers run before this body.
		this.versionName = null;
		this.applicationClassName = null;
		// -1 means no uses-sdk element was seen; readSdkVersions stores 0 for attributes that are
		// absent or unparsable.
		this.minSdkVersion = -1;
		this.targetSdkVersion = -1;
		this.maxSdkVersion = -1;
		this.launcherActivityName = null;
		this.applicationNode = null;
		this.lastPermissionNode = null;
		// Stays -1 when there is no application element, because only collectActivities sets it.
		this.activityCount = -1;
		this.activityNames = new ArrayList<String>();
		this.permissions = new ArrayList<String>();
		this.namespacePrefix = "android";
		// the decoded APK keeps its string resources in res/values beside the manifest
		this.resValuesDir = manifestFile == null ? null : new File(manifestFile.getParentFile(), "res" + File.separator + "values");
		this.buildDir = null;
		this.stringResources = null;

		this.manifestFile = manifestFile;
		this.loadManifest(manifestFile);
	}
	
	/**
	 * A parser that rejects the feature throws ParserConfigurationException, which is swallowed so
	 * parsing can go on.
	 */
	private static void setFeatureIfSupported(DocumentBuilderFactory dbf, String feature, boolean value) {
		try {
			dbf.setFeature(feature, value);
		} catch (ParserConfigurationException e) {
			// the parser does not know this feature; keep its default
		}
	}
	
	// keeps the parser from resolving external entities and DTDs
	private static void disableExternalEntities(DocumentBuilderFactory dbf) {
		setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-general-entities", false);
		setFeatureIfSupported(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
		setFeatureIfSupported(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}
	
	private void loadManifest(File manifestFile) throws IOException {
		this.parseManifest(manifestFile);
	}
	
	private void parseManifest(File manifestFile) throws IOException {
		// Returns without parsing, so document, manifestRoot and applicationNode stay null;
		// addPermission and saveManifest rely on document.
		if(manifestFile == null || !manifestFile.isFile()) {
			logger.logError(LOG_TAG, "Invalid manifest file "+(manifestFile==null ? null : manifestFile.getCanonicalPath()));
			return;
		}
		logger.logDebug(LOG_TAG, "Parsing manifest file "+manifestFile.getCanonicalPath());
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		disableExternalEntities(dbf);
	    DocumentBuilder db = null;
	    
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			FileInputStream in = new FileInputStream(manifestFile);
			try {
				is.setByteStream(in);
				this.document = db.parse(is);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			logger.logError(LOG_TAG, "Error working with the manifest file", e);
			return;
		}

		this.manifestRoot = this.document.getDocumentElement();
		
		NamedNodeMap attr = this.manifestRoot.getAttributes();
		
		// Maps namespace URI to prefix; when two prefixes bind the same URI, the later attribute
		// wins.
		HashMap<String, String> namespaces = new HashMap<String, String>();
		for(int i = 0; i < attr.getLength(); i++) {
			Node n = attr.item(i);
			String nodeName = n.getNodeName();
			if(nodeName != null && nodeName.startsWith("xmlns:")) {
				String ns = nodeName.substring("xmlns:".length());
				String existsNS = namespaces.put(n.getNodeValue(), ns);
				if(existsNS != null) {
					logger.logWarn(LOG_TAG, "Multiple namespaces defined for '"+n.getNodeValue()+"': '" + existsNS + "' and '" + ns + "'. '"+ns+"' will be used.");
				}
			}
		}
		// With no declarations the default "android" prefix stays; with declarations that lack the
		// Android URI, parsing stops and package, versions and activities stay unset.
		if(namespaces.size() > 0)
		{
			if(!namespaces.containsKey(ANDROID_NS)) {
				logger.logError(LOG_TAG, "Error determining namespace to use since '"+ANDROID_NS+"' wasn't found. Namespaces: "+namespaces.values());
				return;
			}
			// use the prefix bound to the Android namespace
			this.namespacePrefix = namespaces.get(ANDROID_NS);
		}

		this.packageName = getAttributeValue(attr.getNamedItem("package"), "packageName");
		//versionCodeNode
		this.versionCodeNode = attr.getNamedItem(this.namespacePrefix+":versionCode");
		//versionNameNode
		this.versionNameNode = attr.getNamedItem(this.namespacePrefix+":versionName");
		
		// Only direct children of the root are examined; nested elements are handled by
		// collectActivities.
		NodeList refList = this.manifestRoot.getChildNodes();
		for(int i = 0; i < refList.getLength(); i++)
		{
			Node ref = refList.item(i);
			if(ref instanceof Element) {
				Element refEl = (Element)ref;
				if(refEl.getNodeName().equals("uses-permission")) {
					// Ends up as the last uses-permission in document order; addPermission inserts
					// new permissions before this node.
					this.lastPermissionNode = ref;
					attr = ref.getAttributes();
					if(attr != null) {
						Node permission = attr.getNamedItem(this.namespacePrefix+NAME_SUFFIX);
						if(permission != null) {
							this.permissions.add(getAttributeValue(permission, "permission"));
						}
					}
				} else if(refEl.getNodeName().equals("uses-sdk")) {
					attr = ref.getAttributes();
					// min, target and max SDK versions are read from uses-sdk.
					readSdkVersions(attr);
				} else if(refEl.getNodeName().equals("application")) {
					this.applicationNode = ref;
					attr = this.applicationNode.getAttributes();
					if(attr != null) {
						Node applicationLabelNode = attr.getNamedItem(this.namespacePrefix+LABEL_SUFFIX);
						if(applicationLabelNode != null) {
							this.applicationLabel = applicationLabelNode.getNodeValue();
						}
						this.debuggableNode = attr.getNamedItem(this.namespacePrefix+":debuggable");
						
						//Application className
						Node applicationClassNode = attr.getNamedItem(this.namespacePrefix+NAME_SUFFIX);
						if(applicationClassNode != null) {
							String name = applicationClassNode.getNodeValue();
							// a relative name (".App" or "App") is qualified with the package, as Android does
							this.applicationClassName = name.startsWith(".") ? this.packageName + name
									: name.indexOf('.') < 0 ? this.packageName + "." + name : name;
						}
					}
					
					// Runs once for each application element, so several of them would add to one
					// shared activity list.
					collectActivities(this.applicationNode);
				}
			}
		}
	}
	
	public String getApplicationClassName() {
		return this.applicationClassName;
	}
	
	/**
	 * act_name and act_label are reset for each activity element, so a label pairs only with the
	 * name of its own element.
	 */
	private void collectActivities(Node applicationNode) {
		// Maps activity name to label for the activities seen so far, so an activity-alias can
		// take the label of its target.
		Map<String, String> labelMap = new HashMap<String, String>();
		NodeList activityList = applicationNode.getChildNodes();
		NamedNodeMap attr;
		String act_name = null;
		String act_label = null;
		Node node;
		logger.logDebug(LOG_TAG, "   Building Activity list...");
		
		for(int i = 0; i < activityList.getLength(); i++) {
			Node actNode = activityList.item(i);
			if(actNode.getNodeName().equals("activity")) {
				attr = activityList.item(i).getAttributes();
				act_name = null;
				act_label = null;
				if( (node = attr.getNamedItem(this.namespacePrefix+LABEL_SUFFIX)) != null) {
					act_label = node.getNodeValue();
					if(act_name != null) {
						labelMap.put(act_name, act_label);
					}
				}
				if( (node = attr.getNamedItem(this.namespacePrefix+NAME_SUFFIX)) != null) {
					act_name = node.getNodeValue();
					if(act_label != null) {
						labelMap.put(act_name, act_label);
					}
					this.activityNames.add(act_name);
					// Only the first activity with a LAUNCHER category is taken. Its label is its
					// own label, if any.
					if(this.launcherActivityName == null) {
						NodeList children = activityList.item(i).getChildNodes();
						for(int j = 0; j < children.getLength(); j++) {
							if(children.item(j).getNodeName().equals("intent-filter")) {
								NodeList filterChildren = children.item(j).getChildNodes();
								for(int k = 0; k < filterChildren.getLength(); k++) {
									if(filterChildren.item(k).getNodeName().equals("category")) {
										node = filterChildren.item(k).getAttributes().getNamedItem(this.namespacePrefix+NAME_SUFFIX);
										if(node != null && node.getNodeValue().equals("android.intent.category.LAUNCHER")) {
											this.launcherActivityName = act_name;
											this.launcherActivityLabel = act_label;
											break;
										}
									}
								}
							}
							if(this.launcherActivityName != null) {
								break;
							}
						}
					}
				}
			} else if(actNode.getNodeName().equals("activity-alias")) {
				String targetActName = null;
				attr = activityList.item(i).getAttributes();
				Node targetActivity = attr.getNamedItem(this.namespacePrefix+":targetActivity");
				if(targetActivity != null) {
					targetActName = targetActivity.getNodeValue();
				}
				
				node = attr.getNamedItem(this.namespacePrefix+NAME_SUFFIX);
				if(node != null && this.launcherActivityName == null) {
					NodeList children = activityList.item(i).getChildNodes();
					for(int j = 0; j < children.getLength(); j++) {
						if(children.item(j).getNodeName().equals("intent-filter")) {
							NodeList filterChildren = children.item(j).getChildNodes();
							for(int k = 0; k < filterChildren.getLength(); k++) {
								if(filterChildren.item(k).getNodeName().equals("category")) {
									node = filterChildren.item(k).getAttributes().getNamedItem(this.namespacePrefix+NAME_SUFFIX);
									if(node != null && node.getNodeValue().equals("android.intent.category.LAUNCHER")) {
										// An alias with a LAUNCHER category but no targetActivity
										// sets nothing, and the search goes on with later
										// elements.
										if(targetActName != null) {
											this.launcherActivityName = targetActName;
											this.launcherActivityLabel = labelMap.get(targetActName);
										}
										break;
									}
								}
							}
						}
						if(this.launcherActivityName != null) {
							break;
						}
					}
				}
			}
		}
		// Counts activity elements that have a name, duplicates included; aliases are not counted.
		this.activityCount = this.activityNames.size();
	}
	
	/**
	 * Fills stringResources from every .xml file in res/values, taking each top-level string
	 * element whose content is exactly one child node. A later file overwrites an earlier key, and
	 * listFiles gives no set order. On any failure the error is logged and the map keeps what was
	 * read so far. Because the map is no longer null, the load is never retried.
	 */
	private void loadStringResources() {
		//HashMap named resources
		this.stringResources = new HashMap<String, String>();
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		disableExternalEntities(dbf);
		DocumentBuilder db = null;
		Document doc = null;
		InputSource sourceIS;
		File[] xmlFiles = null;
		try {
			// Thrown only to reach the catch below, which logs it, so callers find an empty map.
			if(this.resValuesDir == null || !this.resValuesDir.isDirectory()) {
				throw new RuntimeException("resValuesDir must be a non-null dir. Currently it is: " + (this.resValuesDir==null ? "(null)" : "'" + this.resValuesDir.getAbsolutePath() + "'"));
			}
			// load all XML files from res/values
			xmlFiles = this.resValuesDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".xml");
				}
			});
			
			db = dbf.newDocumentBuilder();
			sourceIS = new InputSource();
			for(int i = 0; i < xmlFiles.length; i++) {
				FileReader reader = new FileReader(xmlFiles[i]);
				try {
					// One InputSource is reused, pointing at a fresh reader for each file.
					sourceIS.setCharacterStream(reader);
					doc = db.parse(sourceIS);
				} finally {
					reader.close();
				}
				Node rootNode = doc.getDocumentElement();
				NodeList nodeList = rootNode.getChildNodes();
				for(int j = 0; j < nodeList.getLength(); j++) {
					String val = "";
					if(nodeList.item(j).getNodeName().equals("string")) {
						NamedNodeMap attr = nodeList.item(j).getAttributes();
						if(attr != null) {
							String key = attr.getNamedItem("name").getNodeValue();
							NodeList children = nodeList.item(j).getChildNodes();
							// A string with nested markup has several child nodes and is skipped.
							if(children != null && children.getLength() == 1) {
								val = children.item(0).getNodeValue();
								this.stringResources.put(key, val);
							}
						}
					}
				}
			}
		} catch(Exception e) {
			logger.logError(LOG_TAG, "Error getting resource strings: " + e, e);
		}
	}
	
	/**
	 * Any attribute that is missing or not an integer becomes 0. Example: minSdkVersion="21" gives
	 * 21, while "L" fails to parse, is logged and gives 0.
	 */
	private void readSdkVersions(NamedNodeMap node) {
		if(node == null) {
			this.minSdkVersion = 0;
			this.targetSdkVersion = 0;
			this.maxSdkVersion = 0;
		} else {
			// Get min SDK version
			String attrName = this.namespacePrefix + ":minSdkVersion";
			Node versionNode = node.getNamedItem(attrName);
			if(versionNode == null) {
				this.minSdkVersion = 0;
			} else {
				try {
					this.minSdkVersion = Integer.valueOf(getAttributeValue(versionNode, "minSdkVersion"));
				} catch(Exception e) {
					logger.logError(LOG_TAG, "Failed to parse "+attrName, e);
					this.minSdkVersion = 0;
				}
			}
			// Get target SDK version
			attrName = this.namespacePrefix + ":targetSdkVersion";
			versionNode = node.getNamedItem(attrName);
			if(versionNode == null) {
				this.targetSdkVersion = 0;
			} else {
				try {
					this.targetSdkVersion = Integer.valueOf(getAttributeValue(versionNode, "targetSdkVersion"));
				} catch(Exception e) {
					logger.logError(LOG_TAG, "Failed to parse "+attrName, e);
					this.targetSdkVersion = 0;
				}
			}
			// Get max SDK version
			attrName = this.namespacePrefix + ":maxSdkVersion";
			versionNode = node.getNamedItem(attrName);
			if(versionNode == null) {
				this.maxSdkVersion = 0;
			} else {
				try {
					this.maxSdkVersion = Integer.valueOf(getAttributeValue(versionNode, "maxSdkVersion"));
				} catch(Exception e) {
					logger.logError(LOG_TAG, "Failed to parse "+attrName, e);
					this.maxSdkVersion = 0;
				}
			}
		}
	}
			

	/**
	 * Returns the node's value, or null when the node is null.
	 */
	protected String getAttributeValue(Node node, String key) {
		String value = null;
		if(node != null) {
			value = node.getNodeValue();
		}
		
		return value;
	}
	
	public String getProcessName() {
		return this.processName;
	}
	
	public String getPackageName() {
		return this.packageName;
	}
	
	public String getApplicationLabel(boolean resolveStrings) {
		String appLabel = "unknown";
		
		if(this.applicationLabel != null) {
			this.launcherActivityLabel = this.applicationLabel;
		}
		if(resolveStrings && this.launcherActivityLabel != null && this.launcherActivityLabel.startsWith("@string/")) {
			if(this.stringResources == null) this.loadStringResources();
			String key = this.launcherActivityLabel.substring(this.launcherActivityLabel.indexOf('/') + 1);
			
			String val = this.stringResources.get(key);
			if(val != null) {
				appLabel = val;
				this.applicationLabel = this.launcherActivityLabel = appLabel;
			}
		} else {
			appLabel = this.launcherActivityLabel;
		}
		
		return appLabel;
	}
	
	public String getVersionCode() {
		return getAttributeValue(this.versionCodeNode, "versionCode");
	}

	/**
	 * Requires the manifest to carry a versionCode attribute. The change reaches disk only through
	 * saveManifest.
	 */
	public void setVersionCode(String versionCode) {
		this.versionCodeNode.setNodeValue(versionCode);
	}

	private String versionName = null;
	public String getVersionName() {
		if(this.versionName == null) {
			String vName = getAttributeValue(this.versionNameNode, "versionName");
			if(vName != null && vName.startsWith("@string/")) {
				String key = vName.substring(vName.indexOf('/') + 1);
				if(this.stringResources == null) this.loadStringResources();
				this.versionName = this.stringResources.get(key);
			} else {
				this.versionName = vName;
			}
		}
		
		return this.versionName;
	}
	
	/**
	 * Changes only the DOM attribute; a value already cached by getVersionName is not changed.
	 */
	public void setVersionName(String versionName) {
		this.versionNameNode.setNodeValue(versionName);
	}
	
	/**
	 * Reflects the permissions as read from the file; addPermission does not add to this list.
	 */
	public String getLastPermission() {
		String returnValue;
		
		if(this.permissions.size() > 0) {
			returnValue = this.permissions.get(this.permissions.size() - 1);
		} else {
			returnValue = null;
		}
		
		return returnValue;
	}

	/**
	 * Returns the live list, so changes made by callers show up in this parser.
	 */
	public ArrayList<String> getPermissions() {
		return this.permissions;
	}
	
	/**
	 * Touches only the DOM. The new element goes before the last existing uses-permission, or
	 * before application when the file has no permissions.
	 */
	public void addPermission(String permissionName) {
		Element el = this.document.createElement("uses-permission");
		el.setAttribute(this.namespacePrefix + ":name", permissionName);
		if(this.lastPermissionNode == null) {
			if(this.applicationNode == null) {
				throw new RuntimeException("application node not found");
			}
			this.manifestRoot.insertBefore(el, this.applicationNode);
		} else {
			this.manifestRoot.insertBefore(el, this.lastPermissionNode);
		}
	}
	
	public int getMinSdkVersion() {
		return this.minSdkVersion;
	}

	public int getTargetSdkVersion() {
		return this.targetSdkVersion;
	}
	
	public int getMaxSdkVersion() {
		return this.maxSdkVersion;
	}
	
	public int getActivityCount() {
		return this.activityCount;
	}

	public String getDebuggable() {
		String debug = null;
		
		if(this.debuggableNode != null) {
			debug = this.debuggableNode.getNodeValue();
		}
		
		return debug;
	}
	
	/**
	 * Takes "true" or "false" in any case and stores it in lower case. Returns 0 on success and -1
	 * for any other text, or when there is no application element to hold a new attribute. A newly
	 * added attribute does not set debuggableNode, so getDebuggable still returns null for it.
	 */
	public int setDebuggable(String trueOrFalse) {
		int ret = 0;
		String value = trueOrFalse.toLowerCase();
		if(value.equals("true") || value.equals("false")) {
			if(this.debuggableNode == null) {
				if(this.applicationNode != null) {
					Element appEl = (Element) this.applicationNode;
					appEl.setAttribute(this.namespacePrefix + ":debuggable", value);
				} else {
					ret = -1;
				}
			} else {
				this.debuggableNode.setNodeValue(value);
			}
		} else {
			ret = -1;
		}
		
		return ret;
	}
	
	public File getBuildDir() {
		return this.buildDir;
	}
	
	public String getSourceDir() {
		return this.sourceDir;
	}
	
	public String getOutputDir() {
		return this.outputDir;
	}
	
	public File getManifestFile() {
		return this.manifestFile;
	}
	
	public String getLauncherActivityName() {
		return this.launcherActivityName;
	}
	
	public String[] getActivityNames() {
		return this.activityNames.toArray(new String[0]);
	}
	
	public String getNamespacePrefix() {
		return this.namespacePrefix;
	}
	
	/**
	 * Returns 0 only when the write finished and left a non-empty file. A null target, a missing
	 * parent directory or any exception gives -1; exceptions are also logged.
	 */
	public int saveManifest(File manifestFile) {
		int returnValue = -1;
		
		if(manifestFile != null && manifestFile.getParentFile().exists()) {
			try {
				TransformerFactory transFactory = TransformerFactory.newInstance();
				Transformer transformer = transFactory.newTransformer();
				// set indent property to yes, otherwise all in one line
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
				// Indent width for transformers that recognise this Apache output key.
				transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
				DOMSource source = new DOMSource(this.document);
				FileOutputStream out = new FileOutputStream(manifestFile);
				try {
					StreamResult result = new StreamResult(out);
					transformer.transform(source, result);
				} finally {
					out.close();
				}

				if(!manifestFile.exists()) {
					logger.logError(LOG_TAG, "saveManifest(): unable to transform manifest to file");
				} else if(manifestFile.length() <= 0) {
					logger.logError(LOG_TAG, "saveManifest(): transform produced a file containing 0 bytes");
				} else {
					returnValue = 0;
				}
			} catch (Throwable e) {
				logger.logError(LOG_TAG, "saveManifest(): unable to transform - " + e.toString(), e);
			}
		}
		
		return returnValue;
	}
}
