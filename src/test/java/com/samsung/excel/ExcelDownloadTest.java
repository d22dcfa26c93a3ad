/*
 * Runs the Excel download end to end through MockMvc against the database. Three users are
 * inserted before each test and rolled back after it by @Transactional. Most tests request a
 * download, require the attachment header, parse the returned bytes as XLSX and assert the cell
 * values, styles, merges and protection of the first sheet. The others check that failing
 * downloads reach the caller without writing a log row, and that the workbook is closed when
 * sending it fails.
 */
package com.samsung.excel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import com.samsung.core.exception.SdlException;
import com.samsung.excel.controller.ExcelController;
import com.samsung.excel.dao.ExcelDao;
import com.samsung.excel.entity.ExcelDownloadInfo;
import com.samsung.resource.FileManagerService;
import com.samsung.sample.excel.entity.ExcelTestObject;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class ExcelDownloadTest {

    /**
     * JSON filter on deleted, activeFlag and externalUser. With the seeded users it matches ext001
     * and ext002 only.
     */
    private static final String EXAMPLE_PARAM = "{ \"deleted\" : \"0\" , \"activeFlag\" : \"1\" , \"externalUser\" : \"1\" }";

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ExcelDao excelDao;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeEach
    void insertUsers() throws Exception {
        // The name is stored with HTML entities, and the numbered download is expected to show it
        // unescaped as Kim <Minsu>.
        insertUser("ext001", "Kim &lt;Minsu&gt;", 1234, "2025-03-02", "1");
        insertUser("ext002", "Jane Doe", 3, "2026-01-15", "1");
        // The only internal user, which externalUser 1 in the filter excludes.
        insertUser("int001", "Park Jiho", 41, "2023-07-09", "0");
    }

    @Test
    void downloadsStyledNumberedSheet() throws Exception {
        // The en header selects the English definition. useNumberField adds the sequence column,
        // and printDownloader with the three names adds a downloader line below the data.
        XSSFSheet sheet = download(get("/excel/excel-download").header("Accept-Language", "en")
                .param("columnInfoFile", "externalUserNumbered").param("useNumberField", "Y")
                .param("printDownloader", "Y").param("downloaderName", "Hong").param("grdName", "Manager").param("deptName", "Sales")
                .param("param", EXAMPLE_PARAM));

        // Layout traced by the assertions: row 0 holds the security label in the last of six
        // columns, row 1 the comment, row 2 the title merged over A3:F3, rows 3 and 4 the headers,
        // rows 5 and 6 the data, and row 7 the downloader line.
        assertThat(sheet.getRow(0).getCell(5).getStringCellValue()).isEqualTo("Confidential");
        assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("List downloaded from the external user management page.");
        assertThat(sheet.getRow(2).getCell(0).getStringCellValue()).isEqualTo("External users");
        // A4:A5 and B4:B5 come from rowspan 2 on No. and User ID, and C4:D4 from colspan 2 on User
        // information.
        assertThat(sheet.getMergedRegions()).contains(CellRangeAddress.valueOf("A3:F3"), CellRangeAddress.valueOf("A4:A5"),
                CellRangeAddress.valueOf("B4:B5"), CellRangeAddress.valueOf("C4:D4"), CellRangeAddress.valueOf("A8:F8"));
        // Cells covered by a merge still hold the source label. So row 3 repeats User information,
        // and row 4 repeats the labels of the columns that span both header rows.
        assertThat(labels(sheet.getRow(3))).containsExactly("No.", "User ID", "User information", "User information", "Login count", "Join date");
        assertThat(labels(sheet.getRow(4))).containsExactly("No.", "User ID", "Name", "Email", "Login count", "Join date");
        // The Name header cell must carry the fill colour index given by its definition.
        assertThat(sheet.getRow(4).getCell(2).getCellStyle().getFillForegroundColor()).isEqualTo((short) 22);

        Row first = sheet.getRow(5);
        // Sequence values count data rows from 1, so the second data row gets 2.
        assertThat(first.getCell(0).getNumericCellValue()).isEqualTo(1);
        assertThat(first.getCell(1).getStringCellValue()).isEqualTo("ext001");
        // User ID uses a locked style, while Name stays editable once the sheet is protected.
        assertThat(first.getCell(1).getCellStyle().getLocked()).isTrue();
        assertThat(first.getCell(2).getStringCellValue()).isEqualTo("Kim <Minsu>");
        assertThat(first.getCell(2).getCellStyle().getLocked()).isFalse();
        // Login count is numeric with the #,##0 mask. Join date is a true date cell, numeric in
        // type and formatted yyyy-MM-dd.
        assertThat(first.getCell(4).getNumericCellValue()).isEqualTo(1234);
        assertThat(first.getCell(4).getCellStyle().getDataFormatString()).isEqualTo("#,##0");
        assertThat(first.getCell(5).getCellType()).isEqualTo(CellType.NUMERIC);
        assertThat(first.getCell(5).getDateCellValue()).isEqualTo(new SimpleDateFormat("yyyy-MM-dd").parse("2025-03-02"));
        assertThat(first.getCell(5).getCellStyle().getDataFormatString()).isEqualTo("yyyy-MM-dd");
        assertThat(sheet.getRow(6).getCell(0).getNumericCellValue()).isEqualTo(2);
        // The downloader line starts with name, grade and department in that order.
        assertThat(sheet.getRow(7).getCell(0).getStringCellValue()).startsWith("Hong Manager / Sales");
        // Column 3, Email, is hidden, and the sheet is protected with the password checked below.
        assertThat(sheet.isColumnHidden(3)).isTrue();
        assertThat(sheet.getProtect()).isTrue();
        assertThat(sheet.validateSheetPassword("excel")).isTrue();
    }

    @Test
    void exampleDownloadReturnsMatchingRowsAndIsLogged() throws Exception {
        // Counted first, so the final check measures only this test's log rows.
        int logRows = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM file_download_log", Integer.class);

        // With no Accept-Language header the Korean title is expected. Rows 4 and 5 hold the two
        // matching users, and nothing follows them.
        XSSFSheet sheet = download(get("/excel/excel-download").param("columnInfoFile", "externalUser").param("param", EXAMPLE_PARAM));
        assertThat(sheet.getRow(1).getCell(0).getStringCellValue()).isEqualTo("외부 사용자 목록");
        assertThat(sheet.getLastRowNum()).isEqualTo(5);
        assertThat(sheet.getRow(4).getCell(0).getStringCellValue()).isEqualTo("ext001");
        assertThat(sheet.getRow(5).getCell(0).getStringCellValue()).isEqualTo("ext002");
        // The same filter through the DAO agrees with the sheet's two data rows.
        assertThat(excelDao.getList("selectUser", Map.of("deleted", "0", "activeFlag", "1", "externalUser", "1"))).hasSize(2);

        // A userName keyword search with only externalUser set narrows the result to ext002, so
        // the last row index drops to 4.
        sheet = download(get("/excel/excel-download").param("columnInfoFile", "externalUser")
                .param("param", "{\"externalUser\":\"1\",\"searchCondition\":\"userName\",\"searchKeyword\":\"Jane\"}"));
        assertThat(sheet.getLastRowNum()).isEqualTo(4);
        assertThat(sheet.getRow(4).getCell(0).getStringCellValue()).isEqualTo("ext002");

        // Each successful download adds one log row named by fileName plus .xlsx.
        assertThat(jdbcTemplate.queryForList("SELECT file_name FROM file_download_log", String.class))
                .hasSize(logRows + 2).contains("externalUser.xlsx");
    }

    @Test
    void failedDownloadReachesTheCallerUnlogged() {
        int logRows = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM file_download_log", Integer.class);
        // an unknown query, and headers that leave out the sequence column
        assertThatThrownBy(() -> mockMvc.perform(get("/excel/excel-download").param("queryId", "noSuchQuery")
                .param("columnInfoFile", "externalUser").param("fileName", "externalUser").param("sheetName", "users")))
                .isInstanceOf(ServletException.class);
        // This failure surfaces wrapped by the servlet layer, with SdlException as its root cause.
        assertThatThrownBy(() -> mockMvc.perform(get("/excel/excel-download").param("queryId", "selectUser").param("useNumberField", "Y")
                .param("columnInfoFile", "externalUser").param("fileName", "externalUser").param("sheetName", "users")))
                .hasRootCauseInstanceOf(SdlException.class);
        // Neither failed download writes a log row.
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM file_download_log", Integer.class)).isEqualTo(logRows);
    }

    @Test
    void abortedDownloadReleasesTheWorkbook(@Autowired FileManagerService fileManagerService) throws Exception {
        // A spy on a real workbook lets the test verify close without changing the workbook's
        // behaviour.
        SXSSFWorkbook workbook = spy(new SXSSFWorkbook());
        ExcelService excelService = mock(ExcelService.class);
        when(excelService.excelDownToExcel(any(), any(), any())).thenReturn(workbook);
        HttpServletResponse response = mock(HttpServletResponse.class);
        // An output stream whose flush fails, as when a client drops the connection mid-download.
        when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
            public void write(int b) { }
            public void flush() throws IOException { throw new IOException("Broken pipe"); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener writeListener) { }
        });
        // Called directly, bypassing MockMvc. The call must return normally for verify to run, so
        // the controller is expected to handle the flush failure itself.
        new ExcelController(excelService, fileManagerService).excelDownload(response, new MockHttpServletRequest(),
                "selectUser", "externalUser", "users", "users", null, new ExcelDownloadInfo(), null);
        // The workbook must be closed even though sending it failed.
        verify(workbook).close();
    }

    private XSSFSheet download(MockHttpServletRequestBuilder request) throws Exception {
        // Adds the query, file and sheet names that every download here uses, and requires the
        // attachment header naming externalUser.xlsx.
        byte[] body = mockMvc.perform(request.param("queryId", "selectUser").param("fileName", "externalUser").param("sheetName", "users"))
                .andExpect(header().string("Content-Disposition", "attachment; filename=externalUser.xlsx"))
                .andReturn().getResponse().getContentAsByteArray();
        // The streamed SXSSF output is an ordinary XLSX file, so XSSFWorkbook can read it back
        // whole.
        return new XSSFWorkbook(new ByteArrayInputStream(body)).getSheetAt(0);
    }

    private static String[] labels(Row row) {
        // getLastCellNum is one past the last index, so the array covers every cell up to the last
        // one. A missing cell in between would throw.
        String[] labels = new String[row.getLastCellNum()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = row.getCell(i).getStringCellValue();
        }
        return labels;
    }

    private void insertUser(String userId, String userName, int loginCount, String joinDate, String externalUser) throws Exception {
        ExcelTestObject user = new ExcelTestObject();
        user.setUserId(userId);
        user.setUserName(userName);
        user.setEmail(userId + "@example.com");
        user.setLoginCount(loginCount);
        user.setJoinDate(new SimpleDateFormat("yyyy-MM-dd").parse(joinDate));
        user.setDeleted("0");
        user.setActiveFlag("1");
        user.setExternalUser(externalUser);
        excelDao.create("insertUser", user);
    }
}
