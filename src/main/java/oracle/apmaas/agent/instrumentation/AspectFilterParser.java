package oracle.apmaas.agent.instrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the include/exclude filters. The base file is required; the custom file is optional and
 * its entries are added to the same lists.
 */
public class AspectFilterParser {

    private static final String ASPECT_FILTER_FILE = "Aspect.filters";
    private static final String CUSTOM_ASPECT_FILTER_FILE = "CustomAspect.filters";

    static final String AP_NANO_CLASS_FILTERS = "AP_NANO_CLASS_FILTERS";

    private Set<String> excludeList = new HashSet<String>(100);
    private Set<String> includeList = new HashSet<String>(100);
    private Set<String> includeOnlyList = new HashSet<String>(10);

    /**
     * Classes whose names start with these prefixes are always allowed, even when excluded or
     * missing from INCLUDE_ONLY.
     */
    final static Set<String> MUST_INCLUDES = new HashSet<String>(5);
    static {
        // add the ability to trace on com.ibm.mq.MQException
        MUST_INCLUDES.add("com/ibm/mq/MQException");
    }

    String filterUrl = null;
    String customFilterUrl = null;
    /**
     * Creates an instance of the AspectFilterParser
     */
    public AspectFilterParser() throws IOException {
        // Read the ASPECT_FILTER_FILE configuration
        URL url = getURLFromSystemProperty(ASPECT_FILTER_FILE, false);
        if (url == null) {
            url = this.getClass().getResource("/"+ASPECT_FILTER_FILE);
        }
        if (url == null) {
            // Try finding it without the '/', if '/' is missing
            url = this.getClass().getResource(ASPECT_FILTER_FILE);
            if (url == null) {
                // Thrown here, it makes initializeFilter fail, which disables all preprocessing.
                throw new IOException("Aspect Filter File oracle/apm/agent/instrumentation/"+ASPECT_FILTER_FILE+" not found");
            }
        }
        filterUrl = url.toExternalForm();

        // Regardless, get an InputStream to read the filters */
        InputStream is = url.openStream();
        parse(is);

        // A custom Aspect filters file has been found,
        // read it's contents
        URL urlCustom = getURLFromSystemProperty(CUSTOM_ASPECT_FILTER_FILE, true);
        if (urlCustom != null) {
            customFilterUrl = urlCustom.toExternalForm();
            parse(urlCustom.openStream());
        }
    }

    /**
     * Attempts to get the URL from the system property.  It tries to translate
     * the property to a URL, or failing that, to a file.
     * @param resourceName the resource to search for
     * @param localOnly ignore the system property and only look in the agent config directory
     * @return the URL corrsponding to the system property, or null if not found.
     */
    private URL getURLFromSystemProperty(String resourceName, boolean localOnly) {
        URL url = null;
        String urlStr = System.getProperty(AP_NANO_CLASS_FILTERS);

        // With localOnly, or without the property, the file is looked up under the install
        // directory. A malformed property that is also not an existing file gives null, and the
        // caller then falls back to the bundled resource.
        if (urlStr != null && !localOnly) {
            try {
                url = new URL(urlStr);
            } catch (MalformedURLException ex) {
                File file = new File(urlStr);
                if (file.exists()) {
                    try{
                        url = file.toURI().toURL();
                    } catch (MalformedURLException otherEx) {}
                }
                if (url == null) {
                    System.err.println("The " + AP_NANO_CLASS_FILTERS +
                            " property supplied is not a " + "valid URL or a File:" + urlStr);
                }
            }
        } else {
            String apNanoHome = DirectoryLocation.getAgentInstallDirectory(null);
            if (apNanoHome != null) {
                File file = new File(apNanoHome+"/config/"+resourceName);
                if (file.exists()) {
                    try{
                        url = file.toURI().toURL();
                    } catch (MalformedURLException otherEx){}
                }
            }
        }

        return url;
    }

    /**
     * Parse the InputStream read from the list of includes and
     * excludes, and add to the in-memory lists.
     * @param is InputStream for loading aspect filters from
     */
    protected void parse(InputStream is)
        throws IOException {

        // Section markers INCLUDE_ONLY, EXCLUDE and INCLUDE decide which list the following lines
        // go to. Lines before any marker are dropped, and everything after EOF is ignored.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String val;
        boolean areExcludeEntries = false;
        boolean areIncludeEntries = false;
        boolean areIncludeOnlyEntries = false;

        while ((val = br.readLine()) != null) {
            val = val.trim();
            // ignore comments
            // ignore blank entries
            if (val.startsWith("#") || val.length() == 0) {
                // ignore - it's a comment
            } else if (val.equals("INCLUDE_ONLY")) {
                areExcludeEntries = areIncludeEntries = false;
                areIncludeOnlyEntries = true;
            } else if (val.equals("EXCLUDE")) {
                areIncludeEntries = false;
                areIncludeOnlyEntries = false;
                areExcludeEntries = true;
            } else if (val.equals("INCLUDE")) {
                areExcludeEntries = areIncludeOnlyEntries = false;
                areIncludeEntries = true;
            } else if (val.equals("EOF")) {
                break;
            } else if (areIncludeOnlyEntries) {
                includeOnlyList.add(val);
                // Each entry is stored both as written and with '/' in place of '.', e.g. "com.x"
                // and "com/x", so both name forms match.
                includeOnlyList.add(format(val));
            }
            else if (areExcludeEntries) {
                excludeList.add(val);
                excludeList.add(format(val));
            } else if (areIncludeEntries) {
                includeList.add(val);
                includeList.add(format(val));
            }
        }

        // Close the input stream
        br.close();
        is.close();
    }

    /**
     * Return true if the given class name is NOT excluded
     * by the filter...otherwise return false
     * @param className the className to check if excluded
     * @return true if the classname is not excluded otherwise false
     */
    public boolean isAllowed(String className) {
        // Precedence: must-includes first; then, if any INCLUDE_ONLY entry exists, only those
        // entries count; otherwise exclude, with INCLUDE overriding exclude.
        return inMustIncludes(className) ? true :
            includeOnlyList.size() > 0 ? checkForIncludesOnly(className) :
            checkForExcludesAndIncludes(className);
    }

    /**
     * Checks if a class is to be both excluded and included. If the class is to be
     * excluded then a check is done to see if the class has been included.
     * @param className the className to check if excluded
     * @return boolean true if allowed or if excluded and included,
     * false if just excluded.
     */
    private boolean checkForExcludesAndIncludes(String className)
    {
        // First let's check if we have to exclude it.
        boolean isAllowed = true;
        for (String s : excludeList) {
            if (className.startsWith(s)) {
                isAllowed = false;
                break;
            }
        }

        // If we should exclude it, then check if it's included
        if (isAllowed == false) {
            for (String s : includeList) {
                if (className.startsWith(s)) {
                    isAllowed = true;
                    break;
                }
            }
        }

        return isAllowed;
    }

    /**
     * Checks if a class can be included
     * @param className the className to check if included
     * @return boolean true if it matches an entry of the includeOnly list otherwise false
     */
    private boolean checkForIncludesOnly(String className)
    {
        boolean isAllowed = false;
        for (String s : includeOnlyList) {
              if (className.startsWith(s)) {
                isAllowed = true;
                break;
            }
        }
        return isAllowed;
    }

    private boolean inMustIncludes(String className) {
        if (MUST_INCLUDES.size() > 0) {
            for (String s: MUST_INCLUDES) {
                if (className.startsWith(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Convert the given String value from loading the aspect filters file
     * @param value String to simply convert '.' to '/'
     * @return String The String, where all '.'s are replaced with '/'
     */
    private String format(String value) {
        // Let's make the format consistent, from '.' to '/'
        value = value.replace('.', '/');
        return value;
    }
}
