package spreadsheets;

import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import uk.ac.vellemex.users.nns.marking.ConfigurationType;
import uk.ac.vellemex.users.nns.marking.OverviewType;
import uk.ac.vellemex.users.nns.marking.StudentType;

/**
 * Builds the "ResultsPercent" sheet. Row 0 holds module and assignment titles, row 1 holds module
 * details and contributions, and students start at row 3. Columns 0 to 2 hold the ID, name and
 * email, and result columns start at column 3.
 */
public class ResultsSheet {
  protected  int studentIDColumnWidth = 15;  //characters
  protected  int studentNameColumnWidth;  //1/256ths of a character
  protected  int studentEmailColumnWidth; //1/256ths of a character
  public  boolean HIGHLIGHTROWS = false;     // draw coloured rows
  public  boolean HIGHLIGHTCOLUMNS = true;     // draw coloured columns
  private  final String sheetName = "ResultsPercent";
  protected  short iDColumn  = 0;
  protected  short nameColumn = 1;
  protected  short emailColumn = 2;
  private  short firstResultColumn = 3;
  /**
   * Starts one before the first result column, so the first obtainNextEmptyColumn call returns 3.
   */
  private  short lastUsedColumn = (short) (firstResultColumn-1);
  private  short moduleTitlesRow = 0;
  private  short moduleDetailsRow = 1;
  protected  short firstStudentRow = 3;  // leave a couple of rows
  private  CellStyles style;
  private XSSFWorkbook workBook;
  private  XSSFSheet xssfSheet = null;
  private OverviewType overview;
  private int numberOfStudents;
  // the following relate to the sheet if it is imported from another Workbook,
  // e.g., it was provided as a "simplified student list"
  private Sheet studentListSheet;
  private short listIDColumn = 0;
  private short listNameColumn = 1;
  private short listEmailColumn = 2;
  private short listFirstStudentRow = 3;
  private short totalsColumn, returnColumn, checksumColumn, failCodeColumn;

  /**
   * If the configuration gives no ID width, the default of 15 characters is kept.
   */
  public ResultsSheet(XSSFWorkbook workBook, CellStyles style, OverviewType overview, ConfigurationType config) {
    this.style = style;
    this.workBook = workBook;
    this.overview = overview;
    if (config.getStudentIdDefaultWidth()!=null) {
      studentIDColumnWidth = config.getStudentIdDefaultWidth().intValue();
    }
  }

  /**
   * Each call reserves the next column. Totals, return, checksum and fail code take columns in the
   * order their add methods are called.
   */
  public short obtainNextEmptyColumn() {
    lastUsedColumn++;
    return lastUsedColumn;
  }

  public short getFailCodeColumn() { return failCodeColumn;  }

  public XSSFSheet getWorksheet() { return xssfSheet; }

  public int getNumberOfStudents() { return numberOfStudents; }

  public void setMagnification(int zoom) {
    xssfSheet.setZoom(zoom);
  }

  /**
   *
   * @return the name of the results sheet, protected for use in formulas
   */
  public String getSheetName() { return Utils.protect(sheetName); }


  /**
   * Create the Microsoft Excel sheet with the student data provided as a list of StudentType
   * @param tutees list of Students
   * @return number of students
   */
  public int createStudentSheet(List<StudentType> tutees) {
   xssfSheet = workBook.createSheet(sheetName); // all columns and rows are indexed from 0..n-1
    // load up the module name and code boxes
    Row nameRow = xssfSheet.createRow(moduleTitlesRow);
    Cell nameCell = nameRow.createCell(iDColumn);
    nameCell.setCellValue("Module code");
    nameCell = nameRow.createCell(nameColumn);
    nameCell.setCellValue("Module name");
    nameRow = xssfSheet.createRow(moduleDetailsRow);
    nameCell = nameRow.createCell(iDColumn);
    nameCell.setCellStyle(style.STYLE_VCENTER_LARGE);
    nameCell.setCellValue(overview.getModuleCode());
    nameCell = nameRow.createCell(nameColumn);
    nameCell.setCellValue(overview.getModuleName());
    // now we are initially going to write the student data. Note: can omit instances
    // if we hand records for which there seems to be no associated StudentType id
    numberOfStudents = 0;
    for (StudentType tutee: tutees) {
      try {
        // The row index uses the count of students written so far. An entry that throws is not
        // counted, so the next student is written to the same row index instead of leaving a gap.
        Row studentRow = xssfSheet.createRow(numberOfStudents+firstStudentRow);
        Cell cellId = studentRow.createCell(iDColumn);
        // The ID is stored as a string-literal formula so the cell evaluates to text. The VLOOKUP
        // key in each results column then compares text with text; a number would not match a text
        // ID in exact-match mode.
        cellId.setCellFormula("\""+tutee.getId()+"\""); //yes very daft : we add the quote marks directly to the cell contents
        // Only even offsets from the first student row get the fill, so rows 3, 5, 7 and so on are
        // shaded.
        if (HIGHLIGHTROWS&&(((studentRow.getRowNum()-firstStudentRow)%2)==0)) cellId.setCellStyle(style.STYLE_FILL3);
        Cell cellName = studentRow.createCell(nameColumn);
        cellName.setCellValue(tutee.getName());
        if (HIGHLIGHTROWS&&(((studentRow.getRowNum()-firstStudentRow)%2)==0)) cellName.setCellStyle(style.STYLE_FILL3);
        Cell cellEmail = studentRow.createCell(emailColumn);
        cellEmail.setCellValue(tutee.getEmail());
        if (HIGHLIGHTROWS&&(((studentRow.getRowNum()-firstStudentRow)%2)==0)) cellEmail.setCellStyle(style.STYLE_FILL3);
        numberOfStudents++;
      } catch (Exception ex) {
        Utils.appendProgressMessage("Warning: entry in student data is suspect or incompatible type: "+ex.getMessage());
      }
     }
    Utils.appendProgressMessage("Number of students "+numberOfStudents);
    // finally sort out the column widths
    xssfSheet.setColumnWidth(iDColumn, studentIDColumnWidth * 256);  // the value is measured in characters, leaving a little space for that small bit extra
    xssfSheet.autoSizeColumn(nameColumn);
    // Stored in 1/256ths of a character, as read back after autosizing.
    studentNameColumnWidth = xssfSheet.getColumnWidth(nameColumn);
    xssfSheet.autoSizeColumn(emailColumn);
    studentEmailColumnWidth = xssfSheet.getColumnWidth(emailColumn);
    return numberOfStudents;
  }

  public void addAssignmentResultsColumn(short nextFreeColumn, MarksSheet markSheet) {
    // add title and set the style etc.
    Row nameRow = CellUtil.getRow(moduleTitlesRow, xssfSheet); //yeah it creates it if it isn't there.
    //get the first free column after the student details and/or previous modules
    Cell nameCell = nameRow.createCell(nextFreeColumn); //note: setting the width of the column immediately does not seem to work here!?
    nameCell.setCellValue(markSheet.getAssignmentName());
    nameCell.setCellStyle(style.STYLE_CENTER_VERTICAL);
    // add the percentage module contribution  - note: I use numbers as the results are presumably scaled by this value which can be found in the given cell
    nameRow = CellUtil.getRow(moduleDetailsRow, xssfSheet);
    nameCell = nameRow.createCell(nextFreeColumn);
    nameCell.setCellFormula(markSheet.getModuleContributionColumnRef());
    nameCell.setCellStyle(style.STYLE_CENTER_PERCENT);
    // now do the data entry  - a bit longwinded but that's just because of the offsets from the column string
    String moduleCode = Utils.createXSSFName(markSheet.getAssignmentName()+style.labelMarksMatrix);
    // Covers the rows firstStudentRow to firstStudentRow+numberOfStudents-1, the same rows
    // createStudentSheet filled.
    for (int r = firstStudentRow; r < firstStudentRow + numberOfStudents; r++) {
      Row studentRow = CellUtil.getRow(r, xssfSheet);
      Cell cellResult = studentRow.createCell(nextFreeColumn);
      // MATCH counts positions from column A of the marks sheet and only searches A to BZ, so its
      // result is a valid VLOOKUP column index only if the named marks matrix also starts at
      // column A. The third argument 0 makes it an exact match on the total header.
      String columnLookup = "MATCH(\"" + style.headerTotal + "\"," + markSheet.getSheetName() + "!$A$1:$BZ$1,0)";
      String studentIDString = "$" + Utils.findColumn(iDColumn) + Utils.findRow(r);
      String vlookupFormula = "VLOOKUP(" + studentIDString + "," + moduleCode + "," + columnLookup + ",0)";
      // fall back to 0 when the lookup does not give a number
      vlookupFormula = "IF(ISNUMBER(" + vlookupFormula + ")," + vlookupFormula + ",0)";
      cellResult.setCellFormula(vlookupFormula);
      if (HIGHLIGHTROWS) {
        if ((studentRow.getRowNum() - firstStudentRow) % 2 == 0)
          cellResult.setCellStyle(style.STYLE_FILL3_0DP);
        else
          cellResult.setCellStyle(style.STYLE_0DP);
      }
    }
    // add a warning about editing a formula, the minute there is editing it will smash up the labels.
    CellRangeAddressList range = new CellRangeAddressList(firstStudentRow,firstStudentRow + numberOfStudents,nextFreeColumn,nextFreeColumn);
    Utils.dontMessTheFormulaMessage(xssfSheet, range, "Change assignment marks on 'Marks' sheets. Change individual Question/Task marks on 'Picking' sheets");
    // The stats start one row below the last student, leaving a blank row between the data and the
    // five stat rows.
    addStats(firstStudentRow + numberOfStudents + 1, nextFreeColumn);
    // The width is set only after the cells exist.
    xssfSheet.setColumnWidth(nextFreeColumn, 256 * markSheet.marksSheetColumnWidth);
  }

  /**
   * Writes n, min, max, average and population standard deviation (STDEVP) for the student rows of
   * one column, one per row starting at the given row.
   */
  private void addStats(int row, int column){
    Row nameRow = CellUtil.getRow(row, xssfSheet); //yeah it creates it if it isn't there.
    Cell nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_ITALIC);
    nameCell.setCellFormula("COUNT(" + Utils.findColumn(column) + Utils.findRow(firstStudentRow) + ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents - 1) + ")");
    nameRow = CellUtil.getRow(row + 1, xssfSheet); //yeah it creates it if it isn't there.
    nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_ITALIC);
    nameCell.setCellFormula("MIN(" + Utils.findColumn(column) + Utils.findRow(firstStudentRow) + ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents - 1) + ")");
    nameRow = CellUtil.getRow(row + 2, xssfSheet); //yeah it creates it if it isn't there.
    nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_ITALIC);
    nameCell.setCellFormula("MAX(" + Utils.findColumn(column) + Utils.findRow(firstStudentRow) + ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents - 1) + ")");
    nameRow = CellUtil.getRow(row + 3, xssfSheet); //yeah it creates it if it isn't there.
    nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_2DP_ITALIC);
    nameCell.setCellFormula("AVERAGE(" + Utils.findColumn(column) + Utils.findRow(firstStudentRow) + ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents - 1) + ")");
    nameRow = CellUtil.getRow(row + 4, xssfSheet); //yeah it creates it if it isn't there.
    nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_2DP_ITALIC);
    nameCell.setCellFormula("STDEVP(" + Utils.findColumn(column) + Utils.findRow(firstStudentRow) + ":" + Utils.findColumn(column) + Utils.findRow(firstStudentRow + numberOfStudents - 1) + ")");
  }

  /**
   * Labels line up row for row with the five formulas written by addStats.
   */
  private void addStatsTitles(int row, int column){
    Row nameRow = CellUtil.getRow(row, xssfSheet); //yeah it creates it if it isn't there.
    Cell nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_ITALIC);
    nameCell.setCellValue("n");
    nameRow = CellUtil.getRow(row + 1, xssfSheet); //yeah it creates it if it isn't there.
    nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_ITALIC);
    nameCell.setCellValue("min");
    nameRow = CellUtil.getRow(row+2, xssfSheet); //yeah it creates it if it isn't there.
    nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_ITALIC);
    nameCell.setCellValue("max");
    nameRow = CellUtil.getRow(row+3, xssfSheet); //yeah it creates it if it isn't there.
    nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_ITALIC);
    nameCell.setCellValue("ave");
    nameRow = CellUtil.getRow(row+4, xssfSheet); //yeah it creates it if it isn't there.
    nameCell = nameRow.createCell(column);
    nameCell.setCellStyle(style.STYLE_ITALIC);
    nameCell.setCellValue("std dev");
  }

  /**
   * Creates a new name on every call, unlike createlabeledAssessmentResult, which reuses an
   * existing name. The range starts at the ID column so it can serve as a VLOOKUP table keyed on
   * the ID.
   */
  public void createlabeledRegion(int extraColumnOffset) { //note: offset refers to the offset in the students sheet
    // add the region of all the module marks
    // save the named region so that it can be linked in to other calculations. We do this by creating a name for the
    // region of result cells. The name is scoped by the sheet name so that it only covers the cells of this sheet.
    Name namedCell = workBook.createName();
    namedCell.setNameName(Utils.createXSSFName(
        style.labelPickingForm
        + style.labelResultsMatrix
        + style.labelPickingForm));
    namedCell.setRefersToFormula(Utils.protect(sheetName)+"!$" + Utils.findColumn(iDColumn).append("$" + Utils.findRow(firstStudentRow)) + ":$"
        + Utils.findColumn(firstResultColumn+ extraColumnOffset).append("$" + Utils.findRow(firstStudentRow + numberOfStudents - 1)));
  }

  /**
   * This creates a labeled range for linking in to other sheets.
   * Note that I allow the user to decide how to label their columns. No reason not to.
   * @param assessmentNameIdentifier  assessment name
   * @param columnIndex the column for which results come from!
   */
  public void createlabeledAssessmentResult(String assessmentNameIdentifier, int columnIndex) {
    // add the region of all the module marks
    Name namedCell = null;
    // An empty identifier selects the shared "ModuleResultsSet" name, which addTotalsColumn uses.
    // Otherwise the name carries the column's position among the results, so column 5 gives suffix
    // 3.
    if (!assessmentNameIdentifier.isEmpty()) {
      // check that I haven't already created a range with this name. If i have then take that reference, otherwise create a new one.
      String unprotectedString = Utils.createXSSFName(
          style.labelPickingForm
          + assessmentNameIdentifier + (columnIndex-firstResultColumn+1)
          + style.labelPickingForm);
      // Reusing an existing name means a repeated call moves that range rather than adding a
      // second name with the same text.
      namedCell = workBook.getName(unprotectedString);
      if (namedCell == null) {
        namedCell = workBook.createName();
        namedCell.setNameName(unprotectedString);
      }
    } else {
      // check that I haven't already created a range with this name. If i have then take that reference, otherwise create a new one.
      String unprotectedString = Utils.createXSSFName(
          style.labelPickingForm
          + "ModuleResultsSet"
          + style.labelPickingForm);
      namedCell = workBook.getName(unprotectedString);
      if (namedCell == null) {
        namedCell = workBook.createName();
        namedCell.setNameName(unprotectedString);
      }
    }
    // Single-column range over the student rows only; the stats rows below are excluded.
    namedCell.setRefersToFormula(Utils.protect(sheetName)+"!$" + Utils.findColumn(columnIndex).append("$" + Utils.findRow(firstStudentRow)) + ":$"
          + Utils.findColumn(columnIndex).append("$" + Utils.findRow(firstStudentRow + numberOfStudents - 1)));
  }

  /**
   * to avoid having to rewrite code I have allowed the possibility that the user has provided a simplified student list
   * rather than using the one from tabula. I have converted these in to an unprotected but in all other respects empty student sheet
   * I will need to copy over the contents of the id, name and email columns
   * @param studentListSheet the original sheet
   * @param IDColumn where the id column is situated
   * @param nameColumn where the name column is situated
   * @param emailColumn where the email column is situated
   * @param StudentFirstRow where the first student row is positioned
   */

  public void setStudentListSheet(Sheet studentListSheet, short IDColumn, short nameColumn, short emailColumn, short StudentFirstRow) {
    this.studentListSheet = studentListSheet;
    this.listIDColumn = IDColumn;
    this.listNameColumn = nameColumn;
    this.listEmailColumn = emailColumn;
    listFirstStudentRow = StudentFirstRow;
  }



  /**
   * Create the Microsoft Excel sheet with the student data copied from the student list sheet
   * @return number of students
   */
  public int createStudentSheet() {
    xssfSheet = workBook.createSheet(sheetName); // all columns and rows are indexed from 0..n-1
    // load up the module name and code boxes
    Row nameRow = xssfSheet.createRow(moduleTitlesRow);
    Cell nameCell = nameRow.createCell(iDColumn);
    nameCell.setCellValue("Module code");
    nameCell.setCellStyle(style.STYLE_BOLD_2DP);
    nameCell = nameRow.createCell(nameColumn);
    nameCell.setCellValue("Module name");
    nameCell.setCellStyle(style.STYLE_BOLD_2DP);
    nameRow = xssfSheet.createRow(moduleDetailsRow);
    nameCell = nameRow.createCell(iDColumn);
    nameCell.setCellStyle(style.STYLE_VCENTER_LARGE);
    nameCell.setCellValue(overview.getModuleCode());
    nameCell = nameRow.createCell(nameColumn);
    nameCell.setCellStyle(style.STYLE_BOLD_2DP);
    nameCell.setCellValue(overview.getModuleName());
    // now we are initially going to write the student data. Note: can omit instances
    // if we hand records for which there seems to be no associated StudentType id
    numberOfStudents = 0;
    // rowIterator yields only rows that physically exist. Rows above listFirstStudentRow are
    // headers and are skipped, while existing but blank rows still produce a student row.
    for (Iterator<Row> rowIt = studentListSheet.rowIterator(); rowIt.hasNext();) {
        Row srcRow  = rowIt.next();
        if (srcRow.getRowNum()>=listFirstStudentRow) { // the iterator skips rows never written
          Cell srcCell = srcRow.getCell(listIDColumn);
          try {
            Row studentRow = xssfSheet.createRow(numberOfStudents + firstStudentRow);
            Cell cellId = studentRow.createCell(iDColumn);
            if (srcCell!=null) {
              switch (srcCell.getCellType()) {
                case NUMERIC: {
                  // A numeric ID is truncated to an int, so 1234567.0 becomes "1234567". Java
                  // narrowing means values beyond the int range become Integer.MAX_VALUE or
                  // MIN_VALUE.
                  cellId.setCellFormula("\"" + Integer.toString(Double.valueOf(srcCell.getNumericCellValue()).intValue()) + "\"");
                } break;
                case STRING: {
                  cellId.setCellFormula("\"" + srcCell.getStringCellValue() + "\""); // text, as in the students sheet
                } break;
                case FORMULA: {
                  // The formula text is copied unchanged, so any references in it now resolve
                  // against this workbook rather than the list's own.
                  cellId.setCellFormula(srcCell.getCellFormula());
                } break;
                // Blank, boolean and error cells leave the ID cell empty, but the student is still
                // counted.
                default :
                  Utils.appendProgressMessage("WARNING unknown cell type in student ID list");
              }
            } else { Utils.appendProgressMessage("WARNING null cell in student ID list"); }
            if (HIGHLIGHTROWS && (((studentRow.getRowNum() - firstStudentRow) % 2) == 0))
              cellId.setCellStyle(style.STYLE_FILL3);
            srcCell = srcRow.getCell(listNameColumn);
            Cell cellName = studentRow.createCell(nameColumn);
            if (srcCell!=null) {
              // getStringCellValue throws on a numeric cell. The catch below then skips the
              // student, and the next one reuses this row index.
              cellName.setCellValue(srcCell.getStringCellValue());
            } else { Utils.appendProgressMessage("WARNING null cell in student name list"); }
            if (HIGHLIGHTROWS && (((studentRow.getRowNum() - firstStudentRow) % 2) == 0))
              cellName.setCellStyle(style.STYLE_FILL3);
            srcCell = srcRow.getCell(listEmailColumn);
            Cell cellEmail = studentRow.createCell(emailColumn);
            if (srcCell!=null) {
              Utils.appendProgressMessage(srcCell.getStringCellValue());
              cellEmail.setCellValue(srcCell.getStringCellValue());
            } else { Utils.appendProgressMessage("WARNING null cell in student email list"); }
            if (HIGHLIGHTROWS && (((studentRow.getRowNum() - firstStudentRow) % 2) == 0))
              cellEmail.setCellStyle(style.STYLE_FILL3);
            numberOfStudents++;
          } catch (Exception ex) {
            Utils.appendProgressMessage("Warning: entry in student data is suspect or incompatible type: " + ex.getMessage());
          }
        }
    }
    Utils.appendProgressMessage("Number of students " + numberOfStudents);
    // finally sort out the column widths
    xssfSheet.setColumnWidth(iDColumn, studentIDColumnWidth * 256);  // the value is measured in characters, leaving a little space for that small bit extra
    xssfSheet.autoSizeColumn(nameColumn);
    studentNameColumnWidth = xssfSheet.getColumnWidth(nameColumn);
    xssfSheet.autoSizeColumn(emailColumn);
    studentEmailColumnWidth = xssfSheet.getColumnWidth(emailColumn);
    return numberOfStudents;
  }

  public void addTotalsColumn(int width) {
    totalsColumn = this.obtainNextEmptyColumn();
    //this will ensure a nice big clear column
    xssfSheet.setColumnWidth(totalsColumn, 256*width);
    Row moduleNamesRow = CellUtil.getRow(moduleTitlesRow, xssfSheet);
    Cell nextHeading = moduleNamesRow.createCell(totalsColumn);
    nextHeading.setCellValue(style.headerTotal);
    nextHeading.setCellStyle(style.STYLE_WRAP_BOTTOM);
    // for each student multiply each result column by its module contribution and add them up
    Row studentRow = null;
    Cell cellObeyedOrNot = null;
    for (int student = firstStudentRow; student < (firstStudentRow + numberOfStudents); student++) {
      studentRow = CellUtil.getRow(student, xssfSheet);
      cellObeyedOrNot = studentRow.createCell(totalsColumn);
      String stringFormula = "";
      // This sums every column from firstResultColumn up to just before totalsColumn. All
      // assignment columns must therefore be contiguous and reserved before this call. For
      // example, with results in D and E this gives $D4*$D$2+$E4*$E$2 (row numbers as findRow
      // gives them).
      for (int module = firstResultColumn; module<totalsColumn; module++) {
        stringFormula+=("$" + Utils.findColumn(module) + Utils.findRow(student));
        // The contribution row is absolute and the result row is relative. Each column's weight
        // comes from the module details row, where addAssignmentResultsColumn placed it.
        stringFormula += "*$" + Utils.findColumn(module) + "$" + Utils.findRow(moduleDetailsRow);
        if (module!=(totalsColumn-1))
        stringFormula += "+";
      }
      //note: we are not rounding the values at this point. We'll provide a rounded column later
      cellObeyedOrNot.setCellFormula(stringFormula);
      if (HIGHLIGHTROWS) {
        if ((studentRow.getRowNum() - firstStudentRow) % 2 == 0)
          cellObeyedOrNot.setCellStyle(style.STYLE_FILL3_0DP);
        else
          cellObeyedOrNot.setCellStyle(style.STYLE_0DP);
      }
    }
    String nameIdentifier = "";
    // Exposes the totals column under the shared "ModuleResultsSet" name.
    createlabeledAssessmentResult(nameIdentifier,totalsColumn);
    addStats(firstStudentRow + numberOfStudents + 1, totalsColumn);
    // The titles land in the next column to the right. addReturnResultsColumn later takes that
    // column for its stats and writes the titles one further right.
    addStatsTitles(firstStudentRow + numberOfStudents + 1, totalsColumn+1);
  }

  /**
   * Requires addTotalsColumn to have run first, because each cell rounds the value in
   * totalsColumn.
   */
  public void addReturnResultsColumn(int width) {
    returnColumn = this.obtainNextEmptyColumn();
    //this will ensure a nice big clear column
    xssfSheet.setColumnWidth(returnColumn, 256*width);
    Row moduleNamesRow = CellUtil.getRow(moduleTitlesRow, xssfSheet);
    Cell nextHeading = moduleNamesRow.createCell(returnColumn);
    nextHeading.setCellValue(style.headerReturn);
    nextHeading.setCellStyle(style.STYLE_WRAP_BOTTOM_BOLD);
    // for each student round the total to a whole mark
    Row studentRow = null;
    Cell cellObeyedOrNot = null;
    for (int student = firstStudentRow; student < (firstStudentRow + numberOfStudents); student++) {
      studentRow = CellUtil.getRow(student, xssfSheet);
      cellObeyedOrNot = studentRow.createCell(returnColumn);
      String stringFormula = "ROUND(";
      // ROUND(x,0) rounds halves away from zero, so 59.5 returns 60.
      stringFormula+=(Utils.findColumn(totalsColumn) + "" + Utils.findRow(student));
      stringFormula += ",0)";
      cellObeyedOrNot.setCellFormula(stringFormula);
      if (HIGHLIGHTROWS) {
        if ((studentRow.getRowNum() - firstStudentRow) % 2 == 0)
          cellObeyedOrNot.setCellStyle(style.RETURNED_MARK_FILL3);
        else
          cellObeyedOrNot.setCellStyle(style.RETURNED_MARK);
      }
    }
    addStats(firstStudentRow + numberOfStudents + 1, returnColumn);
    addStatsTitles(firstStudentRow + numberOfStudents + 1, returnColumn+1); // the stats replaced the titles
  }

  /**
   * Only the header is written; no student cells are filled in this column.
   */
  public void addChecksumColumn(int width) {
    checksumColumn = this.obtainNextEmptyColumn();
    //this will ensure a nice big clear column
    xssfSheet.setColumnWidth(checksumColumn, 256*width);
    Row moduleNamesRow = CellUtil.getRow(moduleTitlesRow, xssfSheet);
    Cell nextHeading = moduleNamesRow.createCell(checksumColumn);
    nextHeading.setCellValue(style.headerChecksum);
  }


  /**
   * Requires addReturnResultsColumn to have run first, because the formula reads returnColumn.
   */
  public void addFailCodeColumn(double limit, int width) {
    failCodeColumn = this.obtainNextEmptyColumn();//note: remembered so it can be read via getFailCodeColumn
    //this will ensure a nice big clear column
    xssfSheet.setColumnWidth(failCodeColumn, 256*width);
    Row moduleNamesRow = CellUtil.getRow(moduleTitlesRow, xssfSheet);
    Cell nextHeading = moduleNamesRow.createCell(failCodeColumn);
    nextHeading.setCellValue(style.headerFailcode);
    nextHeading.setCellStyle(style.STYLE_SMALL);
    Row studentRow = null;
    Cell cellObeyedOrNot = null;
    for (int student = firstStudentRow; student < (firstStudentRow + numberOfStudents); student++) {
      studentRow = CellUtil.getRow(student, xssfSheet);
      cellObeyedOrNot = studentRow.createCell(failCodeColumn);
      String stringFormula = "IF(";
      stringFormula+=Utils.findColumn(returnColumn) + "" + Utils.findRow(student);
      // The limit is appended as a double, so a limit of 40 gives IF(X4<40.0,"code",""). The
      // comparison is on the rounded mark, so a total of 39.5 rounds to 40 and is not flagged.
      stringFormula+="<"+limit+",\"code\",\"\")";
      cellObeyedOrNot.setCellFormula(stringFormula);
      if (HIGHLIGHTROWS) {
        if ((studentRow.getRowNum() - firstStudentRow) % 2 == 0)
          cellObeyedOrNot.setCellStyle(style.STYLE_FILL3_SMALL);
        else
          cellObeyedOrNot.setCellStyle(style.STYLE_SMALL);
      }
    }
  }

}
