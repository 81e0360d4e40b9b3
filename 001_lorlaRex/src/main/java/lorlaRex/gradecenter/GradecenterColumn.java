/*
 * Keeps one named CSV column as two parallel string vectors, one with the values as imported and
 * one with the values to export. addRow appends to both, so a row index means the same row in
 * each. Edits go only to the export copy, and resetExportMarks copies the imported values back row
 * by row.
 */
package lorlaRex.gradecenter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * Store column data
 */
public class GradecenterColumn {

  private Vector<String> rowDataImported;
  private Vector<String> rowDataExport;

  private String columnName;

  public GradecenterColumn(String columnName) {

    this.columnName = columnName;

    rowDataImported = new Vector<>();
    rowDataExport = new Vector<>();
  }

  public void addRow(String value) {
    rowDataImported.add(value);
    rowDataExport.add(value);
  }

  public Vector<String> getRowDataImported() {
    return rowDataImported;
  }

  public String getImportedMark(int gc_index) {
    return rowDataImported.elementAt(gc_index);
  }

  public String getExportedMark(int gc_index) {
    return rowDataExport.elementAt(gc_index);
  }

  public void setExportedMark(int gc_row, String value) {
    rowDataExport.setElementAt(value, gc_row);
  }

  public String getColumnName() {
    return columnName;
  }

  public void exportCsv(OutputStreamWriter os, int gc_index) throws IOException {
    // Wraps the value in quotes and doubles any inner quote, so He said "hi" is written as "He
    // said ""hi""".
    os.write("\"" + getExportedMark(gc_index).replace("\"", "\"\"") + "\"");
  }

  public void exportCsvHeader(OutputStreamWriter os) throws IOException {
    os.write("\"" + columnName.replace("\"", "\"\"") + "\"");
  }

  public void resetExportMarks() {
    // Walks the imported size; the two vectors only grow together in addRow, so their sizes match.
    for (int n = 0; n < rowDataImported.size(); n++) {
      setExportedMark(n, getImportedMark(n));
    }
  }


  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer(columnName + ": ");
    for (int n = 0; n < rowDataImported.size(); n++) {
      sb.append(getImportedMark(n) + "->" + getExportedMark(n) + " ");
    }
    return sb.toString();
  }

}
