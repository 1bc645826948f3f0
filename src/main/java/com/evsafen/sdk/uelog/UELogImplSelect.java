/*
 * Runtime-retained method annotation whose Impl value names one of three log helper
 * implementations; BLog corresponds to UELogHelperBlogImpl.
 */
package com.evsafen.sdk.uelog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SuppressWarnings("unused")
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface UELogImplSelect {

    enum Impl {

        /**
         * {@link UELogHelperBlogImpl}
         */
        BLog,

        Old,

        ShopOld
    }
}
