/*
 * Exposes HTTP endpoints that stream an .xlsx export built by the excel service and accept an
 * uploaded workbook for import. The download turns the JSON param into a search map, settles the
 * file name, sets attachment headers, writes the workbook straight to the response stream, then
 * records the download through the file manager. The upload copies the multipart file into a temp
 * file under the configured directory, hands it with the query and column settings to the service,
 * and deletes the temp file whether the import succeeds or fails.
 */
package com.samsung.excel.controller;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.core.exception.SdlException;
import com.samsung.excel.ExcelService;
import com.samsung.excel.entity.ExcelDownloadInfo;
import com.samsung.resource.FileManagerService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class ExcelController {

    private static final Logger log = LogManager.getLogger(ExcelController.class);

    private final ExcelService excelService;
    private final FileManagerService fileManagerService;

    /**
     * Resolved from the common.excel-upload-path property; a slash is appended before use, so the
     * value may omit a trailing separator.
     */
    @Value("${common.excel-upload-path}")
    private String excelFileUploadPath;    //엑셀 업로드 파일 임시 디렉토리

    /**
     * The excel service builds and imports workbooks; the file manager records downloads.
     */
    public ExcelController(ExcelService excelService, FileManagerService fileManagerService) {
        this.excelService = excelService;
        this.fileManagerService = fileManagerService;
    }

    @Operation(summary = "엑셀 다운로드", description = "쿼리 실행에 필요한 파라미터들은 Json형태로 param에 입력한다.")
    @GetMapping("/excel/excel-download")
    public void excelDownload(HttpServletResponse response
            ,HttpServletRequest request
            ,@Parameter(description = "실행할 query Id", required = true, example = "selectUser") @RequestParam String queryId
            ,@Parameter(description = "", required = true, example = "externalUser") @RequestParam String columnInfoFile
            ,@Parameter(description = "파일 제목", required = true, example = "externalUser") @RequestParam String fileName
            ,@Parameter(description = "시트 이름", required = true, example = "외부 사용자 관리") @RequestParam String sheetName
            ,@Parameter(description = "Number 컬럼 사용 \"defaultValue = N\" or Y") @RequestParam(required = false) String useNumberField /*Number 컬럼 사용 \"defaultValue = N\"*/
            , @ModelAttribute ExcelDownloadInfo excelDownloadInfo
            ,@Parameter(description = "엑셀 다운로드에 필요한 파라미터", example = "{ \"deleted\" : \"0\" , \"activeFlag\" : \"1\" , \"externalUser\" : \"1\" }")@RequestParam(required = false) String param) {
        // Taken at entry and handed to the download log call after the workbook is written.
        long startTime = System.nanoTime();
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = new HashMap<>();
        try {
            // A missing or empty param becomes an empty JSON object, so readValue yields an empty
            // map instead of failing.
            if (ObjectUtils.isEmpty(param)) {
                param = "{}";
            }

            map = mapper.readValue(param, new TypeReference<Map<String, Object>>(){});
            // When both keys are present, the keyword is copied under a key named by the
            // condition, e.g. {"searchCondition":"userName","searchKeyword":"abc"} also gains
            // "userName":"abc"; the two original keys stay in the map.
            if (ObjectUtils.isNotEmpty(map.get("searchCondition")) && ObjectUtils.isNotEmpty(map.get("searchKeyword"))) {
                map.put(String.valueOf(map.get("searchCondition")), map.get("searchKeyword"));
            }
        } catch (IOException e) {
            // Malformed JSON ends the request with SdlException before any response header is set.
            log.error(e.getMessage(), e);
            throw new SdlException("invalid param");
        }

         /*
        파라미터에 파일 제목이 없는 경우 현재 시간 + .xlsx 를 파일 제목으로 한다.
         */
        if (fileName == null || fileName.isEmpty()) {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            fileName = formatter.format(cal.getTime());
            // The generated name is also stored in excelDownloadInfo, which the DAO uses as the
            // last fallback for the sheet name.
            excelDownloadInfo.setFileName(fileName);
        }

        /*
        엑셀 파일 반환을 위해 response를 설정한다.
         */
        response.setContentType("application/octet-stream");
        // URLEncoder turns spaces into '+', so they are rewritten as %20 to keep them spaces in
        // the saved name, e.g. "user list" becomes user%20list.xlsx; non-ASCII characters become
        // UTF-8 percent escapes.
        response.setHeader("Content-Disposition", "attachment; filename="
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20") + ".xlsx");
        response.setHeader("Content-Transfer-Encoding", "binary");
        response.setHeader("Pragma", "no-cache;");
        response.setHeader("Expires", "-1;");
        // Declared outside the try so the finally block can release whichever of the two was
        // obtained.
        OutputStream fileOut = null;
        SXSSFWorkbook workbook = null;

        try {
            /*
            excel Service를 이용하여 엑셀파일을 생성한다.
             */
            workbook = excelService.excelDownToExcel(queryId, map, excelDownloadInfo);
            // The workbook is complete before the response stream is opened, so a failure in the
            // service happens before any file bytes are sent.
            fileOut = response.getOutputStream();
            workbook.write(fileOut);
            // 다운로드 로그 저장
            fileManagerService.saveFileDownloadLog(fileName + ".xlsx", startTime, request);
        } catch (IOException e) {
            // A write failure is only logged; the method still returns normally with whatever part
            // was already sent.
            log.error(e.getMessage(), e);
        } finally {
            try {
                if (workbook != null) {
                    // close releases the workbook and dispose deletes the temporary files SXSSF
                    // keeps for flushed rows, so both are needed to leave nothing on disk.
                    workbook.close();
                    workbook.dispose();
                }
                if (fileOut != null) {
                    // Flushed before closing so buffered bytes reach the client.
                    fileOut.flush();
                    fileOut.close();
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    @Operation(summary = "엑셀 업로드")
    @PostMapping("/excel/excel-upload")
    public ResponseEntity excelUpload(@RequestParam("excelFile") MultipartFile excelFile
            , @Parameter(description = "실행할 query Id", required = true, example = "selectUser") @RequestParam String queryId
            , @Parameter(description = "Column Info XML 파일", required = true, example = "largeExcelupload") @RequestParam String columnInfoFile
            , @Parameter(description = "데이터를 처리하기 위한 자바 객체", required = true, example = "com.samsung.sample.excel.entity.ExcelTestObject") @RequestParam String useObjectName
            , @Parameter(description = "저장할 데이터의 첫 Row", required = true, example = "4") @RequestParam String startRow
            , @Parameter(description = "엑셀 저장 후 이동할 페이지 경로", required = true) @RequestParam String returnPath
    ) {
        File tempFile = null;
        try {
            /*
            엑셀 업로드 파일 임시 디렉토리를 확인한다. 없을시에 생성한다.
            파일 형식은 prefix 값과 .xlsx 로 임시 파일을 생성한다.
             */
            File tmpDir = new File(excelFileUploadPath+"/");

            if (!tmpDir.isDirectory()) {
                tmpDir.mkdir();
            }
            // createTempFile puts a unique part between the prefix and the .xlsx suffix, so
            // concurrent uploads get distinct files.
            tempFile = File.createTempFile("~excelUpload", ".xlsx", tmpDir);
            // The upload is copied to disk because the service takes a File rather than a stream.
            excelFile.transferTo(tempFile.toPath());

            // Values stay strings exactly as received, e.g. startRow "4".
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("queryId", queryId);
            paramMap.put("startRow", startRow);
            paramMap.put("columnInfoFile", columnInfoFile);
            paramMap.put("useObjectName", useObjectName);

            /*
            사용자가 넘겨준 파라미터를 이용하여 엑셀 업로드를 한다.
             */
            excelService.excelUpload(tempFile, paramMap);
        } catch (IOException ex) {
            log.error(ex.getMessage(), ex);
            // IOException from temp file creation, the transfer or the service becomes
            // SdlException; runtime exceptions propagate unchanged, and the finally block still
            // runs.
            throw new SdlException("fail to upload excel file");
        } finally {
            // Runs on success and failure alike; a failed delete only logs a warning.
            if (tempFile != null && tempFile.isFile() && tempFile.exists()) {
                if (!tempFile.delete()) {
                    log.warn("Failed to delete temp file for uploading excel file.");
                }
            }
        }
        // The body is just returnPath echoed back with status 200.
        return new ResponseEntity(returnPath, HttpStatus.OK);
    }
}
