/*
 * Builds a SheetInfo that describes a sheet layout (title, protection, comments, header rows and
 * column definitions) from an XML document read with SAX. startElement creates the container
 * object for COMMENTS, COMMENT, HEADERS, HEADER, COLUMNS and COLUMN and clears the text buffer.
 * characters accumulates text, and endElement converts the buffered text of leaf tags into the
 * current container. On a container's end tag, endElement appends the container to its parent
 * list. Tag names match case-insensitively, messageSource must be set before any TITLE,
 * COMMENT_LABEL or HEADER_LABEL is parsed, and getSheetInfo is read after the parse.
 */
package com.samsung.excel.helpers;

import com.samsung.excel.sheet.SheetComment;
import com.samsung.excel.sheet.SheetHeader;
import com.samsung.excel.sheet.SheetHeaderColumn;
import com.samsung.excel.sheet.SheetInfo;
import com.samsung.excel.sheet.column.ColumnInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ExcelInfoHandler extends DefaultHandler {

    /** The Constant log. */
    private static final Logger log = LogManager.getLogger(ExcelInfoHandler.class);

    /**
     * Resolves the text of TITLE, COMMENT_LABEL and HEADER_LABEL as message keys; it is used
     * without a null check, so it must be set before those tags are parsed.
     */
    private MessageSource       messageSource;
    private Locale              locale      = Locale.KOREAN;

    /** The excel info. */
    private SheetInfo           sheetInfo   = new SheetInfo();
    /**
     * These four fields hold the object currently being filled; they are replaced at each opening
     * tag and never cleared at closing tags, so a leaf tag outside its container either writes
     * into the last finished object or, before any container, throws NullPointerException.
     */
    private ColumnInfo          columnInfo;
    private SheetComment        sheetComment;
    private SheetHeader         sheetHeader;
    private SheetHeaderColumn   sheetHeaderColumn;
    /**
     * Buffered because a leaf's text may arrive over several characters calls; it is reset at
     * every start tag, so at an end tag it holds only the text since the most recent opening tag.
     */
    private StringBuilder       builder     = new StringBuilder();

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        // The lists are created at the plural tag, so COMMENT and COLUMN must sit inside COMMENTS
        // and COLUMNS; a second COMMENTS or COLUMNS block replaces the list and drops the entries
        // already collected.
        if (qName.equalsIgnoreCase("COMMENTS")) {
            sheetInfo.setCommentList(new ArrayList<SheetComment>());
        }
        if (qName.equalsIgnoreCase("COMMENT")) {
            sheetComment = new SheetComment();
        }
        if (qName.equalsIgnoreCase("HEADERS")) {
            // HEADERS starts one header row; each HEADER inside it is one cell of that row and is
            // added to the row when HEADER ends.
            sheetHeader = new SheetHeader();
        }
        if (qName.equalsIgnoreCase("HEADER")) {
            sheetHeaderColumn = new SheetHeaderColumn();
        }
        if (qName.equalsIgnoreCase("COLUMNS")) {
            sheetInfo.setColumnInfoList(new ArrayList<ColumnInfo>());
        }
        if (qName.equalsIgnoreCase("COLUMN")) {
            columnInfo = new ColumnInfo();
        }
        // Clearing on every start tag, container tags included, keeps the whitespace between tags
        // out of the next leaf's value.
        builder.setLength(0);
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    /**
     * Package-private, like setLocale, so it is set from code in the same package before parsing.
     */
    void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) {

        builder.append(new String(ch, start, length));

    }

    /*
     * (non-Javadoc)
     *
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) {

        // The text is used without trimming: Boolean.parseBoolean gives true only for "true" in
        // any letter case, and a numeric tag with surrounding whitespace fails to parse.
        String tagValue = builder.toString();

        if (qName.equalsIgnoreCase("PROTECTION")) {
            sheetInfo.setProtection(Boolean.parseBoolean(tagValue));
        }
        if (qName.equalsIgnoreCase("PASSWORD")) {
            sheetInfo.setPassword(tagValue);
        }
        if (qName.equalsIgnoreCase("CONFIDENTIAL")) {
            sheetInfo.setConfidential(Boolean.parseBoolean(tagValue));
        }
        if (qName.equalsIgnoreCase("TITLE")) {
            try {
                // A missing message key falls back to the raw tag text.
                String message = messageSource.getMessage(tagValue, null, getLocale());
                sheetInfo.setTitle(message);
            } catch (NoSuchMessageException noSuchMessageEx) {
                // No message for this key: use the raw value
                sheetInfo.setTitle(tagValue);
            }
            log.debug("[tag={} , tagValue={}, TITLE={}]", qName, tagValue, sheetInfo.getTitle());
        }
        if (qName.equalsIgnoreCase("COMMENT_FONT_COLOR")) {
            // Colors are parsed as decimal shorts; a non-numeric or out-of-range value throws
            // NumberFormatException out of endElement, which stops the parse.
            sheetComment.setCommentFontColor(Short.parseShort(tagValue));
            log.debug("[tag={} , value={}, COMMENT_FONT_COLOR={}]", qName, tagValue, tagValue);
        }
        if (qName.equalsIgnoreCase("COMMENT_LABEL")) {
            try {
                String message = messageSource.getMessage(tagValue, null, getLocale());
                sheetComment.setCommentLabel(message);
            } catch (NoSuchMessageException noSuchMessageEx) {
                // No message for this key: use the raw value
                sheetComment.setCommentLabel(tagValue);
            }
            log.debug("[tag={} , tagValue={}, COMMENT_LABEL={}]", qName, tagValue, sheetComment.getCommentLabel());
        }

        if (qName.equalsIgnoreCase("HEADER_LABEL")) {
            try {
                String message = messageSource.getMessage(tagValue, null, getLocale());
                sheetHeaderColumn.setHeaderLabel(message);
            } catch (NoSuchMessageException noSuchMessageEx) {
                // No message for this key: use the raw value
                sheetHeaderColumn.setHeaderLabel(tagValue);
            }
            log.debug("[tag={} , tagValue={}, HEADER_LABEL={}]", qName, tagValue, sheetHeaderColumn.getHeaderLabel());
        }
        if (qName.equalsIgnoreCase("ROWSPAN")) {
            // ROWSPAN and COLSPAN are parsed as plain ints with no range check, so a bad value
            // throws NumberFormatException as the colors do.
            sheetHeaderColumn.setRowspan(Integer.parseInt(tagValue));
            log.debug("[tag={} , tagValue={}, ROWSPAN={}]", qName, tagValue, sheetHeaderColumn.getRowspan());
        }
        if (qName.equalsIgnoreCase("COLSPAN")) {
            sheetHeaderColumn.setColspan(Integer.parseInt(tagValue));
            log.debug("[tag={} , tagValue={}, COLSPAN={}]", qName, tagValue, sheetHeaderColumn.getColspan());
        }
        if (qName.equalsIgnoreCase("HEADER_ALIGN")) {
            sheetHeaderColumn.setHeaderAlign(tagValue);
            log.debug("[tag={} , tagValue={}, HEADER_ALIGN={}]", qName, tagValue, sheetHeaderColumn.getHeaderAlign());
        }
        if (qName.equalsIgnoreCase("HEADER_FONT_COLOR")) {
            // HEADER_FONT_COLOR and HEADER_BACKGROUND_COLOR go to the current header cell, unlike
            // CELL_FONT_COLOR and BACKGROUND_COLOR further down, which go to the current column.
            sheetHeaderColumn.setHeaderFontColor(Short.parseShort(tagValue.toLowerCase()));
            log.debug("[tag={} , tagValue={}, HEADER_FONT_COLOR={}]", qName, tagValue, sheetHeaderColumn.getHeaderFontColor());
        }
        if (qName.equalsIgnoreCase("HEADER_BACKGROUND_COLOR")) {
            sheetHeaderColumn.setHeaderBackgroundColor(Short.parseShort(tagValue.toLowerCase()));
            log.debug("[tag={} , tagValue={}, BACKGROUND_COLOR={}]", qName, tagValue, sheetHeaderColumn.getHeaderBackgroundColor());
        }
        if (qName.equalsIgnoreCase("HEADER_BOLD")) {
            sheetHeaderColumn.setHeaderBold(Boolean.parseBoolean(tagValue.toLowerCase()));
            log.debug("[tag={} , tagValue={}, HEADER_BOLD={}]", qName, tagValue, sheetHeaderColumn.isHeaderBold());
        }

        // The finished header cell joins the current header row, so HEADER must close inside an
        // open HEADERS.
        if (qName.equalsIgnoreCase("HEADER")) {
            sheetHeader.add(sheetHeaderColumn);
        }
        if (qName.equalsIgnoreCase("FIELD_NAME")) {
            columnInfo.setFieldName(tagValue);
            log.debug("[tag={} , tagValue={}, FIELD_NAME={}]", qName, tagValue, columnInfo.getFieldName());
        }
        if (qName.equalsIgnoreCase("COLUMN_WIDTH")) {
            columnInfo.setColumnWidth(Integer.parseInt(tagValue));
            log.debug("[tag={} , tagValue={}, COLUMN_WIDTH={}]", qName, tagValue, columnInfo.getColumnWidth());
        }
        if (qName.equalsIgnoreCase("COLUMN_TYPE")) {
            columnInfo.setColumnType(tagValue);
            log.debug("[tag={} , tagValue={}, COLUMN_TYPE={}]", qName, tagValue, columnInfo.getColumnType());
        }
        if (qName.equalsIgnoreCase("MASK")) {
            columnInfo.setMask(tagValue);
            log.debug("[tag={} , tagValue={}, MASK={}]", qName, tagValue, columnInfo.getMask());
        }
        if (qName.equalsIgnoreCase("REQUIRED")) {
            String requiredValue = tagValue.toLowerCase();
            columnInfo.setRequired(Boolean.parseBoolean(requiredValue));
            log.debug("[tag={} , tagValue={}, REQUIRED={}]", qName, tagValue, columnInfo.isRequired());
        }
        if (qName.equalsIgnoreCase("COLUMN_LOCKING")) {
            columnInfo.setColumnLocking(Boolean.parseBoolean(tagValue.toLowerCase()));
            log.debug("[tag={} , tagValue={}, COLUMN_LOCKING={}]", qName, tagValue, columnInfo.isColumnLocking());
        }
        if (qName.equalsIgnoreCase("COLUMN_HIDDEN")) {
            columnInfo.setColumnHidden(Boolean.parseBoolean(tagValue.toLowerCase()));
            log.debug("[tag={} , tagValue={}, COLUMN_HIDDEN={}]", qName, tagValue, columnInfo.isColumnHidden());
        }
        // The match is on the whole name, so this branch takes only BACKGROUND_COLOR and never
        // HEADER_BACKGROUND_COLOR, which has its own branch above.
        if (qName.equalsIgnoreCase("BACKGROUND_COLOR")) {
            columnInfo.setBackgroundColor(Short.parseShort(tagValue.toLowerCase()));
            log.debug("[tag={} , tagValue={}, BACKGROUND_COLOR={}]", qName, tagValue, columnInfo.getBackgroundColor());
        }
        if (qName.equalsIgnoreCase("CELL_FONT_COLOR")) {
            columnInfo.setCellFontColor(Short.parseShort(tagValue.toLowerCase()));
            log.debug("[tag={} , tagValue={}, FONT_COLOR={}]", qName, tagValue, columnInfo.getCellFontColor());
        }
        if (qName.equalsIgnoreCase("CELL_ALIGN")) {
            columnInfo.setCellAlign(tagValue.toLowerCase());
            log.debug("[tag={} , tagValue={}, CELL_ALIGN={}]", qName, tagValue, columnInfo.getCellAlign());
        }
        if (qName.equalsIgnoreCase("CELL_BOLD")) {
            columnInfo.setCellBold(Boolean.parseBoolean(tagValue.toLowerCase()));
            log.debug("[tag={} , tagValue={}, CELL_BOLD={}]", qName, tagValue, columnInfo.isCellBold());
        }
        if (qName.equalsIgnoreCase("HTML_FIELD")) {
            columnInfo.setHtmlField(Boolean.parseBoolean(tagValue.toLowerCase()));
        }
        if (qName.equalsIgnoreCase("COLUMN")) {
            // Columns are appended in document order, one entry for each COLUMN element.
            sheetInfo.getColumnInfoList().add(columnInfo);
        }
        if (qName.equalsIgnoreCase("COMMENT")) {
            sheetInfo.getCommentList().add(sheetComment);
        }
        if (qName.equalsIgnoreCase("HEADERS")) {
            // The handler never creates the header list; it relies on getHeaderList of the current
            // SheetInfo returning a list, including one passed to setSheetInfo.
            sheetInfo.getHeaderList().add(sheetHeader);
        }
    }

    /**
     * Gets the excel info.
     *
     * @return the excel info
     */
    SheetInfo getSheetInfo() {

        // Returns the same object the handler fills, so read it only after parsing ends.
        return sheetInfo;
    }

    /**
     * Sets the excel info.
     *
     * @param sheetInfo
     *            the new excel info
     */
    public void setSheetInfo(SheetInfo sheetInfo) {

        // Later end tags write into the new object, so call this before parsing or the values end
        // up split across two objects.
        this.sheetInfo = sheetInfo;
    }

    private Locale getLocale() {
        return this.locale;
    }

    /**
     * Set before parsing; the default is Korean.
     */
    void setLocale(Locale locale) {
        this.locale = locale;
    }

}
