package com.obdetro.reswizard.core;

import com.obdetro.reswizard.core.model.Package;

/** The registry of loaded packages by package id, as ResWizard holds them. */
public class ResourceRegistry {
    private static final ResourceRegistry sInstance = new ResourceRegistry();

    public static ResourceRegistry getInstance() {
        return sInstance;
    }

    public Package getProject(String packageId) {
        return ResWizard.getInstance().getLoadedPackage(packageId);
    }
}
