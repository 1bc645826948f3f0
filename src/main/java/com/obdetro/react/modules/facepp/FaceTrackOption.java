/*
 * Holds face tracking settings that are assembled through a Builder and passed between components
 * as a Parcelable. The Builder keeps two rules: single mode forces detection off and keeps it off,
 * and a face limit above MAX_FACE_COUNT is ignored. writeToParcel writes the fields in a fixed
 * order, and the private Parcel constructor reads them back in that same order.
 */
package com.obdetro.react.modules.facepp;

import android.os.Parcel;
import android.os.Parcelable;

public class FaceTrackOption implements Parcelable {
    public static final int MODE_MULTI = 0;
    public static final int MODE_SINGLE = 1;
    private static final boolean DEFAULT_ENABLED = true;
    private static final int MAX_FACE_COUNT = 9;
    private static final int DEFAULT_MODE = MODE_SINGLE;
    private boolean detectEnabled = true;
    private boolean trackEnabled = true;
    private boolean blurEnabled = true;
    /**
     * These values stay for anything the Builder does not set: detection, tracking and blur on,
     * one face, multi mode, no minimum size, zero interval and no quality option.
     */
    private int maxFaces = 1;
    private int mode = MODE_MULTI;
    private int minFaceSize = 0;
    private int interval = 0;
    private FaceQualityOption quality;

    public boolean isDetectEnabled() {
        return detectEnabled;
    }

    public boolean isTrackEnabled() {
        return trackEnabled;
    }

    public boolean hasMinFaceSize() {
        // Zero, the default, or any negative size makes this report false.
        return minFaceSize > 0;
    }

    public boolean isBlurEnabled() {
        return blurEnabled;
    }

    public int getMaxFaces() {
        return maxFaces;
    }

    public int getMode() {
        return mode;
    }

    public int getMinFaceSize() {
        return minFaceSize;
    }

    public int getInterval() {
        return interval;
    }

    public FaceQualityOption getQuality() {
        return quality;
    }

    public boolean isBelowMaxFaces(int requestFaceNum) {
        // True only when the count is below both the cap of 9 and maxFaces; with the default
        // maxFaces of 1 only 0 passes, and with maxFaces 5 the values 0 through 4 pass.
        return MAX_FACE_COUNT > requestFaceNum && requestFaceNum < maxFaces;
    }

    public boolean isSingleMode() {
        return mode == MODE_SINGLE;
    }

    private FaceTrackOption() {

    }

    public static final class Builder {
        /**
         * build returns this same instance, so setters called after build still change the option
         * already returned.
         */
        private FaceTrackOption option = new FaceTrackOption();

        public FaceTrackOption build() {
            return option;
        }

        public Builder setDetectEnabled(boolean enabled) {
            // In single mode the call is ignored and detection stays false; calling
            // setDetectEnabled(true) and then setMode(MODE_SINGLE) also ends with detection off.
            if (MODE_SINGLE != option.mode) {
                option.detectEnabled = enabled;
            }
            return this;
        }

        public Builder setTrackEnabled(boolean enabled) {
            option.trackEnabled = enabled;
            return this;
        }

        public Builder setBlurEnabled(boolean enabled) {
            option.blurEnabled = enabled;
            return this;
        }

        public Builder setMaxFaces(int max) {
            // Values above MAX_FACE_COUNT leave the previous limit in place: setMaxFaces(12) keeps
            // maxFaces at 1, while setMaxFaces(9) sets it to 9.
            if (MAX_FACE_COUNT >= max) {
                option.maxFaces = max;
            }
            return this;
        }

        public Builder setMode(int mode) {
            option.mode = mode;
            // Switching to single mode turns detection off; switching back to multi mode does not
            // turn it on again.
            if (MODE_SINGLE == mode) {
                option.detectEnabled = false;
            }
            return this;
        }

        public Builder setMinFaceSize(int size) {
            option.minFaceSize = size;
            return this;
        }

        public Builder setInterval(int interval) {
            option.interval = interval;
            return this;
        }

        public Builder setQuality(FaceQualityOption quality) {
            option.quality = quality;
            return this;
        }
    }

    private FaceTrackOption(Parcel in) {
        // Each boolean arrives as one byte, with 1 meaning true; reads must follow the exact order
        // of writeToParcel, or every later field is read from the wrong position.
        detectEnabled = in.readByte() == 1;
        trackEnabled = in.readByte() == 1;
        blurEnabled = in.readByte() == 1;
        maxFaces = in.readInt();
        mode = in.readInt();
        minFaceSize = in.readInt();
        interval = in.readInt();
        // quality travels as a Serializable, so a null quality comes back as null.
        quality = (FaceQualityOption) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (detectEnabled ? 1 : 0));
        dest.writeByte((byte) (trackEnabled ? 1 : 0));
        dest.writeByte((byte) (blurEnabled ? 1 : 0));
        dest.writeInt(maxFaces);
        dest.writeInt(mode);
        dest.writeInt(minFaceSize);
        dest.writeInt(interval);
        dest.writeSerializable(quality);
    }

    public static final Creator<FaceTrackOption> CREATOR = new Creator<FaceTrackOption>() {
        @Override
        public FaceTrackOption createFromParcel(Parcel in) {
            return new FaceTrackOption(in);
        }

        @Override
        public FaceTrackOption[] newArray(int size) {
            return new FaceTrackOption[size];
        }
    };
}
