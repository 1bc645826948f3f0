package com.obdetro.reswizard.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The "rnx" part of a .qp header: the React Native runtime the package is built for, e.g. "0.63". */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rnx {
    /**
     * Null when the header carries no runtimeVersion.
     */
    public String runtimeVersion;
}
