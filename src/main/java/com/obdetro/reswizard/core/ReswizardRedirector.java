package com.obdetro.reswizard.core;

/**
 * Lets a package id be served by another package: the Redirector maps a project id (without the
 * "_android" suffix of package ids) to the project whose package is used instead.
 */
public class ReswizardRedirector {
    private static final String SUFFIX = "_android";
    private volatile Redirector mReplacer;

    public void setPackageReplacer(Redirector replacer) {
        mReplacer = replacer;
    }

    /** "demo_android" gives the redirect of "demo" plus "_android"; the id itself when nothing redirects. */
    public String transformPkgId(String pkgId) {
        // Read once into a local so a concurrent setPackageReplacer cannot change it mid-call.
        Redirector replacer = mReplacer;
        if (replacer == null || pkgId == null || !pkgId.endsWith(SUFFIX)) {
            return pkgId;
        }
        // SUFFIX has 8 characters, so "demo_android" looks up "demo", and a redirect to "other"
        // gives "other_android".
        String projectId = replacer.getProjectId(pkgId.substring(0, pkgId.length() - SUFFIX.length()));
        // A null from the Redirector means no redirect.
        return projectId == null ? pkgId : projectId + SUFFIX;
    }

    public interface Redirector {
        String getProjectId(String projectId);
    }
}
