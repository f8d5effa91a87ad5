package com.sonyericsson.organizer.worldclock.weather;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *
 * Class CustomizationSingleton contains and returns customer settings read from the
 * customization content provider.
 *
 * */
public class CustomizationSingleton {

    private static final String TAG = "Organizer";

    private static final Uri CUSTOMIZATION_CONTENT_PROVIDER = Uri
            .parse("content://com.sonyericsson.provider.customization/settings/com.sonyericsson.organizer");

    public static final String REGION_GENERIC = "accu";

    public static final String REGION_CN = "sina";

    private static final String REGION_KEY = "server";

    private static final String KEY = "key";

    private static final String SETTING = "setting";

    /**
     * Volatile is required by the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees a fully constructed object.
     */
    private static volatile CustomizationSingleton mInstance = null;

    protected String mRegion;

    /**
     * Protected rather than private so the class can be subclassed; callers outside the hierarchy
     * go through getInstance.
     */
    protected CustomizationSingleton() {
    }

    /**
     * Finds end tag from xml file.
     *
     * @param xmlParser
     *            The XML parser on specific XML file.
     * @param tagName
     *            End tag name.
     * @throws XmlPullParserException
     *             Xml parser exception
     * @throws IOException
     *             IO exception
     */
    private static void findEndTag(XmlPullParser xmlParser, String tagName) throws XmlPullParserException, IOException {
        // Skips forward to the first end tag with this name. Nesting depth is not tracked.
        // Reaching the end of the document first is treated as malformed input and thrown.
        int eventType;
        do {
            eventType = xmlParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Didn't expect document end");
            }
        } while (eventType != XmlPullParser.END_TAG || !xmlParser.getName().equals(tagName));
    }

    /**
     * Opens a stream that reads the weather network preference.
     *
     * @param appContext
     *            The application context.
     * @return The input stream that can retrieve the network preference.
     * @throws FileNotFoundException
     *             When the network preference file cannot be find.
     */
    public static InputStream getCustomSettingInputStreamHook(Context appContext) throws FileNotFoundException {
        // The caller owns the returned stream. An unopenable provider URI surfaces as
        // FileNotFoundException, which loadCustomizedValues treats as "no customization".
        ContentResolver contentResolver = appContext.getContentResolver();
        return contentResolver.openInputStream(CUSTOMIZATION_CONTENT_PROVIDER);
    }

    /**
     * @return The singleton instance of the CustomizationSingleton class.
     */
    public static CustomizationSingleton getInstance() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from creating two instances.
        if (mInstance == null) {
            synchronized (CustomizationSingleton.class) {
                if (mInstance == null) {
                    mInstance = new CustomizationSingleton();
                }
            }
        }
        return mInstance;
    }

    /**
     * Gets the value of the key attribute. If it cannot be found the value "" is
     * returned.
     *
     * @param xmlParser
     *            The parser to use.
     * @return The value of the key attribute, if it isn't found an empty string.
     */
    private String getKeyAttribute(XmlPullParser xmlParser) {
        // Returns the first attribute named "key". An empty result never equals REGION_KEY, so a
        // setting without a key takes the unknown-key branch.
        int attributeCount = xmlParser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            if (xmlParser.getAttributeName(i).equals(KEY)) {
                return xmlParser.getAttributeValue(i);
            }
        }
        return "";
    }

    /**
     * Get string value from XmlPullParser
     *
     * @param xmlParser
     *            The xml parser used to the corresponding xml file.
     * @return The string value.
     * @throws XmlPullParserException
     *             XmlPullParser exception
     * @throws IOException
     *             IOException exception
     */
    private static String getStrValue(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        // The value must be the very next event after the start tag. An empty element or a leading
        // comment gives another event type and aborts the whole load. Trimming turns " sina " into
        // "sina".
        if (xmlParser.next() == XmlPullParser.TEXT) {
            return xmlParser.getText().trim();
        } else {
            throw new XmlPullParserException("Settings attribute did not have a value!");
        }
    }

    /**
     * Load the customization settings from customization ContentProvider data.
     *
     * @param appContext
     *            The application context.
     */
    private void loadCustomizedValues(Context appContext) {
        // Default values to be used if unable to read customization settings.
        mRegion = REGION_GENERIC;
        // The default is assigned before parsing, so any failure caught below leaves
        // REGION_GENERIC, or whatever a setting read before the error stored.
        try (InputStream input = getCustomSettingInputStreamHook(appContext)) {
            XmlPullParser parser = (XmlPullParserFactory.newInstance()).newPullParser();
            // A null encoding lets the pull parser detect it from the document itself.
            parser.setInput(input, null);
            loadXmlSettings(parser);
        } catch (FileNotFoundException exception) {
            Log.d(TAG, "Didn't find customization XML file");
        } catch (XmlPullParserException exception) {
            Log.d(TAG, "Parser error in customization XML file");
        } catch (IOException e) {
            Log.d(TAG, "IOError in customization XML file");
        }
    }

    /**
     * Load XML settings.
     *
     * @param xmlParser
     *            It's the XML parser on specific XML file.
     * @throws XmlPullParserException
     *             XML parser exception
     * @throws IOException
     *             IO exception
     */
    private void loadXmlSettings(XmlPullParser xmlParser) throws XmlPullParserException, IOException {
        int eventType;
        do {
            // Only END_DOCUMENT ends the loop. Every setting element is processed in order, so the
            // last region setting wins; an unrecognised key leaves the region as it is.
            eventType = xmlParser.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            } else if (eventType == XmlPullParser.START_TAG && SETTING.equals(xmlParser.getName())) {

                String keyAttribute = getKeyAttribute(xmlParser);
                if (keyAttribute.equals(REGION_KEY)) {
                    mRegion = getStrValue(xmlParser);
                } else {
                    Log.d(TAG, "Unknown key " + keyAttribute);
                }

                // Consumes the rest of the setting element so its text is not rescanned as a new
                // START_TAG.
                findEndTag(xmlParser, SETTING);
            }
        } while (true);

    }

    /**
     * Gets customized region value of the "server" setting.
     *
     * @param appContext
     *            The application context.
     * @return "accu" if global version, "sina" if CN version
     */
    public String getRegion(Context appContext) {
        String region = null;
        // The file is read only on the first call, because after loadCustomizedValues mRegion is
        // never null. appContext is ignored on later calls.
        if (mRegion != null) {
            region = mRegion;
        } else {
            loadCustomizedValues(appContext);
            region = mRegion;
        }
        return region;
    }

}
