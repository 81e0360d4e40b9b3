package spreadsheets;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.StudentType;

/**
 * Acts as the wrapper for the workbook loaded for student details.
 * Creates the list from the workbook
 */

public class StudentInputSheet {

    private short listIDColumn = 1;
    private short listNameColumn = 2;
    private short listEmailColumn = 3;
    private short listFirstStudentRow = 5; // defaults

    private int numberOfStudents;
    private Sheet studentListSheet;

    /**
     * The constructor opens the workbook 
     *
     * @param inputWorkbook workbook containing student details (id, name, email)
     */
    public StudentInputSheet(String inputWorkbook) {
        // With a null path no sheet is loaded, and createStudentList returns -1 until
        // openStudentWorkbook succeeds.
        if (inputWorkbook != null) {
            openStudentWorkbook(inputWorkbook);
        }
    }

    /**
     * The constructor sets the column setups from input (if appropriate)
     *
     * @param idCol column for student id
     * @param nameCol column for student name
     * @param emailCol column for student email
     * @param firstRow first student row
     */
    public StudentInputSheet(BigInteger idCol, BigInteger nameCol, BigInteger emailCol, BigInteger firstRow) {
        // BigInteger.shortValue keeps only the low 16 bits, so values outside the short range are
        // not rejected.
        if (idCol != null) {
            listIDColumn = idCol.shortValue();
        }
        if (nameCol != null) {
            listNameColumn = nameCol.shortValue();
        }
        if (emailCol != null) {
            listEmailColumn = emailCol.shortValue();
        }
        if (firstRow != null) {
            listFirstStudentRow = firstRow.shortValue();
        }
    }

    /**
     * gets the number of students
     *
     * @return number of students counted by the last list creation
     */
    public int getNumberOfStudents() {
        return this.numberOfStudents;
    }

    /**
     * This method returns number of students and creates the list of students
     * from the workbook
     *
     * @param studentList list of students, cleared before filling
     * @return the number of student objects created or -1
     */
    public int createStudentList(List<StudentType> studentList) {

        if (studentListSheet == null) {
            return -1;
        }

        ObjectFactory of = new ObjectFactory();
        StudentType aNewStudent;

        // The caller's list is emptied even if no rows qualify.
        studentList.clear();
        this.numberOfStudents = 0;

        // POI rows and cells are 0-based while the configured numbers are 1-based, so row 5 is
        // index 4. The loop stops at the first row that does not exist, so a gap in the sheet ends
        // the list.
        int rowNo = listFirstStudentRow - 1;
        while (this.studentListSheet.getRow(rowNo) != null) {

            Row nextRow = this.studentListSheet.getRow(rowNo);
            Cell nextCell;

            // temporarily create a student
            aNewStudent = of.createStudentType();

            try {
                // get student id
                nextCell = nextRow.getCell(this.listIDColumn - 1);
                if (nextCell != null) {
                    switch (nextCell.getCellType()) {
                        case NUMERIC:
                            // The cast to int drops any fraction, so a cell showing 1234567.0
                            // gives the id "1234567".
                            aNewStudent.setId(Integer.toString(Double.valueOf(nextCell.getNumericCellValue()).intValue()));
                            break;

                        case STRING:
                            aNewStudent.setId(nextCell.getStringCellValue());
                            break;
                            
                        case FORMULA:
                            // A formula uses its cached result. A numeric result is converted like
                            // a numeric cell. Any other result is read as a string, which throws
                            // for a boolean or error result, and the row is then dropped by the
                            // catch below.
                            aNewStudent.setId(nextCell.getCachedFormulaResultType() == CellType.NUMERIC
                                    ? Integer.toString(Double.valueOf(nextCell.getNumericCellValue()).intValue())
                                    : nextCell.getStringCellValue());
                            break;
                            
                          // No id is set here, so the row is skipped by the blank-id test that
                          // follows.
                          default:
                              Utils.appendProgressMessage("WARNING unknown cell type in student ID list");
                            
                    }

                } else {
                    Utils.appendProgressMessage("WARNING null cell in student ID list");
                }

                // Only a missing id or an id of exactly one space skips the row. Such a row is not
                // counted and is not added.
                if (aNewStudent.getId() == null || aNewStudent.getId().equals(" ")) {
                    rowNo++;
                    continue;   // no id: not a student
                }
                // get student name
                nextCell = nextRow.getCell(this.listNameColumn - 1);
                if (nextCell != null) {
                    // Reading a numeric name or email cell as a string throws. The row is then
                    // dropped before it is counted.
                    aNewStudent.setName(nextCell.getStringCellValue());
                } else {
                    Utils.appendProgressMessage("WARNING null cell in student name list");
                    aNewStudent.setName("Unknown Student Name !");
                }

                // get student email 
                nextCell = nextRow.getCell(this.listEmailColumn - 1);
                if (nextCell != null) {
                    aNewStudent.setEmail(nextCell.getStringCellValue());
                } else {
                    Utils.appendProgressMessage("WARNING null cell in student email list");
                    aNewStudent.setEmail("Unknown Student Email !");
                }

                // The count is raised only after all three fields were read, so it matches the
                // number of students added to the list.
                this.numberOfStudents++;

                if (aNewStudent != null) {
                    // the student has a non blank id
                    studentList.add(aNewStudent);
                }
            } catch (Exception e) {
                // A failing row is skipped, and the loop still moves on to the next row.
                Utils.appendProgressMessage("Warning: entry in student data is suspect or incompatible type: " + e.getMessage());
            }
            rowNo++;
        }
        return this.numberOfStudents;
    }

    /**
     * get the Sheet containing the student details
     *
     * @return sheet containing student details
     */
    public Sheet getSheet() {
        return this.studentListSheet;
    }

    /**
     * Opens the student list workbook and keeps its first sheet
     *
     * @param studentListWorkbook path of the workbook
     * @return true if the workbook was opened
     */
    public boolean openStudentWorkbook(String studentListWorkbook) {
        if (studentListWorkbook == null) {
            Utils.appendProgressMessage("ERROR: file not found'" + studentListWorkbook + "'");
            return false;
        }
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(studentListWorkbook);
        } catch (FileNotFoundException ex) {
            Utils.appendProgressMessage("ERROR: file not found'" + studentListWorkbook + "'");
            return false;
        }

        Workbook fileWorkbook;

        try {
            fileWorkbook = WorkbookFactory.create(inputStream);
        } catch (IOException ioe) {
            Utils.appendProgressMessage("ERROR: cannot read student list workbook '" + studentListWorkbook + "'");
            return false;
        } catch (Exception e) {
            Utils.appendProgressMessage("ERROR: invalid workbook format? '" + studentListWorkbook + "'");
            return false;
        } finally {
            try {
                // The stream is closed whether or not the workbook was created.
                inputStream.close();    // the workbook is read into memory
            } catch (IOException e) {
                // noop
            }
        }

        Utils.appendProgressMessage("Reading student details for module from: " + studentListWorkbook);
        // Get the first sheet from the workbook
        this.studentListSheet = fileWorkbook.getSheetAt(0);

        return true;
    }

    /**
     * Opens the student csv list file and creates the list of students 
     * 
     * Due to awful field quoting employed by Excel we have to get clever. The 
     * problem with Excel CSV files is that fields which would otherwise not be 
     * quoted will be quoted with quotes and if the also contain commas (such as 
     * a typical name, " Surname, Given names " the field will be marked as quoted
     * but the inner quotes are not escaped! The only way out of this dilemma 
     * appears to be to find the real field, then worry about the next field.
     *
     * @param inputCSVfile path of the csv file
     * @param studentsFound list filled with the students read
     * @param aPanel calling panel for message dialogue
     * @return number of students loaded or -1 on failure
     */
    public int openStudentCSVfile(String inputCSVfile, List<StudentType> studentsFound, Component aPanel) {

        System.out.println("----- Loading students from csv file -----");
        ObjectFactory of = new ObjectFactory();
        StudentType aNewStudent;        // a temp new student
        studentsFound.clear();          // clear the list passed in
        boolean alreadyWarned = false;  // only warn user first time suspect file (if ⇒ more)
        int loadCount = 0;              // number of students found in this file
        int lineCount = 0;              // Line (row) count
        String nextCSVLine = "";

        // attempt to read in a csv (comma separated variable) text file (any type IO problem ⇒ fail
        // .txt files with commas also acceptable
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(inputCSVfile))) {

            while ((nextCSVLine = bufferedReader.readLine()) != null) {

                lineCount++;
                System.out.println(lineCount + ":" + nextCSVLine);

                if (nextCSVLine.length() > 0) {
                    // split on commas outside quoted fields
                    String[] fields = nextCSVLine.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

                    for (int i = 0; i < fields.length; i++) {
                        StringBuffer fsb = new StringBuffer(fields[i]);
                        // All quotes and '=' characters are removed from every field, so a field
                        // written as ="0123" becomes 0123.
                        while (fsb.indexOf("\"") != -1) {
                            fsb.deleteCharAt(fsb.indexOf("\""));
                        }
                        while (fsb.indexOf("=") != -1) {
                            fsb.deleteCharAt(fsb.indexOf("="));
                        }
                        fields[i] = fsb.toString();
                    }

                    // skip lines before first student row
                    if (lineCount >= this.listFirstStudentRow) {

                        aNewStudent = of.createStudentType();
                        // A line with fewer fields than the configured columns throws here. The
                        // whole load then fails and returns -1.
                        aNewStudent.setId(fields[this.listIDColumn - 1]);
                        aNewStudent.setName(fields[this.listNameColumn - 1]);
                        aNewStudent.setEmail(fields[this.listEmailColumn - 1]);
                        studentsFound.add(aNewStudent);
                        loadCount++;
                    } else {
                        // The length check keeps short header lines from throwing before the first
                        // student row.
                        if (fields.length > (this.listIDColumn - 1) && Utils.isStudentREF(fields[this.listIDColumn - 1])) {
                            if (!alreadyWarned) {
                                Utils.appendProgressMessage("<FONT COLOR=\"RED\">There appear to be students on row " + lineCount + " before the first row specified </FONT><br>" + nextCSVLine
                                        + "<br> <br><b>Check row numbers in the input file.</b>");
                                alreadyWarned = true;
                                Utils.messageDialog("There appear to be students on row " + lineCount + " before the first row specified\n\n Details in message area below", aPanel);
                            }
                        }
                    }
                }
            }
            return loadCount;
        } catch (Exception e) {
            Utils.appendProgressMessage("Problem while reading csv file line " + lineCount + ": " + nextCSVLine
                    + "<br> check column numbers and delimeters in the input file");
            // Students read before the failing line are discarded, so the caller never gets a
            // partial list.
            studentsFound.clear();
            return -1;
        }
    }

}
