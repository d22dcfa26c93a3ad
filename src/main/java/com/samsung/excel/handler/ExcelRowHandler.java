/*
 * Writes MyBatis query results into a streaming POI sheet, one result object per spreadsheet row.
 * The constructor calls sheetInit, which lays out an optional confidential marker, comment rows, a
 * merged title row and the header rows built by setHeaderData and printHeader. It also caches each
 * column's field name, type, mask and cell style. Afterwards startRow points at the first data
 * row, and every handleResult call writes at startRow + number. Header merges are collected while
 * printing and applied together by cellMerge.
 */
package com.samsung.excel.handler;

import com.samsung.core.exception.SdlException;
import com.samsung.excel.entity.ExcelDownloadInfo;
import com.samsung.excel.helpers.ExcelServiceSupport;
import com.samsung.excel.sheet.SheetComment;
import com.samsung.excel.sheet.SheetHeader;
import com.samsung.excel.sheet.SheetHeaderColumn;
import com.samsung.excel.sheet.SheetInfo;
import com.samsung.excel.sheet.SheetMergeInfo;
import com.samsung.excel.sheet.column.ColumnInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelRowHandler extends ExcelServiceSupport implements ResultHandler {
    private static final Logger log = LogManager.getLogger(ExcelRowHandler.class);
    private ExcelDownloadInfo excelDownloadInfo;
    private SXSSFWorkbook workbook;
    private SheetInfo sheetInfo;
    private Sheet sheet;
    private Row row;
    private Cell cell;
    /**
     * Next row to write during sheetInit; once the header rows are printed it stays fixed as the
     * index of the first data row.
     */
    private int startRow;
    private int columnCount;
    /**
     * fieldName, columnType, mask and htmlField are parallel arrays indexed by column, each of
     * length columnCount and filled in sheetInit.
     */
    private String[] fieldName;
    private String[] columnType;
    private String[] mask;
    private boolean[] htmlField;
    /**
     * When true, column 0 holds a running sequence number instead of a field value.
     */
    private boolean hasNumberField = false;

    /**
     * Count of results handled so far; used both as the row offset from startRow and, plus one, as
     * the sequence value.
     */
    private int number = 0;
    /**
     * Built once per column in sheetInit and reused for every data cell in that column.
     */
    private CellStyle[] dataColumnStyle;

    /**
     * All header output happens here, so a layout failure surfaces as SdlException from the
     * constructor.
     */
    public ExcelRowHandler(ExcelDownloadInfo excelDownloadInfo, SXSSFWorkbook workbook, Sheet sheet, SheetInfo sheetInfo) {
        this.workbook = workbook;
        this.sheet = sheet;
        this.sheetInfo = sheetInfo;
        this.excelDownloadInfo = excelDownloadInfo;
        sheetInit();
    }

    public void sheetInit() {
        try {
            // A null or empty title means no title row is written.
            boolean hasTitle = sheetInfo.getTitle() != null && sheetInfo.getTitle().length() > 0;
            List<SheetComment> sheetCommentList = sheetInfo.getCommentList();
            List<SheetHeader> sheetHeaderList = sheetInfo.getHeaderList();
            // A missing header list is only logged here: an empty list yields zero header rows,
            // while a null list fails in setHeaderData and becomes SdlException.
            if( ObjectUtils.isEmpty(sheetHeaderList) ) {

                log.error("Can not find header information.");
            }
            ArrayList<ColumnInfo> orgColumnInfoList = (ArrayList<ColumnInfo>)sheetInfo.getColumnInfoList();
            // The clone lets setNumberField add the sequence column to a copy, so the SheetInfo's
            // own list is not changed; the ColumnInfo objects themselves are shared.
            ArrayList<ColumnInfo> columnInfoList = (ArrayList<ColumnInfo>)orgColumnInfoList.clone();

            if(excelDownloadInfo.getUseNumberField().equals("Y")) {
                hasNumberField = true;
                setNumberField(columnInfoList);
            }

            // Read after the optional number column is added, so the count includes it;
            // setHeaderData sizes its grid from this value, so this order matters.
            columnCount = columnInfoList.size();
            SheetHeaderColumn[][] sheetHeaderColumn = setHeaderData(sheetHeaderList);

            startRow = 0;

            if(sheetInfo.isConfidential()) {
                row = sheet.createRow(startRow);
                // The marker goes in the last column of the first row.
                cell = row.createCell(columnCount-1);
                cell.setCellValue("Confidential");
                cell.setCellStyle(getSecurityCellStyle(workbook));
                startRow++;
            }

            // Each comment takes one row, text in column 0 only.
            for (SheetComment sheetComment : sheetCommentList) {
                row = sheet.createRow(startRow);
                cell = row.createCell(0);
                cell.setCellValue(sheetComment.getCommentLabel());
                cell.setCellStyle(getCommentStyle(workbook, sheetComment.getCommentFontColor()));
                startRow++;
            }

            if(hasTitle) {
                row = sheet.createRow(startRow);

                // Every cell across the width gets the title style, so the whole merged region
                // shows it and not just cell 0.
                for(int i = 0; i < columnCount; i++) {
                    cell = row.createCell(i);
                    cell.setCellStyle(getTitleStyle(workbook));
                }

                cell = row.getCell(0);
                cell.setCellValue(sheetInfo.getTitle());
                // The merge is only added when the title spans two or more columns.
                if (columnCount > 1) sheet.addMergedRegion(new CellRangeAddress(startRow,startRow,0,columnCount-1));
                startRow++;
            }

            int[] cellWidth = new int[columnCount];
            boolean[] columnLocking = new boolean[columnCount];
            boolean[] columnHidden = new boolean[columnCount];
            short[] bgColor = new short[columnCount];
            short[] cellFontColor = new short[columnCount];
            String[] cellAlign = new String[columnCount];
            boolean[] cellBold = new boolean[columnCount];
            fieldName = new String[columnCount];
            columnType = new String[columnCount];
            mask = new String[columnCount];
            htmlField = new boolean[columnCount];
            dataColumnStyle = new CellStyle[columnCount];

            for (int i = 0; i < columnCount; i++) {
                ColumnInfo columnInfo = columnInfoList.get(i);
                cellWidth[i] = columnInfo.getColumnWidth();
                fieldName[i] = columnInfo.getFieldName();
                columnType[i] = columnInfo.getColumnType();
                mask[i] = columnInfo.getMask();
                htmlField[i] = columnInfo.isHtmlField();
                columnLocking[i] = columnInfo.isColumnLocking();
                columnHidden[i] = columnInfo.isColumnHidden();
                bgColor[i] = columnInfo.getBackgroundColor();
                cellFontColor[i] = columnInfo.getCellFontColor();
                cellAlign[i] = columnInfo.getCellAlign();
                cellBold[i] = columnInfo.isCellBold();

                // Locked columns use the "lockedData" style name; all others use "defaultData".
                if (columnLocking[i]) {
                    dataColumnStyle[i] = getDataCellStyle(workbook, "lockedData", bgColor[i], cellFontColor[i],cellAlign[i],cellBold[i], mask[i]);
                } else {
                    dataColumnStyle[i] = getDataCellStyle(workbook, "defaultData", bgColor[i], cellFontColor[i],cellAlign[i],cellBold[i], mask[i]);
                }
            }
            // printHeader advances startRow past every header row; merges are added only after all
            // header cells exist.
            List<SheetMergeInfo> mergeInfoList = printHeader(sheetHeaderColumn, cellWidth, columnHidden);
            cellMerge(mergeInfoList);
        }catch(Exception e) {
            log.error(e.getMessage(), e);
            throw new SdlException("fail to write sheet header");
        }
    }

    /**
     * Called by MyBatis once per result. Example: with startRow 3, the third result (number 2)
     * goes to row 5 and, with the number field on, shows 3 in column 0.
     */
    public void handleResult(ResultContext context) {
        Object valueObject = context.getResultObject();
        Object value;

        try {
            row = sheet.createRow(startRow + number);
            for (int i = 0; i < columnCount; i++) {
                cell = row.createCell(i);

                if(hasNumberField && i == 0) {
                    cell.setCellValue(number+1);
                }else{
                    try {
                        value = getColumnValue(excelDownloadInfo.getReturnObjectType(), valueObject, fieldName[i]);
                    }catch(Exception ex){
                        log.debug("You should confirm "+number+" Row, "+i+" Column data.",ex.getMessage());
                        value="";
                    }

                    // Dispatch is by exact type name: "Date" needs a java.util.Date value,
                    // "Number" is parsed as a double, "Integer" is parsed as a double and
                    // truncated (e.g. "12.7" gives 12), and any other type is written as text. A
                    // null value leaves the cell blank.
                    if ( (value != null) && columnType[i].equals("Date")) {
                        cell.setCellValue((Date) value);
                    } else if ((value != null) && columnType[i].equals("Number")) {
                        cell.setCellValue(Double.parseDouble(value.toString()));
                    } else if ((value != null) && columnType[i].equals("Integer")) {
                        cell.setCellValue((int) Double.parseDouble(value.toString()));
                    } else if (value != null) {
                        // Columns marked as HTML get four entities decoded by replaceString before
                        // writing.
                        if (htmlField[i]) {
                            cell.setCellValue(replaceString(value.toString()));
                        } else {
                            cell.setCellValue(value.toString());
                        }
                    }
                }
                // Style is applied to every column, including the sequence column and blank cells.
                cell.setCellStyle(dataColumnStyle[i]);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }finally{
            number++;
        }
    }

    private void cellMerge(List<SheetMergeInfo> mergeInfoList){
        for (SheetMergeInfo mergeInfo : mergeInfoList) {
            sheet.addMergedRegion(new CellRangeAddress(mergeInfo.getFirstRow(), mergeInfo.getLastRow(), mergeInfo.getFirstCol(), mergeInfo.getLastCol()));
        }
    }

    /**
     * Builds a header-row by columnCount grid that places each declared header at its physical
     * column, taking rowspan and colspan into account. Positions a span covers are filled through
     * setTempHeaderColumn, with flag 1 for columns to the right in the same row and 0 for rows
     * below. Example: row 0 holds A (rowspan 2) and B (colspan 2), and row 1 holds C. A takes
     * [0][0] and fills [1][0]; B takes [0][1] and fills [0][2]. In row 1, C skips [1][0] if that
     * cell reports isMergedColumn, then lands at [1][1].
     */
    private SheetHeaderColumn[][] setHeaderData(List<SheetHeader> sheetHeaderList) {
        SheetHeaderColumn[][] sheetHeaderColumn = new SheetHeaderColumn[sheetHeaderList.size()][columnCount];
        int physicalHeaderCount;

        for (int headerRow = 0; headerRow < sheetHeaderList.size(); headerRow++) {
            SheetHeader header = sheetHeaderList.get(headerRow);
            // The column cursor restarts for each header row.
            physicalHeaderCount = 0;
            for (SheetHeaderColumn headerColumn : header) {
                // skip positions already taken by a header merged from a row above
                while (sheetHeaderColumn[headerRow][physicalHeaderCount] != null && sheetHeaderColumn[headerRow][physicalHeaderCount].isMergedColumn()) {
                    physicalHeaderCount++;
                }

                if (headerColumn.getColspan() == 1) {
                    sheetHeaderColumn[headerRow][physicalHeaderCount] = headerColumn;
                    if ( headerColumn.getRowspan() > 1 ) {
                        for( int rows = 1 ; rows < headerColumn.getRowspan() ; rows++ ) {
                            setTempHeaderColumn(headerColumn, sheetHeaderColumn, headerRow + rows, physicalHeaderCount,0);
                        }
                    }
                    physicalHeaderCount++;
                } else {
                    // The first column of a wide header holds the header itself; the rest get
                    // placeholders. Each column, first or not, also fills the rows below when
                    // rowspan is over 1.
                    for (int j = 0; j < headerColumn.getColspan(); j++) {
                        if (j == 0) {
                            sheetHeaderColumn[headerRow][physicalHeaderCount] = headerColumn;
                            if ( headerColumn.getRowspan() > 1 ) {
                                for( int rows = 1 ; rows < headerColumn.getRowspan() ; rows++ ) {
                                    setTempHeaderColumn(headerColumn, sheetHeaderColumn, headerRow + rows, physicalHeaderCount, 0);
                                }
                            }
                        } else {
                            setTempHeaderColumn(headerColumn, sheetHeaderColumn, headerRow, physicalHeaderCount,1);
                            if ( headerColumn.getRowspan() > 1 ) {
                                for( int rows = 1 ; rows < headerColumn.getRowspan() ; rows++ ) {
                                    setTempHeaderColumn(headerColumn, sheetHeaderColumn, headerRow + rows, physicalHeaderCount, 0);
                                }
                            }
                        }
                        physicalHeaderCount++;

                    }
                }
            }
            // A leftover null means the declared headers don't cover columnCount. This is only
            // logged here; printHeader later fails on the null cell, and sheetInit reports that as
            // SdlException. Too many headers overflow the array and also end as SdlException.
            if (ArrayUtils.contains(sheetHeaderColumn[headerRow], null)) {
                log.error("Data Column count and Header Column count are different. confirm excel info file");
            }
        }

        return sheetHeaderColumn;
    }

    /**
     * Writes one sheet row per header-grid row and returns a merge region for every cell whose
     * span covers more than one cell.
     */
    private List<SheetMergeInfo> printHeader(SheetHeaderColumn[][] sheetHeaderColumn, int[] cellWidth, boolean[] columnHidden) {
        // Width units are 1/256 of a character, so a configured width of 10 gives 2650.
        short width = 265;
        List<SheetMergeInfo> mergeInfoList = new ArrayList<SheetMergeInfo>();
        for (int i = 0; i < sheetHeaderColumn.length; i++) {
            row = sheet.createRow(startRow);

            for (int j = 0; j < sheetHeaderColumn[i].length; j++) {
                cell = row.createCell(j);
                try {
                    cell.setCellValue(sheetHeaderColumn[i][j].getHeaderLabel());
                    cell.setCellStyle(getHeaderCellStyle(workbook, sheetHeaderColumn[i][j]));
                    sheet.setColumnWidth(j, cellWidth[j] * width);
                } catch (Exception ex) {
                    log.error("Header Row ="+i+", Col = "+j);
                }

                // Hiding is applied once, on the last header row.
                if ((i + 1) == sheetHeaderColumn.length && columnHidden[j]) {
                    sheet.setColumnHidden(j, true);

                }
                // Example: at startRow 2, a cell at column 0 with rowspan 2 and colspan 1 records
                // rows 2–3, columns 0–0.
                if ((sheetHeaderColumn[i][j].getColspan()*sheetHeaderColumn[i][j].getRowspan()) > 1) {
                    SheetMergeInfo mergeInfo = new SheetMergeInfo();
                    mergeInfo.setFirstRow(startRow);
                    mergeInfo.setLastRow(startRow + sheetHeaderColumn[i][j].getRowspan() - 1);
                    mergeInfo.setFirstCol(j);
                    mergeInfo.setLastCol(j + (sheetHeaderColumn[i][j].getColspan())-1);
                    mergeInfoList.add(mergeInfo);
                }
            }
            // After the loop, startRow is the first data row for handleResult.
            startRow++;
        }

        return mergeInfoList;
    }

    /**
     * Decodes only these four entities; others such as &amp;, and any tags, stay as written.
     */
    private String replaceString(String string) {
        // Every occurrence is replaced, e.g. "&lt;b&gt;" becomes "<b>".
        string = string.replace("&lt;", "<");
        string = string.replace("&gt;", ">");
        string = string.replace("&quot;", "\"");
        string = string.replace("&#39;", "'");

        return string;
    }
}
