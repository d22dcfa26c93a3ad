/*
 * Declares importing a saved spreadsheet file with request options, and building a streaming
 * workbook from a named query's results.
 */
package com.samsung.excel;

import com.samsung.excel.entity.ExcelDownloadInfo;

import java.io.File;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public interface ExcelService {

    void excelUpload(File saveFile, Map<String, Object> reqMap);

    SXSSFWorkbook excelDownToExcel(String queryId, Object searchObj, ExcelDownloadInfo excelDownloadInfo);
}
