package com.samsung.sample.excel.entity;

import java.util.Date;

import lombok.Data;

/**
 * One row of the excel_user table, read by selectUser and written by insertUser.
 */
@Data
public class ExcelTestObject {
    private String userId;
    private String userName;
    private String email;
    private Integer loginCount;
    private Date joinDate;
    private String deleted;
    private String activeFlag;
    private String externalUser;
}
