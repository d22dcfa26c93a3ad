package com.samsung.excel.sheet;

import com.samsung.excel.sheet.column.ColumnInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * columnInfo.xml의 root element 정보
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SheetInfo {

  /**
   * sheet 제목
   */
  private String title;

  /**
   * 보호 여부
   */
  private boolean protection = false;

  /**
   * 기밀 문서 여부
   */
  private boolean confidential = false;

  /**
   * sheet 비밀번호
   */
  private String password = "";

  /**
   * excel header row 정보 목록
   */
  private List<SheetHeader> headerList = new ArrayList<>();

  /**
   * comment 정보 목록
   */
  private List<SheetComment> commentList = new ArrayList<>();

  /**
   * 열 정보
   */
  private List<ColumnInfo> columnInfoList = new ArrayList<>();

}
