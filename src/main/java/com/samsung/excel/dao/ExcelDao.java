/*
 * Runs MyBatis statements for the excel feature: plain selects and inserts, and an export that
 * fills a new sheet from a query. The export picks a sheet name, adds the sheet to the caller's
 * workbook, lets an ExcelRowHandler receive each result row as the query runs, optionally appends
 * a downloader line at the bottom, and protects the sheet when the sheet settings ask for it. The
 * caller owns the workbook and must write and dispose of it.
 */
package com.samsung.excel.dao;

import com.samsung.excel.entity.ExcelDownloadInfo;
import com.samsung.excel.handler.ExcelRowHandler;
import com.samsung.excel.sheet.SheetInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.stereotype.Repository;

@Repository
public class ExcelDao {

    private final SqlSession sqlSession;
    private static final Logger log = LogManager.getLogger(ExcelDao.class);

    public ExcelDao(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    /**
     * Returns every row of the statement at once as a list, unlike the handler-driven export
     * below.
     */
    public List<Object> getList(String queryId, Map<String,Object> searchMap) {
        return sqlSession.selectList(queryId, searchMap);
    }

    /**
     * The sheet name falls back from the requested name to the sheet info title, then to the file
     * name; the same workbook passed in is returned with one more sheet.
     */
    public SXSSFWorkbook getList(String queryId, Object parameter, ExcelDownloadInfo excelDownloadInfo, SheetInfo sheetInfo, SXSSFWorkbook workbook){

        // 시트명 입력 여부 체크
        String sheetName = excelDownloadInfo.getSheetName();
        if(StringUtils.isEmpty(sheetName)){
            sheetName = sheetInfo.getTitle();
            if(sheetName == null || sheetName.length() == 0){
                sheetName = excelDownloadInfo.getFileName();
            }
        }

        // A name already used in this workbook makes POI throw IllegalArgumentException before the
        // query runs.
        Sheet sheet = workbook.createSheet(sheetName);

        try{
            ResultHandler resultHandler = new ExcelRowHandler(excelDownloadInfo, workbook, sheet, sheetInfo);
            // With a ResultHandler, select returns nothing and passes each row to the handler as
            // it is fetched; writing the rows is left to the handler.
            sqlSession.select(queryId, parameter, resultHandler);

            if("Y".equals(excelDownloadInfo.getPrintDownloader())){
                // Called after the query so the line lands below the last data row.
                printDownloader(sheet, excelDownloadInfo, sheetInfo, workbook);
            }
        }catch (Exception e){
            log.error(e.getMessage());
            throw e;
        }finally {
            /*
            sheetInfo에 보호 설정이 있으면 시트를 보호한다.
             */
            if(sheetInfo.isProtection()) sheet.protectSheet(sheetInfo.getPassword());
        }

        return workbook;
    }

    /* 다운로드한 사용자가 누구인지 명시하는 row 추가 */
    private void printDownloader(Sheet sheet, ExcelDownloadInfo excelDownloadInfo, SheetInfo sheetInfo, Workbook workbook){

        /* 맨 마지막 행을 표시 */
        int endRow = sheet.getPhysicalNumberOfRows();
        Row row = sheet.createRow(endRow);
        int columnCount = sheetInfo.getColumnInfoList().size();

        // The extra leading number column widens the line by one, e.g. 5 columns become 6.
        if("Y".equals(excelDownloadInfo.getUseNumberField())){
            columnCount = columnCount + 1;
        }

        //CellStyle 서식 지정
        for(int i=0; i<columnCount; i++){
            // Each cell of the row gets the same bold, left-aligned, thin black border style, so
            // the merged region shows a full border.
            Cell cell = row.createCell(i);
            CellStyle titleStyle = workbook.createCellStyle(); //스타일 생성

            //텍스트 셀 테두리
            Font titleFont = workbook.createFont();
            titleFont.setBold(true); //글씨 Bold체
            titleStyle.setAlignment(HorizontalAlignment.LEFT); //정렬

            //top, bottom, left, right 테두리 일괄 지정 : 검정 실선
            titleStyle.setLeftBorderColor(IndexedColors.BLACK.getIndex());
            titleStyle.setRightBorderColor(IndexedColors.BLACK.getIndex());
            titleStyle.setTopBorderColor(IndexedColors.BLACK.getIndex());
            titleStyle.setBottomBorderColor(IndexedColors.BLACK.getIndex());

            titleStyle.setBorderLeft(BorderStyle.THIN);
            titleStyle.setBorderRight(BorderStyle.THIN);
            titleStyle.setBorderTop(BorderStyle.THIN);
            titleStyle.setBorderBottom(BorderStyle.THIN);
            titleStyle.setFont(titleFont);
            cell.setCellStyle(titleStyle);
        }

        //rowSpan, colSpan 병합
        if (columnCount > 1) sheet.addMergedRegion(new CellRangeAddress(endRow, //first row (0-based)
                endRow, //last row(0-based)
                0, //first column(0-based)
                columnCount-1 //last column(0-based)
            )
        );

        // The text goes into the first cell, which spans the merged region: downloader name, grade
        // name, " / ", department name, a fixed label and the current time as yyyy.MM.dd HH:mm; a
        // null field is appended as the word null.
        Cell cell = row.getCell(0);
        StringBuilder sb = new StringBuilder();
        sb.append(excelDownloadInfo.getDownloaderName()).append(" ").append(excelDownloadInfo.getGrdName()).append(" / ").append(excelDownloadInfo.getDeptName()).append(" ");
        sb.append("ACME SECRET").append(" ");
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        sb.append(formatter.format(cal.getTime()));
        cell.setCellValue(sb.toString());

    }

    /**
     * Both overloads return the affected row count from SqlSession.insert, boxed as Object;
     * ListOrderedMap keeps the entries in insertion order.
     */
    public Object create(final String queryId, final ListOrderedMap insertMap){
        return sqlSession.insert(queryId, insertMap);
    }

    public Object create(String queryId, Object insertObj){
        return sqlSession.insert(queryId, insertObj);
    }
}
