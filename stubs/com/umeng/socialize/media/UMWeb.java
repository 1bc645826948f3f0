// Stand-in for the Umeng share SDK (an outside service): a link to share (the SDK's own member names b for the title, a for the description).
package com.umeng.socialize.media;

public class UMWeb {
    private final String mUrl;
    private String mTitle;
    private String mDescription;

    public UMWeb(String url) {
        mUrl = url;
    }

    /** The send intent carries text only: no thumbnail. */
    public void setThumb(UMImage thumb) {
    }

    public void b(String title) {
        mTitle = title;
    }

    public void a(String description) {
        mDescription = description;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
