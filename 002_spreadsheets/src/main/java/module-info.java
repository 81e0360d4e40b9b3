/**
 * Declares an open module so reflection reaches all its packages, and readers inherit its four
 * dependencies.
 */
open module markingSpreadsheet {
	exports spreadsheets;
	exports uk.ac.vellemex.users.nns.marking;
	requires transitive java.xml.bind;
	requires transitive org.apache.poi.poi;
	requires transitive org.apache.poi.ooxml;
	requires transitive java.desktop;
}
