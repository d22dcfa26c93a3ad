/*
 * Loads column-info definitions once, when Spring calls afterPropertiesSet after construction.
 * Each XML resource matching the pattern is parsed again for every configured locale, and a fresh
 * ExcelInfoHandler is given the MessageSource and that locale. As a result, one file yields a
 * separate SheetInfo for each language. The map is empty until that call and is then handed out as
 * is.
 */
package com.samsung.excel.helpers;

import com.samsung.excel.sheet.SheetInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * Reads every column-info XML definition once per supported locale and keeps the results under
 * "file name without .xml" + "_" + locale language, such as externalUser_ko.
 */
@Component
public class ExcelXMLLoader implements InitializingBean {

    private static final Logger log = LogManager.getLogger(ExcelXMLLoader.class);

    private final MessageSource messageSource;
    private final String excelInfoLocation;
    private final String[] locales;
    private final Map<String, SheetInfo> sheetInfos = new HashMap<>();

    public ExcelXMLLoader(MessageSource messageSource
            , @Value("${common.excel-info-location:classpath*:excel-info/*.xml}") String excelInfoLocation
            , @Value("${common.excel-locales:ko_KR,en_US}") String[] locales) {
        this.messageSource = messageSource;
        this.excelInfoLocation = excelInfoLocation;
        this.locales = locales;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // classpath*: gathers matches from every classpath root. Two files with the same name
        // produce the same key, and the one read later replaces the earlier.
        for (Resource resource : new PathMatchingResourcePatternResolver().getResources(excelInfoLocation)) {
            String fileName = StringUtils.removeEnd(resource.getFilename(), ".xml");
            for (String localeName : locales) {
                Locale locale = LocaleUtils.toLocale(localeName);
                // A new handler is needed for each parse, since it builds its SheetInfo while
                // parsing and resolves labels in its own locale.
                ExcelInfoHandler handler = new ExcelInfoHandler();
                handler.setMessageSource(messageSource);
                handler.setLocale(locale);
                // The stream is reopened for each locale and closed after the parse. A parse error
                // propagates out of afterPropertiesSet and stops context startup.
                try (InputStream is = resource.getInputStream()) {
                    saxParserFactory.newSAXParser().parse(is, handler);
                }
                // Only the language goes into the key, so ko_KR and ko would write the same entry,
                // and the later locale would win.
                sheetInfos.put(fileName + "_" + locale.getLanguage(), handler.getSheetInfo());
                log.info("Loaded column info {}_{}", fileName, locale.getLanguage());
            }
        }
    }

    /**
     * Returns the live map, not a copy, so every caller shares the same entries.
     */
    public Map<String, SheetInfo> getSheetInfos() {
        return sheetInfos;
    }
}
