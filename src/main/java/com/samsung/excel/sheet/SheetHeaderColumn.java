package com.samsung.excel.sheet;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.usermodel.IndexedColors;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SheetHeaderColumn {

	private static final Logger log = LogManager.getLogger(SheetHeaderColumn.class);
	
	/**
	 * 열 제목 문자열
	 */
	private String headerLabel;
	
	/**
	 * Row merge 시 병합할 Row 갯수, (default 1)
	 */
	private int rowspan = 1;
	
	/**
	 * Column merge 시 병합할 Column 갯수, (default 1)
	 */
	private int colspan = 1;
	
	/**
	 * Header 정렬 위치
	 */
	private String headerAlign = "center";
	
	/**
	 * Header 문자열 bold 처리 여부, (default 'true')
	 */
	private boolean headerBold = true;
	
	/**
	 * Header column 배경 색상 설정, (default GREY_25_PERCENT(실버))
	 */
	private short headerBackgroundColor = IndexedColors.GREY_25_PERCENT.getIndex();
	
	/**
	 * Header 문자열 색상, (default BLACK(검정))
	 */
	private short headerFontColor = IndexedColors.BLACK.getIndex();
	
	/**
	 * Cell 병합 여부, (default 'false')
	 */
	private boolean mergedColumn = false;
	
	/**
	 * SheetHeaderColumn객체를 복사하는 생성자
	 * @param source SheetHeaderColumn 정보
	 */
	public SheetHeaderColumn(SheetHeaderColumn source) {
		this.headerLabel = source.headerLabel;
		this.rowspan = source.rowspan;
		this.colspan = source.colspan;
		this.headerAlign = source.headerAlign;
		this.headerBold = source.headerBold;
		this.headerBackgroundColor = source.headerBackgroundColor;
		this.headerFontColor = source.headerFontColor;
		this.mergedColumn = source.mergedColumn;
	}

	public SheetHeaderColumn() {

	}

}
