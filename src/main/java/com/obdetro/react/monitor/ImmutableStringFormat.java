/*
 * A StringFormat whose text cannot grow; NULL and UNDERLINE are shared instances that render as
 * "null" and "__".
 */
package com.obdetro.react.monitor;

public class ImmutableStringFormat extends StringFormat {

    public static final ImmutableStringFormat NULL = new ImmutableStringFormat("null");
    public static final ImmutableStringFormat UNDERLINE = new ImmutableStringFormat("__");


    public ImmutableStringFormat(Object format) {
        super(format);
    }

    public ImmutableStringFormat() {
        super();
    }

    public ImmutableStringFormat(String format, Object... args) {
        super(format, args);
    }

    /**
     * The inherited append(String) delegates here too, so every append on this type throws.
     */
    @Override
    public StringFormat append(StringFormat stringFormat) {
        throw new RuntimeException("此对象不可改变!");
    }
}
