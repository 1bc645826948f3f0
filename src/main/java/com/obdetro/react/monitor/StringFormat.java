/*
 * Lazily builds a string from a format plus optional arguments, followed by any appended
 * StringFormat pieces, and caches the result.
 */
package com.obdetro.react.monitor;

import java.util.ArrayList;
import java.util.List;

public class StringFormat {
    /**
     * Cached output; rebuilt by toString only while null or after an append.
     */
    private String result;
    private List<StringFormat> appendList;
    private final Object[] args;
    /**
     * Either a format String or any object whose toString supplies the text.
     */
    private final Object format;

    /**
     * Set by append so the next toString rebuilds rather than returning the stale cache.
     */
    private boolean appended = false;

    public StringFormat(Object format) {
        this.format = format;
        this.args = null;
    }

    public StringFormat() {
        this.format = "";
        this.args = null;
    }

    public StringFormat(String format, Object... args) {
        if (format == null) {
            throw new NullPointerException("format不能为null");
        }
        this.format = format;
        this.args = args;
    }

    public StringFormat append(StringFormat stringFormat) {
        if (appendList == null) {
            appendList = new ArrayList<>();
        }
        appended = true;
        appendList.add(stringFormat);
        return this;
    }

    public StringFormat append(String string) {
        return append(new StringFormat(string));
    }

    /**
     * Example: new StringFormat("%d items", 3).append("!") gives "3 items!"; with no args the
     * format string is used as is, without String.format, so a literal "%" stays untouched.
     */
    public String toString() {
        if (result == null || appended) {
            if (format instanceof String) {
                if (args == null || args.length == 0) {
                    result = (String) format;
                } else {
                    result = String.format((String) format, args);
                }
            } else {
                result = format.toString();
            }
            if (appendList != null) {
                StringBuilder builder = new StringBuilder(result);
                for (StringFormat stringFormat : appendList) {
                    builder.append(stringFormat);
                }
                result = builder.toString();
            }
            appended = false;
        }
        return result;
    }
}
