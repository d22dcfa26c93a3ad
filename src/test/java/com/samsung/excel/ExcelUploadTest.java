/*
 * Posts multipart Excel uploads through MockMvc and checks the rows stored by the insertUser
 * query, with each test rolled back by @Transactional. The helpers fix the query, a start row of 5
 * and a return path that the response echoes as its body. The two-argument helper reads the sample
 * workbook from disk. Failures are expected to reach the caller with SdlException at the root and
 * to leave the user table empty.
 */
package com.samsung.excel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

import com.samsung.core.exception.SdlException;
import com.samsung.excel.controller.ExcelController;
import com.samsung.excel.dao.ExcelDao;
import com.samsung.resource.FileManagerService;
import com.samsung.sample.excel.entity.ExcelTestObject;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;
import org.springframework.transaction.annotation.Transactional;

@SpringBootTest
@AutoConfigureMockMvc
@Transactional
class ExcelUploadTest {

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private ExcelDao excelDao;

    /** samples/users.xlsx is a sheet downloaded with externalUser: its data rows start at row 5. */
    @ParameterizedTest
    @ValueSource(strings = {"com.samsung.sample.excel.entity.ExcelTestObject", "com.samsung.sample.excel.entity.NoSuchObject"})
    void uploadStoresEveryDataRow(String useObjectName) throws Exception {
        // Both values of useObjectName, the real entity and a class that does not exist, must
        // store the same rows and answer with the return path.
        mockMvc.perform(upload("largeExcelupload", useObjectName)).andExpect(content().string("/excel/users"));

        // An empty filter map returns every stored user, and containsExactly also fixes the order
        // in which the query returns them.
        List<Object> users = excelDao.getList("selectUser", new HashMap<>());
        assertThat(users).extracting("userId").containsExactly("ext001", "ext002", "ext003", "int001");
        ExcelTestObject first = (ExcelTestObject) users.get(0);
        // Values from the first data row: a Korean name, an integer count, and a date compared
        // with local midnight of that day.
        assertThat(first.getUserName()).isEqualTo("김민수");
        assertThat(first.getLoginCount()).isEqualTo(12);
        assertThat(first.getJoinDate()).isEqualTo(new SimpleDateFormat("yyyy-MM-dd").parse("2025-03-02"));
        // The last stored row is the one internal user.
        assertThat(users).extracting("externalUser").containsExactly("1", "1", "1", "0");
    }

    @Test
    void failedUploadReachesTheCaller(@Autowired ExcelService excelService, @Autowired FileManagerService fileManagerService) throws Exception {
        // An unknown column-info name is rejected with SdlException at the root.
        assertThatThrownBy(() -> mockMvc.perform(upload("noSuchInfo", "com.samsung.sample.excel.entity.ExcelTestObject")))
                .hasRootCauseInstanceOf(SdlException.class);

        // a zip that is no workbook
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A valid zip with one empty text entry, so it opens as an archive but contains no
        // workbook parts.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("users.txt"));
        }
        MockMultipartFile notWorkbook = new MockMultipartFile("excelFile", "users.xlsx", null, zip.toByteArray());
        assertThatThrownBy(() -> mockMvc.perform(upload("largeExcelupload", "com.samsung.sample.excel.entity.ExcelTestObject", notWorkbook)))
                .hasRootCauseInstanceOf(SdlException.class);
        // Neither failed upload stored a row.
        assertThat(excelDao.getList("selectUser", new HashMap<>())).isEmpty();

        // an upload folder that cannot be made
        ExcelController controller = new ExcelController(excelService, fileManagerService);
        // A folder below pom.xml, a regular file, cannot be created. So the directly called
        // controller throws SdlException without servlet wrapping.
        ReflectionTestUtils.setField(controller, "excelFileUploadPath", "pom.xml/excel-upload");
        assertThatThrownBy(() -> controller.excelUpload(notWorkbook, "insertUser", "largeExcelupload", null, "5", "/excel/users"))
                .isInstanceOf(SdlException.class);
    }

    private MockMultipartHttpServletRequestBuilder upload(String columnInfoFile, String useObjectName) throws Exception {
        // The sample path is resolved against the working directory.
        return upload(columnInfoFile, useObjectName, new MockMultipartFile("excelFile", "users.xlsx", null, Files.readAllBytes(Paths.get("samples/users.xlsx"))));
    }

    private MockMultipartHttpServletRequestBuilder upload(String columnInfoFile, String useObjectName, MockMultipartFile excelFile) {
        // multipart returns the multipart builder, but param is typed to the base builder, hence
        // the cast.
        return (MockMultipartHttpServletRequestBuilder) multipart("/excel/excel-upload").file(excelFile)
                .param("queryId", "insertUser").param("columnInfoFile", columnInfoFile).param("useObjectName", useObjectName)
                .param("startRow", "5").param("returnPath", "/excel/users");
    }
}
