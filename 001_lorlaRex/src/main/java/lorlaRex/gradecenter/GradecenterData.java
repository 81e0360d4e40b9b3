/*
 * Holds the imported grade-centre table as a vector of GradecenterColumn objects. It is filled by
 * first adding headings with addNewColumn and then adding values with addToColumn. exportCsv and
 * printImportedRows walk the same grid row by row, taking the row count from the first column.
 * resetExportMarks restores every column's export values from the imported ones.
 */
package lorlaRex.gradecenter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Vector;

public class GradecenterData {

  private Vector<GradecenterColumn> columnData;

  public GradecenterData(String filename) {
    columnData = new Vector<>();
  }

  public void addNewColumn(String string) {
    columnData.add(new GradecenterColumn(string));
  }

  public void addToColumn(int column, String value) {
    // A column index past the headings makes Vector.get throw; the value is reported on standard
    // output and dropped instead of failing the import.
    try {
      columnData.get(column).addRow(value);
    } catch (Exception e) {
      System.out.println("More data columns than headings! Column:" + column + "Ignoring Value:'" + value + "'");
    }
  }

  String getColumnName(int column) {
    return columnData.elementAt(column).getColumnName();
  }

  public GradecenterColumn getColumn(int i) {
    return columnData.elementAt(i);
  }

  public Vector<GradecenterColumn> getcolumnData() {
    return columnData;
  }

  /**
   * Export data of every column except the last one
   *
   * @throws IOException
   */
  public void exportCsv(OutputStreamWriter os) throws IOException {

    /**
     * Export Headings
     */
    int n = 0;
    for (GradecenterColumn column : columnData) {
      // n counts columns as they are visited, so n < size - 1 skips the final one and n != 0 puts
      // a comma before every written column but the first.
      if (n < columnData.size() - 1) {
        if (n != 0) {
          os.write(",");
        }
        column.exportCsvHeader(os);
      }
      n++;
    }
    os.write(10); // Write line

    /**
     * Export each row
     */
    for (int row = 0; row < columnData.elementAt(0).getRowDataImported().size(); row++) {
      n = 0;
      for (GradecenterColumn column : columnData) {
        if (n < columnData.size() - 1) {
          if (n != 0) {
            os.write(",");
          }
          column.exportCsv(os, row);
        }
        n++;
      }
      os.write(10); // Write line
    }

  }

  public void resetExportMarks() {
    for (GradecenterColumn column : columnData) {
      column.resetExportMarks();
    }
  }


  public void printImportedRows() {
    for (int row = 0; row < columnData.elementAt(0).getRowDataImported().size(); row++) {
      int n = 0;
      StringBuffer sb = new StringBuffer("[" + row + "]");
      for (GradecenterColumn column : columnData) {
        if (n < columnData.size() - 1) {
          if (n != 0) {
            sb.append(",");
          }
          sb.append(column.getImportedMark(row));
        }
        n++;
      }
      System.out.println(sb);
    }
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    Iterator<GradecenterColumn> i = columnData.iterator();
    while (i.hasNext()) {
      sb.append(i.next() + "\n");
    }
    return sb.toString();
  }

}
