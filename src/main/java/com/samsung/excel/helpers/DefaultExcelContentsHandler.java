/*
 * Streams the rows of an XLSX sheet from the POI event parser into a DAO, with one create call per
 * data row. For each row the parser calls startRow, then cell for each reported cell, then endRow.
 * startRow allocates either a new instance of cls or a ListOrderedMap. cell fills that holder by
 * column position using fieldName and mask. endRow passes it to dao.create with queryId, clears it
 * and raises insertCount. Rows before startRow leave both holders null, so their cells and row
 * ends are ignored.
 */
package com.samsung.excel.helpers;

import com.samsung.excel.dao.ExcelDao;

import java.beans.PropertyDescriptor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;

public class DefaultExcelContentsHandler implements XSSFSheetXMLHandler.SheetContentsHandler {

	private static final Logger log = LogManager.getLogger(DefaultExcelContentsHandler.class);

	/**
	 * Field names by zero-based column position (column A is index 0, B is 1); every column that
	 * reports cells needs an entry here and, when cls is set, in mask at the same index.
	 */
	private final String[] fieldName;
	private final String[] mask;

	private final ExcelDao dao;
	private int insertCount;
	/**
	 * One-based first data row, compared in startRow against the parser's zero-based row number.
	 */
	private final int startRow;
	private ListOrderedMap insertMap;

	private final String queryId;

	/**
	 * When set, each row becomes a new instance of this class filled through bean properties; when
	 * null, each row becomes a ListOrderedMap keyed by field name in cell order.
	 */
	private Class<?> cls;
	private Object insertObj;

	public DefaultExcelContentsHandler(String[] fieldName, ExcelDao dao, String queryId, int startRow, String[] mask) {

		this.fieldName = fieldName;
		this.dao = dao;
		this.queryId = queryId;
		this.startRow = startRow;
		this.mask = mask;
		this.setInsertCount(0);

	}

	public DefaultExcelContentsHandler(String[] fieldName, ExcelDao dao, String queryId, int startRow, Class<?> cls, String[] mask) {

		this.fieldName = fieldName;
		this.dao = dao;
		this.queryId = queryId;
		this.startRow = startRow;
		this.cls = cls;
		this.mask = mask;
		this.setInsertCount(0);

	}

	@Override
	public void startRow(int rowNum) {
		// Example: startRow 2 gives threshold 1, so sheet row 0 is skipped and rows 1 onward are
		// collected.
		if ((this.startRow - 1) <= rowNum) {
			if (this.cls != null) {
				try {
					// Needs a no-argument constructor; if creation fails the error is logged,
					// insertObj stays null and the whole row is skipped.
					this.insertObj = this.cls.getDeclaredConstructor().newInstance();
				} catch (final Exception e) {
					log.error("Excel Upload Fail.", e);
				}
			} else {
				this.insertMap = new ListOrderedMap();
			}
		}
	}

	@Override
	public void endRow(int rowNum) {
		// The holder is nulled after create so the next row starts empty; insertCount grows only
		// after create returns, so an exception from the DAO leaves it unchanged.
		if (this.insertObj != null) {
			this.dao.create(queryId, this.insertObj);
			this.insertObj = null;
			this.setInsertCount(this.getInsertCount() + 1);
		} else if (this.insertMap != null) {
			this.dao.create(queryId, this.insertMap);
			this.insertMap = null;
			this.setInsertCount(this.getInsertCount() + 1);
		}
	}

	@Override
	public void cell(String cellReference, String formattedValue, XSSFComment comment) {

		if (this.insertObj != null) {
			// Digits are stripped from the reference, so "AB12" becomes "AB", which getColumnIndex
			// turns into 28 and the minus one turns into array index 27.
			final String columnName = cellReference.replaceAll("[0-9]", "");
			final int columnIndex = getColumnIndex(columnName) - 1;
			try {
				// Errors here and inside setProperty are logged, not thrown: the field stays unset
				// and the row is still passed to create in endRow.
				this.setProperty(this.insertObj, formattedValue, this.fieldName[columnIndex], this.mask[columnIndex]);
			} catch (final Exception e) {
				log.error(e.getMessage(), e);
			}
		} else if (this.insertMap != null) {
			final String columnName = cellReference.replaceAll("[0-9]", "");
			final int columnIndex = getColumnIndex(columnName) - 1;
			// Values are stored as the formatted strings with no type conversion; an index past
			// the end of fieldName is not caught in this branch.
			this.insertMap.put(this.fieldName[columnIndex], formattedValue);
			log.error(this.getInsertCount() + "line insert error.");
		}

	}

	/**
	 * Converts a column name such as "A" or "AB" to its 1-based index.
	 */
	private int getColumnIndex(String columnName) {
		final int length = columnName.length();
		int order = 0;
		for (int i = 0; i < length; i++) {
			// Letters map to A=1 through Z=26 and are read as base-26 digits, so "AB" gives 1*26 +
			// 2 = 28; the double from Math.pow is cast back to int by +=.
			final int index = columnName.charAt(i) - 64;
			order += index * Math.pow(26, length - i - 1);
		}
		return order;
	}

	/**
	 * getInsertCount
	 * 
	 * @return int
	 */
	public int getInsertCount() {
		return this.insertCount;
	}

	/**
	 * setInsertCount
	 * 
	 * @param insertCount
	 *            void
	 */
	private void setInsertCount(int insertCount) {
		this.insertCount = insertCount;
	}

	private static void setProperty(Object obj, Object value, String property, String mask) {

		try {
			final BeanWrapper beanWrapper = new BeanWrapperImpl(obj);
			final PropertyDescriptor descriptor = beanWrapper.getPropertyDescriptor(property);
			// The target type is the getter's return type, so the property needs a read method; an
			// unknown property gives a null descriptor, and the resulting exception is caught
			// below.
			final Class<?> cls = descriptor.getReadMethod().getReturnType();
			beanWrapper.setPropertyValue(property, convertValue(cls, value, mask));
		} catch (final Exception e) {
			log.error("While setting the property, error is occurred.", e);
		}

	}

	private static Object convertValue(Class<?> cls, Object value, String mask) {

		// Built anew on every call, so once per cell.
		final ConversionService conversionService = new DefaultConversionService();

		if (value != null) { // value null check
			if (cls.isPrimitive() || Number.class.isAssignableFrom(cls) || Boolean.class.equals(cls) || Character.class.equals(cls)) { // convert primitive and number.
				return conversionService.convert(value, cls);
			} else if (Date.class.equals(cls)) { // convert date, using the mask when one is given
				// With a non-empty mask the text goes through SimpleDateFormat; a mismatch is
				// logged and returns null, which then becomes the property value.
				if (StringUtils.isNotEmpty(mask)) { // parse with the mask
					final SimpleDateFormat sdf = new SimpleDateFormat(mask);
					try {
						return sdf.parse(String.valueOf(value));
					} catch (final ParseException e) {
						log.error(e.getMessage(), e);
						return null;
					}
				} else {
					return conversionService.convert(value, cls);
				}
			} else if (conversionService.canConvert(value.getClass(), cls)) { // can convert from one class to another class.
				return conversionService.convert(value, cls);
			} else if (cls.isEnum()) { // convert enum type.
				return Enum.valueOf((Class<Enum>) cls, value.toString());
			} else {
				return conversionService.convert(value, cls);
			}

		} else { // value is null.
			// For null input, only primitive targets reach the conversion service; every other
			// target gets null.
			if (cls.isPrimitive()) { // null for a primitive type is left to the conversion service.
				return conversionService.convert(value, cls);
			} else if (Number.class.isAssignableFrom(cls) || Boolean.class.equals(cls) || Character.class.equals(cls) || Date.class.equals(cls)) { // if value is null in object type, convert null.
				return null;
			} else { // etc is return null.
				return null;
			}
		}

	}

}
