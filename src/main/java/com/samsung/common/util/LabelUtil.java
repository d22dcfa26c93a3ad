package com.samsung.common.util;

import org.springframework.context.i18n.LocaleContextHolder;

public final class LabelUtil {

    private LabelUtil() {
    }

    /**
     * The language of the current request's locale, such as "ko" or "en".
     */
    public static String getCurrentLanguage() {
        return LocaleContextHolder.getLocale().getLanguage();
    }
}
