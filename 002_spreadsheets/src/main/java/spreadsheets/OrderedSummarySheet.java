package spreadsheets;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class OrderedSummarySheet {
	
	 // custom class to describe and contain an Excel summary sheet for input of ordered marks plus some data from the STR00009 file

	 public static final String sheetName = "MarksInput";
	 public static final String resitIndicatorColumnTitle = "Previous";
	 public static final String returnedMarkColumnTitle = "Returned Mark";
	 
	 /**
	  * -1 means "not found yet". Both values are tested after the scans that set them.
	  */
	 private short resitIndicatorColumn = -1; // 0-based column index for the resit indicator (input data from STR00009)
	 private short returnColumn = -1; // 0-based column index for "Returned mark"
	 private short checksumColumn; // 0-based column index for "Checksum"
	 private short cappedMarkColumn; // 0-based column index for capped marks
	 
	 private short moduleTitlesRow = 0; // could be different if the csv file generation changes!
	 private CellStyles style; // pointer to style package, stored at the constructor stage
	 protected short firstStudentRow = 3; // allows for student data to start anywhere...
	 private XSSFSheet marksEntrySheet = null; // ordered data sheet
	 private XSSFSheet summarySheet = null; // Summary sheet (for formulae and format assistance)
	 private double passmark = 100.0;
	 private int numberOfStudents;
	 BufferedReader studentCSVReader; // filestream for student CSV data file generated from Astra
	 
	 // Main arraylist of data on all the students and their record. Main row data only. Each element is an arraylist of strings
	 ArrayList<ArrayList<String>> orderedStudentsSTR00009;
	 
	 public OrderedSummarySheet(XSSFWorkbook wb, XSSFSheet summarySheet, CellStyles style, double passmark) {
		 this.style = style;
		 this.summarySheet = summarySheet;
		 this.passmark = passmark;
		 // POI's createSheet rejects a name already used in the workbook, so only one instance can
		 // be built per workbook.
		 marksEntrySheet = wb.createSheet(sheetName);
	 }
	 
	 /**
	  * returns a handle to the sheet itself to allow customisation etc
	  * @return
	  */
	 public XSSFSheet getWorksheet() {
		 return marksEntrySheet;
	 }
	 
	 /**
	  *  set the "zoom factor". Normal value by default is 100.
	  * @param m
	  */
	 public void setMagnification(int m) {
		 marksEntrySheet.setZoom(m);
	 }
	 
	 public boolean addStudents(String STR00009filepath){
		 // read in general student information from the csv file spat out by Astra and plug it in the right places in this spreadsheet
		 // have to "fill out" the sheet from the summary one as it can be different from row to row if the module code etc it randomly
		 // different!
		 // returns TRUE if the file could be opened
		 if (!openStudentCSVfile(STR00009filepath)) {
			 // something went wrong
			 return false;
		 }
		 addStudents(studentCSVReader);
		 return true;
	 }
	 
	 public boolean addStudents(BufferedReader studentFile) {

		 // overloaded version if opening the file has already been dealt with.
		 studentCSVReader = studentFile;
		 int maxColumns = 0;
  	     // getLastCellNum is one past the last cell index, so maxColumns is a column count and the
  	     // loops use "<".
  	     Iterator<Row> rowIterator = summarySheet.rowIterator();
  	     int columns;
  	     while (rowIterator.hasNext()) {
  	    	  Row row = rowIterator.next();
  	    	  columns = row.getLastCellNum();
  	    	  if (columns > maxColumns) {
  	    		  maxColumns = columns;
  	    	  }
  	     }
  	     // set up sizes of things by going through in user table
  	     int lastRow = -1; // last header row before the first row with a formula in the first column
  	     rowIterator = summarySheet.rowIterator();
  	     while (rowIterator.hasNext()){
  	    	 Row row = rowIterator.next();
  	    	 // Rows before the first formula in column 0 are headers. lastRow ends as the index of
  	    	 // the last one, e.g. 2 when rows 0–2 are headers. The iterator skips rows that were
  	    	 // never created, so a gap in the header block lowers this count.
  	    	 if (row.getCell(0).getCellType() == CellType.FORMULA) {
  	    		// reached the first student row
  	    		 break;
  	    	 }
  	    	 lastRow++;
  	     }
  	     // need to load in orderedstudents data and shoehorn it into a structure of some sort.
  	     // to be robust, this needs to be loaded in so I can check values in it before placing in the spreadsheet
  	     // (i.e. don't copy row by row)
  	     ArrayList<String> header = null; // might check this for consistent headings to confirm the arrays are read in properly...
  	     orderedStudentsSTR00009 = new ArrayList<ArrayList<String>>();
  	     boolean headerFound = false;
  	     ArrayList<String> item = null;
  	     // loop to either find the header or spin up to the first row of data
  	     item = getNextStudent();
  	     // The loop stops at the first line whose ID field is a student reference. That line is
  	     // already stored, and fetchStudents continues from the next one. A heading line is kept
  	     // in header but the loop carries on. If no reference is found, item ends null and the
  	     // file is reported as a problem.
  	     while (!headerFound && item != null ) {
  	    	 if (item.size() > style.STR00009v1IDColumn && item.get(style.STR00009v1IDColumn).equalsIgnoreCase(style.STR00009studentReferenceColumnHeading) ) {
  	    		 // well well - found the header
  	    		 header = item;
  	    		 Utils.appendProgressMessage("Found English header row "+ header);
  	    	 }
  	    	 // do we have an element in the item arraylist?
  	    	 if ( item.size() > style.STR00009v1IDColumn) {
  	    		 if (Utils.isStudentREF(item.get(style.STR00009v1IDColumn))) {
  	    			 // yes: I like the numbers and I assume this is the first data
  	    			 headerFound = true;
  	    			 orderedStudentsSTR00009.add(item);
  	    			 Utils.appendProgressMessage("Found first student - reference " + item.get(style.STR00009v1IDColumn));
  	    		 } else {
  	    			 item = getNextStudent();
  	    			 // will re-check the new item
  	    		 }
  	    	 } else {
  	    		 // this item has fewer than STR00009v1IDColumn items.... bad cat...	    		 
  	    		 item = getNextStudent();
  	    	 }
  	     }
  	     System.out.println("Headers from STR00009: "+header);
  	     System.out.println("First Student: "+item);
  	     if (header != null && item != null) {
	  	     // this is looked good for header and first row of normal data
	
	  	     // add the rest of the STR00009 file to the orderedstudents arraylist.
	  	     fetchStudents();
	
	  	     // now add the module information to the marksEntry spreadsheet
	  	     // from the Summary page
	  	     for (short row = 0; row <= lastRow; row++) {
	  	    	 Row rowMEN = marksEntrySheet.createRow(row);
	  	    	 Row rowMES = summarySheet.getRow(row);
	  	    	 for(short column = 0; column < maxColumns; column++) {
	  	    		 marksEntrySheet.setColumnWidth(column, summarySheet.getColumnWidth(column));
	  	    		 if (rowMES != null) {
	  	    			 Cell cellMEN = rowMEN.createCell(column);
	  	    			 Cell cellMES = rowMES.getCell(column);
	  	    			 if (cellMES != null) {
	  	    				 switch (cellMES.getCellType()) {
	  			    		 case FORMULA:
	  			    			 cellMEN.setCellFormula(cellMES.getCellFormula());
	  			    			 break;
	  			    		 case NUMERIC:
	  			    			 cellMEN.setCellValue(cellMES.getNumericCellValue());
	  			    			 break;
	  			    		 case STRING:
	  			    			 cellMEN.setCellValue(cellMES.getStringCellValue());
	  			    			 // to allow unique processing, identify returned mark column
	  			    			 if (cellMES.getStringCellValue().contentEquals(returnedMarkColumnTitle)) {
	  			    				 // hey, this is the one - remember the column #
	  			    				 returnColumn = column;
	  			    			 }
	  			    			 break;
	  			    		// other options skipped but this means that the cell will have no data and therefore not be visible.
	  	    				 }
	  	    				 // add the same style
	  	    				 cellMEN.setCellStyle(summarySheet.getRow(row).getCell(column).getCellStyle());
	  	    			 }  	    		 
	  	    		 }
	  	    	 }
	  	     }
	  	     // columns to watch out for processing in a minute
	  	     if (returnColumn == -1) {
	  	    	 // something went wrong somewhere - the user might have messed up the summary sheet....
	  	    	 System.out.println("ERROR: Cannot find the returned mark column (header \""+returnedMarkColumnTitle+"\") in the Summary sheet.");
	  	    	 Utils.appendProgressMessage("ERROR: Cannot find the returned mark column (header \""+returnedMarkColumnTitle+"\") in the Summary sheet.");
	     // Every return path closes the reader, including one handed in by the caller.
	     try {
			studentCSVReader.close();
		} catch (IOException e) {
			// nothing to do
		}
	  	    	 return false;
	  	     }
	  	    
	  	    
	  	     int marksEntryRow = 0; // loop counter to remember which row of students we are looping through
	  	     for(ArrayList<String> s : orderedStudentsSTR00009) {
	  	    	 System.out.println(s);
	  	    	 // A failure on one student row is logged and leaves that row partly filled. The
	  	    	 // loop continues with the next student.
	  	    	 if (!s.isEmpty()) {
		  	    	 try {
			  	    	 Row rowStudent = marksEntrySheet.createRow(firstStudentRow + marksEntryRow);
			  	    	 Cell newCellID = rowStudent.createCell(0);
			  	    	 // Formula written so can be copied across to summarywise (to avoid duplication of effort)
			  	    	 // and not linked to the main sheet (e.g. if re-ordered on the summary sheet)
			  	    	 // Format: "studentRef".
			  	    	 newCellID.setCellFormula("\"" + s.get(style.STR00009v1IDColumn) + "\"");
			  	    	
			  	    	 for(int column = 1; column < maxColumns; column ++) {
			  	    		 // add lookup function into column for the ordered value
			  	    		 Cell cellMEN = rowStudent.createCell(column);
			  			     // Each column does an exact-match (FALSE) lookup of this row's
			  			     // column-0 reference in the range built from the style labels. The
			  			     // third argument is the column's 1-based number, so marks-sheet
			  			     // column c shows the matching summary column.
			  			     StringBuffer fieldFormula = new StringBuffer("VLOOKUP(");
			  			     fieldFormula.append("$"+Utils.findColumn(0)+Utils.findRow(firstStudentRow+marksEntryRow));
			  			     fieldFormula.append(", "+style.labelPickingForm + style.labelSummaryMatrix + style.labelPickingForm +",");
			  			     fieldFormula.append(Utils.findRow(column)+",");
			  			     fieldFormula.append("FALSE)");
			  			     
			  			     cellMEN.setCellFormula(fieldFormula.toString());
			  			     
			  			     // Style control cells in particular
			  			     if(summarySheet.getRow(firstStudentRow).getCell(column) != null) {
			  			    	 cellMEN.setCellStyle(summarySheet.getRow(firstStudentRow).getCell(column).getCellStyle());
			  			     }
			  	    	 }
			  	    	 
			  	    	// advice the user that trying to re-order the sheet is pointless at this point as only the formula in column 0 (of the entry sheet) is relevant.
			  	    	 CellRangeAddressList formulaCellList = new CellRangeAddressList(firstStudentRow+marksEntryRow, firstStudentRow+marksEntryRow, 3, maxColumns-2);
			  	    	 Utils.dontMessTheFormulaMessage(marksEntrySheet, formulaCellList, "This item is copied from the Summary sheet."+
			  	    	 " and won't propagate to other columns on this sheet if changed.");
		  	    	 } catch (Exception e) {
		  	    		// hmm - potential as number formatting causing an issue perhaps...
		  	    		Utils.appendProgressMessage("Warning: entry in student data is suspect or incompatible type: "+e.getMessage());
		  	    	 }
	  	    	 }
	  	    	 marksEntryRow++;
	  	     }

	  	     // add capped mark, checksum and comments fields
	  	    
	  	     int modCol = maxColumns;
	  	     // New columns follow the copied summary columns in a fixed order. With maxColumns 10,
	  	     // the capped mark is at 10, the checksum at 11, comments at 12, and the copied
	  	     // STR00009 fields start at 13.
	  	     cappedMarkColumn = (short)modCol;
	         Cell cellComment = marksEntrySheet.getRow(moduleTitlesRow).createCell(cappedMarkColumn);
	   	     cellComment.setCellStyle(style.STYLE_WRAP_BOTTOM_BOLD);
	   	     cellComment.setCellValue("Capped Mark");
	   	     
	   	     modCol++;
	   	     checksumColumn = (short)modCol;
	   	     cellComment = marksEntrySheet.getRow(moduleTitlesRow).createCell(checksumColumn);
	   	     cellComment.setCellValue(style.headerTotal);
	   	     cellComment.setCellStyle(style.STYLE_WRAP_BOTTOM);
	   	     cellComment.setCellValue(style.headerChecksum);
	   	     
	   	     Iterator<ArrayList<String>> studentsIterator = orderedStudentsSTR00009.iterator(); // restart arraylist - confirm a row matches (not crucial)
	   	     // add a sum cell of the capped marks at the last row of each page
	   	     int activePage = -1;
	   	     int pageBegins = firstStudentRow;
	   	     int newPage;
	   	     // A page total is written when the page number changes. With pages 1,1,1,2 starting
	   	     // at row 3, row 5 (the last of page 1) gets the SUM of the capped marks of rows 3–5.
	   	     // The iterator must yield exactly numberOfStudents rows in the order they were
	   	     // written.
	   	     for(int row = firstStudentRow; row < firstStudentRow + numberOfStudents; row++) {
	   	    	 ArrayList<String> currentStudent = studentsIterator.next();
	   	    	 System.out.println(currentStudent);
	   	    	 // A page value that is not an integer throws NumberFormatException. It is not
	   	    	 // caught here and ends the whole method.
	   	    	 newPage = Integer.parseInt(currentStudent.get(style.STR00009PageColumn));
	   	    	 if (newPage != activePage) {
	   	    		 if (activePage != -1) {
	   	    			 // not first time so finish off the last sumcell
	   	    			Cell cellPagesum = marksEntrySheet.getRow(row-1).createCell(checksumColumn);
	   	    			cellPagesum.setCellFormula("SUM(" + Utils.findColumn(cappedMarkColumn) + Utils.findRow(pageBegins)+":" + Utils.findColumn(cappedMarkColumn) + Utils.findRow(row-1)+")");
	   		   	    }
	   	    		activePage = newPage;
	   	    		pageBegins = row;
	   	    	 }
	   	     }
	   	     // don't forget the last page's sum
   			 Cell cellPagesum = marksEntrySheet.getRow(firstStudentRow+numberOfStudents-1).createCell(checksumColumn);
   		     // The end row is a plain number because firstStudentRow+numberOfStudents is the
   		     // 1-based number of the last student row, e.g. 3+20 = 23 for 0-based row 22.
   		     cellPagesum.setCellFormula("SUM(" + Utils.findColumn(cappedMarkColumn) + Utils.findRow(pageBegins)+":" + Utils.findColumn(cappedMarkColumn) + (firstStudentRow+numberOfStudents)+")");

	   	     modCol++; // comment field follows the checksum
	   	     cellComment = marksEntrySheet.getRow(moduleTitlesRow).createCell(modCol);
	   	     cellComment.setCellValue("Comments");
	   	     modCol ++;
	  	    
	         // Now add the ordered student data to the sheet from the arraylist. 
	  	     // Only add selected columns and NEW columns at the end.
	  	     // Easy to ASSUME that the first 'n' columns are the standard STR00009 data
	  	     // but no so..
	    	 Row masterRow = CellUtil.getRow(moduleTitlesRow, marksEntrySheet);
	  	     int column = 1;
	  	     short extraColumn = (short)modCol;
	  	     // Header entries are counted from 1 and copied only when strictly between the first
	  	     // and last ordered-column limits. The data loop below applies the same filter, which
	  	     // keeps each value under its heading. resitIndicatorColumn receives the marks-sheet
	  	     // column, not the CSV position.
	  	     for(String colHeader : header ) {
	  	    	 // column 0 is student ref from the summary sheet
	  	    	 if (column > style.STR00009v1firstOrderedStudentColumn && column < style.STR00009v1lastOrderedStudentColumn) {
	  	    		 // copy data to specified columns
	  	    		 if (colHeader.contentEquals(resitIndicatorColumnTitle)) {
	  	    			 resitIndicatorColumn = extraColumn;
	  	    			 System.out.println("Resit indicator column found: "+resitIndicatorColumn);
	  	    		 }
	  	    	     Cell cellMEN = masterRow.createCell(extraColumn);
	  	    	     cellMEN.setCellValue(colHeader);
	  	    		 extraColumn++;
	  	    	 }
	  	    	 column++; // done one column
	  	     }
	  	     // 3 is the first numeric enough to need stats (no text)
	  	     for(int c = 3; c<=returnColumn; c++) {
	  	    	 addStats(firstStudentRow + numberOfStudents +1, c, -1.0);
	  	     }
	  	     // Add stats to return mark column - specific to this column and (in particular) row structure!
	  	     addStats(firstStudentRow + numberOfStudents +1, returnColumn, passmark);
	  	     // The titles go one column right of the returned mark, beside its six statistics
	  	     // rows.
	  	     addStatsTitles(firstStudentRow + numberOfStudents +1, returnColumn+1);
	  	     // Add for capped mark column too
	  	     addStats(firstStudentRow + numberOfStudents +1, cappedMarkColumn, passmark);
	  	     
	  	     
	  	     // ready for the main data part - put it in the new fields added just for this purpose
	  	     
	  	     Iterator<ArrayList<String>> iterator = orderedStudentsSTR00009.iterator();
	  	     Row r;
	  	     // loop through students first so we can shoehorn their info onto the row
	  	     for(int row = firstStudentRow; row < firstStudentRow + numberOfStudents; row++) {
	  	    	 r = CellUtil.getRow(row, marksEntrySheet);
	  	    	 Cell cell;
	  	    	 ArrayList<String> item1 = iterator.next();
	  	    	 column = 1;
	  	    	 extraColumn = (short)modCol;
	  	    	 for(String value : item1 ) {
		  	    	 // column 0 is student ref from the summary sheet
		  	    	 if (column > style.STR00009v1firstOrderedStudentColumn && column < style.STR00009v1lastOrderedStudentColumn) {
		  	    		 // copy data to specified columns
		  	    	     cell = r.createCell(extraColumn);
		  	    	     cell.setCellValue(value);
		  	    		 extraColumn++;
		  	    	 }
	  	    		 column++;
	  	    	 }
	  	     }
	  	    
         
	  	     // Generate entries for capped mark field. These should always be pass or better (P,S,F,T)
	  	     // or else numerical.
	
	  	     // But only if the right column is identified!
	  	     if (resitIndicatorColumn == -1) {
	  	    	 System.out.println("ERROR: Cannot find the fail flag column (header \""+resitIndicatorColumnTitle+"\") in STR00009. Capped marks not generated! ");
	  	    	 Utils.appendProgressMessage("ERROR: Cannot find the fail flag column (header \""+resitIndicatorColumnTitle+"\") in STR00009. Capped marks not generated!");
	  	     } else {
	  	    	 for (int r1 = firstStudentRow; r1 < firstStudentRow + numberOfStudents; r1++) {
	 		   	     // formula (<Returned Mark> > passmark) AND (<Resit Indicator> IN ("F", "P", "S", "T")), MIN(<Returned Mark>, passmark), IF(<Resit Indicator> IN ("A", "U"),0,<Returned Mark>
	 		   	     String returnCol = ""+Utils.findColumn(returnColumn)+Utils.findRow(r1);
	 		   	     String resitCol = ""+Utils.findColumn(resitIndicatorColumn)+Utils.findRow(r1);
	 		   	     // Capping rule, with passmark 40: a returned 65 with indicator "F" gives
	 		   	     // MIN(65,40) = 40. Indicator "A" or "U" gives 0 whatever the mark. Any other
	 		   	     // indicator, or a mark of 40 or less, keeps the returned mark. The pass mark
	 		   	     // is inserted as Java's double text, e.g. "40.0".
	 		   	     String cappedFormula = "IF(AND("+returnCol+">"+passmark+",(ISNUMBER(MATCH("+resitCol+",{\"F\",\"P\",\"S\",\"T\"},0)))),MIN("+returnCol+","+passmark+"),IF(ISNUMBER(MATCH("+resitCol+",{\"A\",\"U\"},0)),0,"+returnCol+"))";
	 		   	     
	 		   	     Row rc = marksEntrySheet.getRow(r1);
	 		   	     Cell c = rc.createCell(cappedMarkColumn);
	 		   	     c.setCellStyle(style.RETURNED_MARK_FILL3);
	 		   	     c.setCellFormula(cappedFormula);
	  	    	 }
	  	     }
	  	     // deal with extra students in Summary sheet but not STR00009 and insert them in the sheet on a separate page.
	  	     int extraStudents = numberOfStudents +1 +7; // leave a gap below the ordered students and their statistics
	  	     rowIterator = summarySheet.rowIterator();
	  	     while (rowIterator.hasNext()) {
	  	    	 Row tempRow = rowIterator.next();
	  	    	 Cell idCell = tempRow.getCell(0);
	  	    	 // Summary ID rows are recognised only by a formula in column 0. Their formula
	  	    	 // text, quotes included, is compared with the ordered list, so it must have the
	  	    	 // same "ref" form as column 0 here.
	  	    	 if (idCell != null && idCell.getCellType() == CellType.FORMULA) {
	  	    		 // hey, it's an ID row
	  	    		String studentID = idCell.getCellFormula();
	  	    		 if (!inOrderedStudentList(studentID)) {
	    	    		// irregular student - place at the bottom
			    	 	// copy the cell contents directly - just a formula
	    	    		 
	    	    		// now to bring other fields in using vlookup and pinch the styles off the main block
				    	try {
					    	 Row rowStudent = marksEntrySheet.createRow(firstStudentRow + extraStudents);
					    	 Cell newCellID = rowStudent.createCell(0);
					    	 newCellID.setCellFormula(studentID);
					    	
					    	 for(int col = 1; col < maxColumns; col ++) {
					    		 // add lookup function into column for the ordered value
					    		 Cell cellMEN = rowStudent.createCell(col);
					  			     StringBuffer fieldFormula = new StringBuffer("VLOOKUP(");
					  			     fieldFormula.append("$"+Utils.findColumn(0)+Utils.findRow(firstStudentRow+extraStudents));
					  			     fieldFormula.append(", "+style.labelPickingForm + style.labelSummaryMatrix + style.labelPickingForm +",");
					  			     fieldFormula.append(Utils.findRow(col)+",");
					  			     fieldFormula.append("FALSE)");
					  			     
					  			     cellMEN.setCellFormula(fieldFormula.toString());
					  			     
					  			     // Style control cells in particular
					  			     if(summarySheet.getRow(firstStudentRow).getCell(col) != null) {
					  			    	 cellMEN.setCellStyle(summarySheet.getRow(firstStudentRow).getCell(col).getCellStyle());
					  			     }
					    	 	}
		  	    	 		} catch (Exception e) {
				    		// hmm - potential as number formatting causing an issue perhaps...
				    		Utils.appendProgressMessage("Warning: entry in student data is suspect or incompatible type: "+e.getMessage());
				    		}
					    	extraStudents++;
	  	    	 		}
	  	    	 	}
	  	    	 
	  	     }
  	     } else { 
	  	     Utils.appendProgressMessage("Problem with STR00009 file: header line found:"+header+".\n first student found: "+item+"(check file is directly from Astra and not re-saved in a text editor...)");
	     try {
			studentCSVReader.close();
		} catch (IOException e) {
			// nothing to do
		}
	  	     return false;
  	     }
	     
	     // now finished: clean up
	     try {
			studentCSVReader.close();
		} catch (IOException e) {
			// nothing to do
		}
	     
	     return true;
	     
	 }
	
	 /**
	  * Check a student ID reference
	  * @param id the cell formula text, i.e. the quoted student reference
	  * @return whether the student is already in the ordered list.
	  */
	 private boolean inOrderedStudentList(String id) {
		 for (ArrayList<String> row: orderedStudentsSTR00009) {
			 // The stored reference is wrapped in quotes to match the formula text written in
			 // column 0.
			 if (("\""+row.get(style.STR00009v1IDColumn)+"\"").equals(id)) {
				 return true;
			 }
		 }
		 return false;
	 }
	 
	 public boolean openStudentCSVfile(String filePath) {
		 
		 int lineNo = 0;
		 String errString = "";
		 studentCSVReader = null;
		 try {
	
			 studentCSVReader = new BufferedReader(new FileReader(filePath));
		 } catch (Exception e) { // catchall
			 Utils.appendProgressMessage("Problem while reading csv file line "+lineNo+ ": " +errString+"<br>"+
			 " check column numbers and delimeters in the input file");
			 return false;
		 } 
		 return true;
	 }
	 
	 
	 /**
	  * precondition: student file must be open and pointed to the first line of student data
	  * Fetchstudents reads in the rest of the student data.
	  * This just adds up the students as per the list - no keeping things at the same parity by adding in a thing to shift the parity.
	  */
	private void fetchStudents(){
		 ArrayList<String> row;
		 while((row = getNextStudent()) != null) {
			 if (!row.isEmpty()) {
				 orderedStudentsSTR00009.add(row);
			 }
		 }
		 numberOfStudents = orderedStudentsSTR00009.size();
	 }
	 

	/**
	   * Extract next student and rebuild into an arraylist
	   * Student file must already be open
	   * @return an ArrayList of strings describing the student, an empty list for a blank line, or null at the end of the file or on a read error.
	   */
	  public ArrayList<String> getNextStudent() {
	    
	     String item = "";
	     StringBuffer rawstuff = null;
	     ArrayList<String> studentData = null;

	     try {
	        String studentRecord;
	        // split on commas that are not inside quotes
	        String regex = ",(?=([^\"]*\"[^\"]*\")*[^\"]*$)";
	     
	        // null means end of file. A blank line yields an empty list, which fetchStudents
	        // skips. An IOException leaves studentData null, so a read error also ends the
	        // callers' loops as end of file would.
	        if ((studentRecord = studentCSVReader.readLine()) == null) {
	        	// run out of students
	        	return null;
	        } else if (studentRecord.length() > 0) {	
	    			 // The pattern splits only on commas followed by an even number of quotes up
	    			 // to the end of the line, i.e. commas outside quoted fields. String.split
	    			 // drops trailing empty fields, so a row can hold fewer entries than the file
	    			 // has columns; hence the size checks before reading the ID column.
	    			 String[] datum = studentRecord.split(regex);
	    			 studentData = new ArrayList<String>();
	    			 // extra code to handle fact that Summary sheet formulae are =stuff rather than "stuff"
	    			 for (int c1 = 0; c1 < datum.length; c1++) {
	    				 rawstuff = new StringBuffer(datum[c1]);
	    				 // could check if [0] equals = or " and handle appropriately but just blanking the " seems to work for now
	    				 while (rawstuff.indexOf("\"") != -1) {
	    					 rawstuff.deleteCharAt(rawstuff.indexOf("\""));
	    				 }
	    				// required as formulae still have additional = in the the way
	    				 while (rawstuff.indexOf("=") != -1) {
	    					 rawstuff.deleteCharAt(rawstuff.indexOf("="));
	    				 }
	    				 
	    				 studentData.add(rawstuff.toString());
	    			 } 
	    			  
	    		 } else {
	    			 studentData = new ArrayList<String>();
	    			 // just send a blank back as it is valid if maybe unusual to have a blank line in between pages.
	    		 }
	    						 
	     } catch (IOException e) {
	        e.printStackTrace();
	     }
	     
	     // return the string array
	     return studentData;
	  }
	  
	/**
	 * provides a block of cells to the right of the spreadsheet for statistical info
	 * @param row where to start 
	 * @param columnIndex
	 * @param passmark occasionally used to generate %age failed. Ignored and not generated if set <= 0
	 */
	private void addStats(int row, int columnIndex, double passmark) {
		
		 Row rb1 = CellUtil.getRow(row, marksEntrySheet);
		 Cell cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellFormula("COUNT("+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow)+":"+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow+numberOfStudents-1)+")");
		 
		 rb1 = CellUtil.getRow(row+1, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellFormula("MIN("+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow)+":"+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow+numberOfStudents-1)+")");;
		 
		 rb1 = CellUtil.getRow(row+2, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellFormula("MAX("+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow)+":"+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow+numberOfStudents-1)+")");

		 rb1 = CellUtil.getRow(row+3, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_2DP_ITALIC);
		 cb1.setCellFormula("AVERAGE("+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow)+":"+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow+numberOfStudents-1)+")");
		 
		 rb1 = CellUtil.getRow(row+4, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_2DP_ITALIC);
		 cb1.setCellFormula("STDEVP("+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow)+":"+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow+numberOfStudents-1)+")");
		 
		 if (passmark > 0) {
			 rb1 = CellUtil.getRow(row+5, marksEntrySheet);
			 cb1 = rb1.createCell(columnIndex);
			 cb1.setCellStyle(style.STYLE_2DP_ITALIC);
			 // Fail % divides the count below the pass mark by the COUNT cell in the first
			 // statistics row, e.g. 5 of 20 gives 25. The test is strictly below, so a mark equal
			 // to the pass mark passes. With no numeric marks the divisor is 0 and the cell shows
			 // #DIV/0!.
			 cb1.setCellFormula("COUNTIF("+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow)+":"+Utils.findColumn(columnIndex)+Utils.findRow(firstStudentRow+numberOfStudents-1)+
					 ",\"<"+passmark+"\")/"+Utils.findColumn(columnIndex)+Utils.findRow(row)+"*100");
			 
		 }
		 
	 }
	 
	 /**
	  * Summary statistics titles
	  * Format: n, min, max, ave, std dev, %fail
	  * @param row where to start
	  * @param columnIndex - row cells along from the returned marks cell
	  */
	 private void addStatsTitles(int row, int columnIndex) {
		 Row rb1 = CellUtil.getRow(row, marksEntrySheet);
		 Cell cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellValue("n");
		 
		 rb1 = CellUtil.getRow(row+1, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellValue("min");
		 
		 rb1 = CellUtil.getRow(row+2, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellValue("max");
		 
		 rb1 = CellUtil.getRow(row+3, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellValue("ave");
		 
		 rb1 = CellUtil.getRow(row+4, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellValue("std dev");
		 
		 rb1 = CellUtil.getRow(row+5, marksEntrySheet);
		 cb1 = rb1.createCell(columnIndex);
		 cb1.setCellStyle(style.STYLE_ITALIC);
		 cb1.setCellValue("fail %");
	 }
	 
}
