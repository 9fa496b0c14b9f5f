/*
 * Looks up a localised string by key in the `i18n/report/report` bundle through the I18nService
 * obtained from MagicFactory.
 */
package com.gd.report.util;

import com.gd.magic.MagicFactory;
import com.gd.magic.i18n.I18nService;

import java.util.Locale;

public class Tools {
    /**
     * 获取字符串
     * @param name
     * @param local
     * @return
     */
    public static String getStr(String name,Locale local) {
        I18nService i18nService = (I18nService) MagicFactory.getService(I18nService.class);
        return i18nService.getString("i18n/report/report", local, name);
    }

}
