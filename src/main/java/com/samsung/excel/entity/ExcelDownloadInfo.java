package com.samsung.excel.entity;

import lombok.Data;
import lombok.Setter;

@Setter
@Data
public class ExcelDownloadInfo {
    /**
     * columnInfoFile name
     */
    private String columnInfoFile;

    /**
     * sheetName null : related by record, not null : related by record name
     */
    private String sheetName = "";

    /**
     * default : sheetName + .xlsx
     */
    private String fileName;
    /**
     * If 'Y', Output after Sequence (1,2,3) at the first Column. Default N.
     */
    private String useNumberField = "N";

    /**
     * The Type value to be retrieved from the returned on the database Returned object of SqlSession Default
     * Object
     */
    private String returnObjectType = "Object";

    /**
     * using @singlentonMap(queryId, excelDownloadInfo)
     */
    private String queryId = "";

    /**
     * Option used when printing Downloader information in the lower left corner.
     */
    private String printDownloader = "N";

    /**
     * Field name containing the downloader information. default : downloaderName
     */
    private String downloaderName;

    /**
     * Field name containing the grd name information. default : grdName
     */
    private String grdName;

    /**
     * Field name containing the deptName information. default : deptName
     */
    private String deptName;

}
