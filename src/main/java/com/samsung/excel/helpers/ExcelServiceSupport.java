package com.samsung.excel.helpers;

import com.samsung.excel.sheet.SheetHeaderColumn;
import com.samsung.excel.sheet.column.ColumnInfo;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Cell styles, row values and header grid helpers shared by the Excel download.
 */
public abstract class ExcelServiceSupport {

    /** ColumnInfo's backgroundColor when none is configured. */
    private static final short NO_COLOR = 999;

    protected CellStyle getTitleStyle(Workbook workbook) {
        Font font = workbook.createFont();
        font.setBold(true);
        font.setFontHeightInPoints((short) 16);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        return style;
    }

    protected CellStyle getCommentStyle(Workbook workbook, short fontColor) {
        Font font = workbook.createFont();
        font.setColor(fontColor);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        return style;
    }

    protected CellStyle getSecurityCellStyle(Workbook workbook) {
        Font font = workbook.createFont();
        font.setBold(true);
        font.setColor(IndexedColors.RED.getIndex());
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.RIGHT);
        return style;
    }

    protected CellStyle getHeaderCellStyle(Workbook workbook, SheetHeaderColumn headerColumn) {
        Font font = workbook.createFont();
        font.setBold(headerColumn.isHeaderBold());
        font.setColor(headerColumn.getHeaderFontColor());
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        style.setAlignment(toAlignment(headerColumn.getHeaderAlign()));
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setFillForegroundColor(headerColumn.getHeaderBackgroundColor());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        setThinBorder(style);
        return style;
    }

    /**
     * styleType "lockedData" gives a locked cell, any other an unlocked one; the lock only takes
     * effect on a protected sheet.
     */
    protected CellStyle getDataCellStyle(Workbook workbook, String styleType, short bgColor, short fontColor, String align, boolean bold, String mask) {
        Font font = workbook.createFont();
        font.setBold(bold);
        font.setColor(fontColor);
        CellStyle style = workbook.createCellStyle();
        style.setFont(font);
        style.setLocked("lockedData".equals(styleType));
        style.setAlignment(toAlignment(align));
        if (bgColor != NO_COLOR) {
            style.setFillForegroundColor(bgColor);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (StringUtils.isNotEmpty(mask)) {
            style.setDataFormat(workbook.createDataFormat().getFormat(mask));
        }
        setThinBorder(style);
        return style;
    }

    /**
     * The value of fieldName in one result row: the entry of a Map row, otherwise the bean
     * property through its getter. Throws when the property cannot be read.
     */
    protected Object getColumnValue(String returnObjectType, Object row, String fieldName) {
        if (row instanceof Map) {
            return ((Map<?, ?>) row).get(fieldName);
        }
        return new BeanWrapperImpl(row).getPropertyValue(fieldName);
    }

    /**
     * Puts the sequence column first, so the per-column arrays and the header grid count it.
     */
    protected void setNumberField(ArrayList<ColumnInfo> columnInfoList) {
        ColumnInfo numberColumn = new ColumnInfo();
        numberColumn.setFieldName("number");
        numberColumn.setColumnType("Integer");
        numberColumn.setColumnWidth(8);
        columnInfoList.add(0, numberColumn);
    }

    /**
     * Fills a grid position covered by source's rowspan (flag 0, below) or colspan (flag 1, to the
     * right) with a merged copy spanning one cell, so the merged region is recorded only at source.
     */
    protected void setTempHeaderColumn(SheetHeaderColumn source, SheetHeaderColumn[][] sheetHeaderColumn, int row, int col, int flag) {
        SheetHeaderColumn tempColumn = new SheetHeaderColumn(source);
        tempColumn.setMergedColumn(true);
        tempColumn.setRowspan(1);
        tempColumn.setColspan(1);
        sheetHeaderColumn[row][col] = tempColumn;
    }

    private static HorizontalAlignment toAlignment(String align) {
        if ("left".equalsIgnoreCase(align)) {
            return HorizontalAlignment.LEFT;
        }
        if ("right".equalsIgnoreCase(align)) {
            return HorizontalAlignment.RIGHT;
        }
        return HorizontalAlignment.CENTER;
    }

    private static void setThinBorder(CellStyle style) {
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
    }
}
