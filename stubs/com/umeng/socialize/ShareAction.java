// Stand-in for the Umeng share SDK (an outside service): hands the share to the platform's app with Android's send intent.
package com.umeng.socialize;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Joins the text, the image URL and the link's title, description and URL, skipping empty parts,
 * into one plain-text send intent for the platform's app. onResult fires as soon as that app
 * opens, and onCancel is never called.
 */
public class ShareAction {
    private final Activity mActivity;
    private final StringBuilder mText = new StringBuilder();
    private SHARE_MEDIA mPlatform;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        return append(text);
    }

    public ShareAction withMedia(UMImage image) {
        return append(image.getUrl());
    }

    public ShareAction withMedia(UMWeb web) {
        return append(web.getTitle()).append(web.getDescription()).append(web.getUrl());
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, mText.toString())
                .setPackage(mPlatform.getPackageName());
        if (mListener != null) {
            mListener.onStart(mPlatform);
        }
        try {
            mActivity.startActivity(intent);
            if (mListener != null) {
                mListener.onResult(mPlatform);
            }
        } catch (ActivityNotFoundException e) {
            if (mListener != null) {
                mListener.onError(mPlatform, e);
            }
        }
    }

    private ShareAction append(String part) {
        if (part != null && !part.isEmpty()) {
            if (mText.length() > 0) {
                mText.append('\n');
            }
            mText.append(part);
        }
        return this;
    }
}
