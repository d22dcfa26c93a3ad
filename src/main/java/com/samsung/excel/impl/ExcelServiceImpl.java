/*
 * Reads and writes spreadsheets using per-language column layouts. After Spring builds the bean,
 * afterPropertiesSet takes the loader's layout map, and both public methods look up a layout under
 * the key "<column info file>_<current language>". Download creates a streaming workbook and hands
 * it, with the layout, to the DAO, which returns the filled workbook. Upload takes field names and
 * masks from the layout and builds a row handler around the DAO, query id and start row. It then
 * streams the first sheet's XML through POI's SAX handler into that handler, inside one
 * transaction.
 */
package com.samsung.excel.impl;

import com.samsung.common.util.LabelUtil;
import com.samsung.core.exception.SdlException;
import com.samsung.excel.ExcelService;
import com.samsung.excel.dao.ExcelDao;
import com.samsung.excel.entity.ExcelDownloadInfo;
import com.samsung.excel.helpers.DefaultExcelContentsHandler;
import com.samsung.excel.helpers.ExcelServiceSupport;
import com.samsung.excel.helpers.ExcelXMLLoader;
import com.samsung.excel.sheet.SheetInfo;
import com.samsung.excel.sheet.column.ColumnInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ClassUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Service
public class ExcelServiceImpl extends ExcelServiceSupport implements ExcelService, InitializingBean {

  private static final Logger                  log        = LogManager.getLogger(ExcelServiceImpl.class);
  /**
   * Keyed as in the overview: file "member" under language "en" is stored as "member_en". It stays
   * empty until afterPropertiesSet runs.
   */
  private              Map<String, SheetInfo> sheetInfos = new HashMap<>();

  private final ExcelXMLLoader excelXMLLoader;

  private final ExcelDao excelDao;

  public ExcelServiceImpl(ExcelXMLLoader excelXMLLoader, ExcelDao excelDao) {
    this.excelXMLLoader = excelXMLLoader;
    this.excelDao       = excelDao;
  }

  /**
   * Spring calls this once the constructor has set the loader, so lookups made before this point
   * find no layouts.
   */
  public void afterPropertiesSet() {
    sheetInfos = excelXMLLoader.getSheetInfos();
  }

  @SuppressWarnings("squid:S3776")
  @Override
  public SXSSFWorkbook excelDownToExcel(String queryId, Object parameter, ExcelDownloadInfo excelDownloadInfo) {
    //SXSSFWorkbook 객체를 생성한다 1000 row 가 메모리에 남으며, 나머지 가장 앞부분의 row는 제거된다.
    SXSSFWorkbook        workbook          = new SXSSFWorkbook(1000);
    String columnInfoFile = excelDownloadInfo.getColumnInfoFile();

    // A missing name is only logged and execution continues. The lookup key then becomes
    // "null_<language>" or "_<language>".
    if (columnInfoFile == null || columnInfoFile.isEmpty()) {
      log.error("fail to get column info xml file name");
    }

    SheetInfo sheetInfo = sheetInfos.get(columnInfoFile +"_"+ LabelUtil.getCurrentLanguage());

    // Only logs; the null layout is still passed to the DAO below.
    if (sheetInfo == null) {
      log.error("cannot find " + columnInfoFile +"_"+ LabelUtil.getCurrentLanguage());
    }

    /*
     * Workbook.setCompressTempFiles( boolean ) : temp 파일을 압축할 지 여부
     * 디폴트값은  false로 적용되며
     * 디폴트(false)일 경우 rows를 Generating하면서 임시 파일에 Flush 시 디스크 공간을 점유하나
     * setCompressTempFiles( true ) 시    Excel Flat File이 생성되고 실제 엑셀 파일에서 압축된 형태의 xl/worksheets/sheet내 XMLfile이 구성되는 것을 확인할 수 있다.
     */
    workbook.setCompressTempFiles(true);
    log.debug("queryId = {}", queryId);
    log.debug(excelDownloadInfo.toString());

    //데이터 처리 추출(getList) 함수를 호출한다
    return excelDao.getList(queryId, parameter, excelDownloadInfo, sheetInfo, workbook);
  }


  @Override
  @Transactional
  public void excelUpload(File excelFile, Map<String, Object> paramMap) {

    String  queryId  = (String) paramMap.get("queryId");

    // Default first data row, used when the caller gives none. "startRow" = "7" yields 7, while a
    // non-numeric value throws an uncaught NumberFormatException.
    int startRow = 4;

    if (paramMap.get("startRow") != null) {
      startRow = Integer.parseInt(paramMap.get("startRow").toString());
    }

    String columnInfoFile = "";

    if (paramMap.get("columnInfoFile") == null) {
      log.error("fail to get column info xml file name");
    } else {
      columnInfoFile = paramMap.get("columnInfoFile").toString();
    }

    Class<?> cls = null;

    // Optional target class for each row. If the name cannot be resolved, only a warning is logged
    // and cls stays null.
    if (paramMap.get("useObjectName") != null) {

      String useObjectName = (String) paramMap.get("useObjectName");

      try {
        cls = ClassUtils.forName(useObjectName, ClassUtils.getDefaultClassLoader());
      } catch(ClassNotFoundException e) {
        log.warn("Class {} not found.", useObjectName);
      }
    }

    List<ColumnInfo> columnInfoList;

    // An unknown key makes get return null, so getColumnInfoList throws. That exception is turned
    // into an SdlException here.
    try {
      columnInfoList = sheetInfos.get(columnInfoFile +"_"+ LabelUtil.getCurrentLanguage()).getColumnInfoList();
    } catch (Exception ex) {
      throw new SdlException("fail to get sheet info");
    }

    // Both arrays are indexed by column position, so entry i of fieldName and mask describe the
    // same spreadsheet column.
    int columnInfoSize = columnInfoList.size();
    String[] fieldName       = new String[columnInfoSize];
    String[] mask            = new String[columnInfoSize];

    for (int i = 0; i < columnInfoList.size(); i++) {
      ColumnInfo columnInfo = columnInfoList.get(i);
      fieldName[i] = columnInfo.getFieldName();
      mask[i]      = columnInfo.getMask();
    }

    DefaultExcelContentsHandler contentsHandler;

    // The class-taking constructor is used only when the class lookup above succeeded.
    if (cls != null) {
      contentsHandler = new DefaultExcelContentsHandler(fieldName, excelDao, queryId, startRow, cls, mask);
    } else {
      contentsHandler = new DefaultExcelContentsHandler(fieldName, excelDao, queryId, startRow, mask);
    }

    // Try-with-resources closes the package and file stream even when parsing fails.
    try (FileInputStream fis = new FileInputStream(excelFile); OPCPackage opcPackage = OPCPackage.open(fis)) {

      // 공유 문자열 테이블(sharedStrings)을 읽기 전용으로 로드
      ReadOnlySharedStringsTable        strings    = new ReadOnlySharedStringsTable(opcPackage);
      XSSFReader                        xssfReader = new XSSFReader(opcPackage);
      StylesTable                       styles     = xssfReader.getStylesTable();
      XSSFReader.SheetIterator          sheets     = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
      // Only the first worksheet is read; any further sheets are ignored.
      InputStream                       is         = sheets.next();

      // SAXParserFactory 설정
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      // POI's sheet handler matches elements by namespace URI and local name, so the parser must
      // report namespaces.
      saxParserFactory.setNamespaceAware(true);

      // parser 객체 생성
      SAXParser parser = saxParserFactory.newSAXParser();

      XMLReader xmlReader = parser.getXMLReader();
      // A sheet containing a DOCTYPE declaration now fails with a SAXException, which the catch
      // below turns into an SdlException.
      xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

      // Phasing Stream - xl/worksheet/sheet efficient usage with less memory
      // XMLReader구현체 정의, 첫번째 인자 : 스타일, 두번째 인자 : 공유 문자열,
      // 세번째 인자 : 시트 내용 처리기

      // 처리 기본 구현체를 그대로 사용.
      xmlReader.setContentHandler(new XSSFSheetXMLHandler(styles, strings, contentsHandler, false));
      // worksheet에 대한 추출 및 분석 처리
      xmlReader.parse(new InputSource(is));

      // The sheet stream is not a try resource, so it is closed here, and only when parsing
      // completes normally.
      is.close();
    } catch (SdlException | IOException | SAXException | OpenXML4JException | ParserConfigurationException e) {
      // SdlException is thrown without a throws clause, so it is unchecked. Rethrowing it under
      // @Transactional therefore rolls back any work already done in this transaction, including
      // SdlExceptions raised during parsing, which are replaced by this generic one.
      log.error(e.getMessage(), e);
      throw new SdlException("fail to upload excel file");
    }
  }
}
