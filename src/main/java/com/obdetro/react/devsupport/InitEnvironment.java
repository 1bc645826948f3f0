package com.obdetro.react.devsupport;

/**
 * Where a project's JS bundle is loaded from: the developer's server, a beta branch or the
 * release package. Stored by name in the developer settings.
 */
public enum InitEnvironment {
    /**
     * Stored by name, so renaming a constant no longer matches a saved choice.
     */
    DEV, BETA, RELEASE
}
