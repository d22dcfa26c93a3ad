package com.samsung.excel.sheet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * comment element
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SheetComment {

  /**
   * comment 문자열
   */
  private String commentLabel;

  /**
   * comment font 색상
   */
  private short commentFontColor;
}
