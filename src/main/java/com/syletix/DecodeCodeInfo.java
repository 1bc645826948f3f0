/*
 * Holds one decoded code: its type, text and corner points, a source tag, two timing values and a
 * saved-frame path. parseDecodedData fills the type, text and points, and the remaining fields are
 * set through their setters. Equality and hashing use only the code type and text. As a result,
 * sets such as the LinkedHashSet passed to MixProcessFrameListener keep one entry per distinct
 * code, whatever its location, source or timings.
 */
package com.syletix;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class DecodeCodeInfo {

    /**
     * These are the values for source; a new object starts at SOURCE_NONE.
     */
    public static final int SOURCE_NONE = 0;
    public static final int SOURCE_All = 1;
    public static final int SOURCE_BELRITRA = 2;
    public static final int SOURCE_WSCAN = 3;

    private List<Point> location;
    private int codeType;
    private int source;
    private String decodeResult;
    private long belritraTime;
    private long wscanTime;
    private String frameSavePath;

    public DecodeCodeInfo() {
        // The list starts with room for four points, and adding more still grows it.
        location = new ArrayList<Point>(4);
        source = SOURCE_NONE;
        decodeResult = null;
    }

    public void setCodeType(int codeType) {
        this.codeType = codeType;
    }

    public int getCodeType() {
        return codeType;
    }

    public void addPoint(int x, int y) {
        Point point = new Point();
        point.set(x, y);
        location.add(point);
    }

    /**
     * Stores the caller's Point itself, so later changes to that Point show up here.
     */
    public void addPoint(Point point) {
        location.add(point);
    }

    public List<Point> getLocation() {
        return location;
    }

    public void setDecodeResult(String decodeResult) {
        this.decodeResult = decodeResult;
    }

    public String getDecodeResult() {
        return decodeResult;
    }

    /**
     * Replaces the list with the caller's own, so later addPoint calls modify that list.
     */
    public void setLocation(List<Point> location) {
        this.location = location;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public long getBelritraTime() {
        return belritraTime;
    }

    public void setBelritraTime(long belritraTime) {
        this.belritraTime = belritraTime;
    }

    public long getWscanTime() {
        return wscanTime;
    }

    public void setWscanTime(long wscanTime) {
        this.wscanTime = wscanTime;
    }

    public String getFrameSavePath() {
        return frameSavePath;
    }

    public void setFrameSavePath(String frameSavePath) {
        this.frameSavePath = frameSavePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DecodeCodeInfo that = (DecodeCodeInfo) o;

        if (codeType != that.codeType) return false;
        return decodeResult != null ? decodeResult.equals(that.decodeResult) : that.decodeResult == null;

    }

    @Override
    public int hashCode() {
        // For type 5 and null text the hash is 31*5 + 0 = 155; equal objects always share a hash
        // because both methods use the same two fields.
        int result = codeType;
        result = 31 * result + (decodeResult != null ? decodeResult.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // frameSavePath is left out of this string.
        return "DecodeCodeInfo{" +
                "location=" + location +
                ", codeType=" + codeType +
                ", source=" + source +
                ", decodeResult='" + decodeResult + '\'' +
                ", belritraTime=" + belritraTime +
                ", wscanTime=" + wscanTime +
                '}';
    }
}
