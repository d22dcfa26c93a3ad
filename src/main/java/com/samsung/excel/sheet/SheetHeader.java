package com.samsung.excel.sheet;

import java.util.ArrayList;

/**
 * excel header row 정보
 */
public class SheetHeader extends ArrayList<SheetHeaderColumn>{

	private static final long serialVersionUID = 1L;

}
