package com.samsung.excel.sheet.column;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString from these fields, so renaming
 * a field renames its accessors.
 */
@Data
public class ColumnInfo {
    private String fieldName;                            //model 객체의 필드명

    private int columnWidth = 50;                        //컬럼 넓이
    private String columnType = "";                      //input, select, radio, checkbox, textArea 등
    private String mask = "";                            //format 이나 유효성 검사를 위한 패턴 설정
    private boolean required = false;                    //필수 여부
    private boolean columnLocking = false;               //양식의 컬럼을 잠금 설정
    private boolean columnHidden = false;                //컬럼을 숨김 여부

    /**
     * Starts at 999 unless set, while cellFontColor starts at 0.
     */
    private short backgroundColor = 999;                                //셀 전체 색
    private short cellFontColor;                                        //셀 폰트 색상
    private String cellAlign = "center";                                //셀 정렬
    private boolean cellBold = false;                                   //폰트 bold 설정

    private boolean htmlField = false;                   //결합 필드 여부
}
