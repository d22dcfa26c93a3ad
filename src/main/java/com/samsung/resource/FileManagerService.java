/*
 * Records each file download as one row through the MyBatis statement insertFileDownloadLog, with
 * the file name, the milliseconds since the caller's start mark and the client address.
 */
package com.samsung.resource;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class FileManagerService {

    private static final Logger log = LogManager.getLogger(FileManagerService.class);

    private final SqlSession sqlSession;

    public FileManagerService(SqlSession sqlSession) {
        this.sqlSession = sqlSession;
    }

    /**
     * Saves one download log row. startTime is System.nanoTime() taken when the download began.
     */
    public void saveFileDownloadLog(String fileName, long startTime, HttpServletRequest request) {
        Map<String, Object> downloadLog = new HashMap<>();
        downloadLog.put("fileName", fileName);
        // Integer division truncates: 2_500_000 ns elapsed gives 2 ms.
        downloadLog.put("elapsedMillis", (System.nanoTime() - startTime) / 1_000_000);
        downloadLog.put("clientIp", request.getRemoteAddr());
        sqlSession.insert("insertFileDownloadLog", downloadLog);
        log.debug("download log saved: {}", downloadLog);
    }
}
