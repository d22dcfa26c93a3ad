package com.samsung.excel.sheet;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * cell merge 정보 
 */
@Setter
@EqualsAndHashCode
@ToString
public class SheetMergeInfo {
	
	/**
	 * 병합 시작 행
	 */
	int firstRow;

	/**
	 * 병합 마지막 행
	 */
	int lastRow;

	/**
	 * 병합 시작 칼럼
	 */
	int firstCol;

	/**
	 * 병합 마지막 칼럼
	 */
	int lastCol;

	public int getFirstRow() {
		return firstRow;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getFirstCol() {
		return firstCol;
	}

	public int getLastCol() {
		return lastCol;
	}
}
