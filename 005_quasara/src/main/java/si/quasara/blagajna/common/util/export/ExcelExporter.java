/*
 * Builds an .xls workbook one cell at a time through a cursor. addSheet starts a sheet at row 0,
 * addRow opens the next row and resets the column, and addColumn fills the next cell, so addRow
 * must come before the first addColumn. addColumn picks a value and style from the runtime type of
 * the data. Styles for dates and timestamps are created once, and money styles are cached per
 * currency so the workbook does not gain one style per cell. write saves the whole workbook to a
 * file.
 */
package si.quasara.blagajna.common.util.export;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.DateUtils;

public class ExcelExporter {
	
	private HSSFWorkbook wb;
	private HSSFSheet sheet;
	private Map<Currency, HSSFCellStyle> financialStyles;
	private HSSFCellStyle dateStyle;
	private HSSFCellStyle timestampStyle;
	/**
	 * The row currently being filled. It is null until the first addRow, and row and col always
	 * point at the next free position.
	 */
	private HSSFRow sheetRow;
	private int row;
	private short col;
	private HSSFDataFormat format;
	
	public ExcelExporter(){
		wb = new HSSFWorkbook();
		format = wb.createDataFormat();
		financialStyles = new HashMap<Currency, HSSFCellStyle>();
		dateStyle = wb.createCellStyle();
		dateStyle.setDataFormat(format.getFormat("d.m.yyyy"));
		timestampStyle = wb.createCellStyle();
		timestampStyle.setDataFormat(format.getFormat("d.m.yyyy hh:MM:ss"));
	}
	
	/**
	 * Each call switches to a new sheet, and later rows go only to that sheet.
	 */
	public void addSheet(String sheetName){
		sheet = wb.createSheet(sheetName);
		row = 0;
		col = 0;
	}
	
	public void addRow(){
		sheetRow = sheet.createRow(row++);
		col = 0;
	}
	
	/**
	 * A null value still uses up a column, which leaves a blank cell and keeps later columns
	 * aligned.
	 */
	public HSSFCell addColumn(Object cellData){
		HSSFCell cell = sheetRow.createCell(col++);
		if(cellData == null){
			return cell;
		}
		
		// The wrapped export value goes through the same type checks below.
		if(cellData instanceof ExportableToExcel){
			cellData = ((ExportableToExcel)cellData).getExportValue();
		}
		
		if(cellData instanceof Money){
			Money money = (Money)cellData;
			Currency currency = money.getCurrency();
			
			// Styles are created lazily the first time each currency is seen and then reused for
			// every later cell in that currency.
			if(!financialStyles.containsKey(currency)){
				HSSFCellStyle style = wb.createCellStyle();
				String currencyCode = currency.getCode().toUpperCase();
				// The euro uses its own symbol. Other currencies use Excel's [$CODE] token, for
				// example "#,##0.00 [$USD]".
				if("EUR".equals(currencyCode)){
					style.setDataFormat(format.getFormat("#,##0.00 \u20ac;-#,##0.00 \u20ac"));
				}
				else{
					style.setDataFormat(format.getFormat("#,##0.00 [$"+currencyCode+"];-#,##0.00 [$"+currencyCode+"]"));
				}
				financialStyles.put(currency, style);
			}
			// A missing amount leaves the cell empty but still gives it the currency style.
			if(money.getAmount() != null){
				cell.setCellValue(money.getAmount().doubleValue());
			}
			cell.setCellStyle(financialStyles.get(currency));
		}
		else if(cellData instanceof Date){
			Date date = (Date)cellData;
			cell.setCellValue(date);
			// A date equal to its truncation to midnight is shown as a date only; otherwise it is
			// shown as a timestamp.
			if(date == null || DateUtils.truncToDate(date).compareTo(date) == 0){ // value without time part
				cell.setCellStyle(dateStyle);
			}
			else{
				cell.setCellStyle(timestampStyle);
			}
		}
		else if(cellData instanceof Calendar){
			Calendar cal = (Calendar)cellData;
			cell.setCellValue(cal.getTime());
			// A Calendar counts as date-only when its hour-of-day field was never set.
			if(!cal.isSet(Calendar.HOUR_OF_DAY)){ // value w/o time part
				cell.setCellStyle(dateStyle);
			}
			else{
				cell.setCellStyle(timestampStyle);
			}
		}
		else if(cellData instanceof BigDecimal){
			BigDecimal value = (BigDecimal)cellData;
			cell.setCellValue(value.doubleValue());
		}
		else if(cellData instanceof Discount){
			Discount value = (Discount)cellData;
			cell.setCellValue(value.getPercentage().doubleValue());
		}
		else if(cellData instanceof Boolean){
			cell.setCellValue(((Boolean)cellData).booleanValue());
		}
		else if(cellData instanceof Currency){
			setCellValue(cell, ((Currency)cellData).getCode());
		}
		else if(cellData instanceof Metric){
			setCellValue(cell, ((Metric)cellData).getCode());
		}
		else if(cellData instanceof Integer){
			Integer i = (Integer)cellData;
			cell.setCellValue(i.intValue());
		}
		else if(cellData instanceof TaxType){
			TaxType taxType = (TaxType)cellData;
			cell.setCellValue(taxType.getPercentage().doubleValue());
		}
		else if(cellData instanceof Localized){
			Localized localized = (Localized)cellData;
			setCellValue(cell, localized.toLocalizedString());
			
		}
		else if(cellData instanceof Color){
			// Colors cannot be shown as text, so the cell gets an empty string.
			setCellValue(cell, "");
		}
		else {
			// Any other type falls back to its toString text.
			setCellValue(cell, cellData.toString());
		}
		
		return cell;
	}
	
	private static void setCellValue(HSSFCell cell, String value){
		cell.setCellValue(new HSSFRichTextString(value));
	}
	
	/**
	 * The stream is closed even when writing the workbook fails.
	 */
	public void write(File file) throws IOException{
		FileOutputStream fileOut = new FileOutputStream(file);
		try{
			wb.write(fileOut);
		}
		finally{
			fileOut.close();
		}
	}
	
}
