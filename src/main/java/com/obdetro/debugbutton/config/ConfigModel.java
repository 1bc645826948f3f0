package com.obdetro.debugbutton.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One project's config: the built-in build types from the server, the custom ones made on the
 * config screen, and each type's values by name.
 */
public class ConfigModel {
    /**
     * Set by ConfigManager.parse to the id the config was loaded for.
     */
    public String mProjectID;
    /** The build types the server gives, in its order; they are never renamed or deleted. */
    public List<String> mBuildInType = new ArrayList<>();
    /** Every build type (built-in first, then custom) with its values, in insertion order. */
    public Map<String, Map<String, String>> mBuildTypeNameAndValues = new LinkedHashMap<>();
    /** The value names, in the order the built-in types first name them. */
    public List<String> mValueNames = new ArrayList<>();
    /** Further values the server suggests for a value name. */
    public Map<String, List<String>> mValueNameAndExtraValue = new HashMap<>();
}
