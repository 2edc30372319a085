package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.InstrumentationException;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Points the manifest's application android:name at the agent application class. The DOM is only
 * inspected; edits are made on the raw text so the rest of the manifest stays as written.
 */
public class ManifestInstrumentor {

    private static final Logger LOGGER = LoggerFactory.getLogger("ManifestInstrumentor");
    
    private static final String DT_APPLICATION_CLASS = "com.dynatrace.android.app.Application";
    private static final String ANDROID_APPLICATION_CLASS = "android.app.Application";
    private static final String KEY_ANDROID_APPLICATION = "android:name";
    /**
     * Group 1 spans from "<application" to the "=" of android:name, stepping over quoted attribute
     * values so a ">" inside quotes does not end the tag; group 2 is the quoted class name. For
     * <application android:label="x" android:name="a.B" group 1 is <application android:label="x"
     * android:name=.
     */
    private static final String REGEX = "(<application\\b(?>[^>\"]|\"[^\"]*\")*?\\bandroid:name\\s*=\\s*)\"([\\w.$]+)\"";
    private static final Pattern REGEX_PATTERN = Pattern.compile(REGEX);

    public String instrumentManifest(String androidManifestXml) {
        Document doc;
        try {
            // FEATURE_SECURE_PROCESSING is needed to avoid being vulnerable to XXE
            // injection
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            doc = docBuilder.parse(new InputSource(new StringReader(androidManifestXml)));
        } catch (Exception e) {
            throw new InstrumentationException("Failed to parse manifest XML", e);
        }

        NodeList applicationTags = doc.getElementsByTagName("application");
        // Zero or several application elements abort, so item(0) below is the only one.
        if (applicationTags.getLength() != 1) {
            throw new InstrumentationException(
                    "Expected one application node but got " + applicationTags.getLength());
        }

        // Access the application tag here. If we get here we exactly have one application tag if
        // not we threw an exception before.
        Node applicationTag = doc.getElementsByTagName("application").item(0);
        NamedNodeMap attributes = applicationTag.getAttributes();
        // The factory is not namespace-aware, so this matches the attribute only when written with
        // the literal "android:" prefix.
        Node nameAttribute = attributes.getNamedItem(KEY_ANDROID_APPLICATION);
        if (nameAttribute == null) {
            LOGGER.debug("Inserting the Dynatrace application class into the Android manifest");
            // Adds the attribute right after the tag name; the trailing space keeps it apart from
            // the next attribute, e.g. <application android:label becomes <application
            // android:name="..." android:label.
            androidManifestXml =
                    androidManifestXml.replaceAll("<application",
                            "<application android:name=" + "\"" + DT_APPLICATION_CLASS + "\" ");
        // Is there already an application class defined?
        } else if (ANDROID_APPLICATION_CLASS.equals(nameAttribute.getNodeValue())) {
            // If this is the default Android Application class we can replace it by our Dynatrace
            // Application. To do so we extract the name attribute from the manifest and replace
            // the Android Application class by our Dynatrace Application class.
            Matcher matcher = REGEX_PATTERN.matcher(androidManifestXml);
            if (matcher.find()) {
                LOGGER.debug(
                        "Replacing the existing Android application class with the Dynatrace application class in the Android manifest");
                // Keeps group 1 as is and swaps only the class name.
                androidManifestXml = matcher.replaceAll(("$1\"" + DT_APPLICATION_CLASS + "\""));
            } else {
                throw new InstrumentationException("Could not parse application tag in: " + androidManifestXml);
            }
        } else {
            // If there is a custom application class defined we encounter a typical
            // "separation of concerns" problem because we cannot know which application
            // class to inject our stuff.
        }

        // A custom application class is returned unchanged.
        return androidManifestXml;
    }
}
