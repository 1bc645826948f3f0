package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A package that another one needs, at minVersion or above. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DepPackage {
    /**
     * Jackson fills these public fields by name, and unknown JSON fields are skipped.
     */
    public String projectId;
    public int minVersion;
}
