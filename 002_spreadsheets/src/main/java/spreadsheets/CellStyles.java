/*
 * Builds a fixed set of cell styles for one XSSF workbook and holds them in public fields, next to
 * the text labels and column settings that other code reads. The constructor stores the workbook
 * and at once runs createCellStyles. That method makes the shared fonts, registers the number
 * formats, and fills the style fields through one private helper that applies borders, fill,
 * wrapping and horizontal alignment. The helper reads the BORDERSTYLE field at the moment of each
 * call, and createCellStyles switches that field between THIN and MEDIUM as it goes. So the order
 * of the assignments decides the border weight of each style.
 */
package spreadsheets;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*
 * Cell styles and text labels used when building the workbook
 */
public class CellStyles
{
	/**
	 * Set once by the constructor; every font, data format and style built below is created in
	 * this workbook, so the style fields apply to its cells.
	 */
	XSSFWorkbook workBook;

	// General text cell contents
	public String headerAssignment = "Assessment: ";
	/**
	 * These strings are plain text settings read by other code; nothing in this class reads any of
	 * the labels or headers.
	 */
	public String gradeRegionLabelSuffix = "_GRADES";
	public String labelMarksMatrix = "_MARKS";
	public String labelFeedbackMatrix = "_FEEDBACK";
	public String labelResultsMatrix = "RESULTS";
	public String labelSummaryMatrix = "SUMMARY";
	public String labelPickingForm = "__";
	public String labelPickingMatrix = "PICKING";
	public String labelPickingMatrixTasks = "Picking_tasks";
	public String labelPickingMatrixTaskPercent = "Picking_percents";
	public String headerComments = "Individual Comments";
	public String headerModuleContribution = "Module contribution %";
	public String headerAssignmentContribution = "Assignment %";
	public String headerChecksum = "Check Sum";
	public String headerFailcode = "Fail Code";
	public String headerTotal = "Raw Mark";
	public String headerReturn = "Returned Mark";
	public String headerModuleCode = "Module code";
	public String headerModuleName = "Module name";
	public String headerAvailableMark = "Maximum picking mark";

	public String absentText = "ABSENT";
	/**
	 * The value ends with three spaces and a line break, and both become part of any cell text
	 * built from it.
	 */
	public String noSubmissionText = "NON SUBMISSION   \n";

	// Personal details
	public int STR00009v1IDColumn = 3;
	public String STR00009studentReferenceColumnHeading = "Reference";
	public int STR00009v1firstOrderedStudentColumn = 4;
	public int STR00009v1lastOrderedStudentColumn = 11;
	public int STR00009PageColumn = 0;

	// Summary sheets with question marks
	public boolean summarySheetQuestionMarks = true;

	/**
	 * The border weight the helper applies to every side it draws. createCellStyles sets it to
	 * THIN and back to MEDIUM, so it holds MEDIUM once construction ends. Changing it afterwards
	 * alters no style that is already built.
	 */
	public BorderStyle BORDERSTYLE = BorderStyle.MEDIUM;
	/**
	 * Sizes in points, read only when createCellStyles makes its fonts: SMALLFONT sizes fontSmall
	 * and LARGEFONT sizes fontLarge.
	 */
	public short LARGEFONT = 14;
	public short SMALLFONT = 9;

	/**
	 * BORDERCOLOUR serves the plain bordered styles and LIGHTBORDERCOLOUR the bordered fill
	 * styles. The three shade colours are the fills of the FILL1, FILL2 and FILL3 styles, and all
	 * five are read only while styles are being built.
	 */
	public IndexedColors BORDERCOLOUR = IndexedColors.GREY_40_PERCENT;
	public IndexedColors LIGHTBORDERCOLOUR = IndexedColors.GREY_25_PERCENT;
	public IndexedColors SHADECOLOUR1 = IndexedColors.LIGHT_YELLOW;
	public IndexedColors SHADECOLOUR2 = IndexedColors.LIGHT_GREEN;
	public IndexedColors SHADECOLOUR3 = IndexedColors.LIGHT_TURQUOISE;
	
	// Cell styles
	public CellStyle STYLE_T;
	/**
	 * Populated by createCellStyles. In STYLE_T, B, TB, L, R, LR and BR, the letters name which
	 * sides get a border. FILL1 to FILL3 pick SHADECOLOUR1 to 3, and 0DP, 1DP and 2DP pick the
	 * number format.
	 */
	public CellStyle STYLE_B;
	public CellStyle STYLE_TB;
	public CellStyle STYLE_L;
	public CellStyle STYLE_R;
	public CellStyle STYLE_BR;
	public CellStyle STYLE_LR;
	public CellStyle STYLE_LR_BOLD;
	public CellStyle STYLE_CENTER;
	public CellStyle STYLE_CENTER_VERTICAL;
	public CellStyle STYLE_CENTER_VERTICAL_BOLD;
	public CellStyle STYLE_TOP;
	public CellStyle STYLE_RIGHT;
	public CellStyle STYLE_2DP;
	public CellStyle STYLE_2DP_ITALIC;
	public CellStyle STYLE_0DP;
	public CellStyle STYLE_1DP;
	public CellStyle STYLE_1DP_ITALIC;
	public CellStyle STYLE_BOLD_2DP;
	public CellStyle STYLE_BOLD_0DP;
	public CellStyle STYLE_ITALIC;
	public CellStyle STYLE_SMALL;
	public CellStyle STYLE_CENTER_BOLD;
	public CellStyle STYLE_CENTER_BOLD_VERTICAL;
	public CellStyle STYLE_TOP_BOLD;
	public CellStyle STYLE_FILL1;
	public CellStyle STYLE_FILL1_CENTER;
	public CellStyle STYLE_FILL1_CENTER_VCENTER_WRAP;
	public CellStyle STYLE_FILL1_CENTER_BOLD;
	public CellStyle STYLE_FILL1_BOLD;
	public CellStyle STYLE_FILL1_CENTER_VERTICAL;
	public CellStyle STYLE_FILL2;
	public CellStyle STYLE_FILL2_CENTER;
	public CellStyle STYLE_FILL2_CENTER_VCENTER_WRAP;
	public CellStyle STYLE_FILL2_CENTER_BOLD;
	public CellStyle STYLE_FILL2_BOLD;
	public CellStyle STYLE_FILL2_CENTER_VERTICAL;
	public CellStyle STYLE_FILL3;
	public CellStyle STYLE_FILL3_1DP;
	public CellStyle STYLE_FILL3_0DP;
	public CellStyle STYLE_FILL3_2DP;
	public CellStyle STYLE_FILL3_BOLD;
	public CellStyle STYLE_FILL3_BOLD_0DP;
	public CellStyle STYLE_FILL3_BOLD_2DP;
	public CellStyle STYLE_FILL3_SMALL;
	public CellStyle STYLE_WRAP;
	public CellStyle STYLE_R_WRAP;
	public CellStyle STYLE_FILL1_WRAP;
	public CellStyle STYLE_FILL2_WRAP;
	public CellStyle STYLE_WRAP_BOTTOM;
	public CellStyle STYLE_WRAP_BOTTOM_BOLD;
	public CellStyle COMMENTS_STYLE;
	public CellStyle COMMENTS_STYLE_FILL3;
	public CellStyle STYLE_VERTICAL;
	public CellStyle STYLE_CENTER_PERCENT;
	public CellStyle STYLE_VCENTER;
	public CellStyle STYLE_VCENTER_LARGE;
	public CellStyle STYLE_CENTER_VCENTER_LARGE;
	public CellStyle STYLE_L_VCENTER;
	public CellStyle RETURNED_MARK_FILL3;
	public CellStyle RETURNED_MARK;

	/**
	 * Styles are built at once, so the workbook must not be null. Later changes to the public
	 * colour, border or font-size fields have no effect unless createCellStyles runs again.
	 */
	public CellStyles(XSSFWorkbook workBook)
	{
		this.workBook = workBook;
		createCellStyles();
	}

	/**
	 * Starts from a new workbook style and, for each true side flag, sets BORDERSTYLE and the
	 * colour index on that side. borderColour is read only when a side flag is true, and
	 * fillColour only when filled is true, so null is allowed exactly when those flags are false.
	 * Example: LIGHTBORDERCOLOUR with top and bottom true, filled with SHADECOLOUR1 and
	 * BORDERSTYLE at THIN, gives thin light-grey top and bottom lines over a light yellow cell.
	 */
	private CellStyle createCellStyle(IndexedColors borderColour, boolean ShadeTop, boolean ShadeBottom,
			boolean ShadeLeft, boolean ShadeRight, boolean filled, IndexedColors fillColour, boolean wrapText,
			HorizontalAlignment alignment)
	{
		CellStyle style = workBook.createCellStyle();

		if (ShadeTop)
		{
			style.setBorderTop(BORDERSTYLE);
			style.setTopBorderColor(borderColour.getIndex());
		}
		if (ShadeBottom)
		{
			style.setBorderBottom(BORDERSTYLE);
			style.setBottomBorderColor(borderColour.getIndex());
		}
		if (ShadeRight)
		{
			style.setBorderRight(BORDERSTYLE);
			style.setRightBorderColor(borderColour.getIndex());
		}
		if (ShadeLeft)
		{
			style.setBorderLeft(BORDERSTYLE);
			style.setLeftBorderColor(borderColour.getIndex());
		}
		if (filled)
		{
			// A solid fill shows the foreground colour, which is why the colour goes into the
			// foreground with the SOLID_FOREGROUND pattern.
			style.setFillForegroundColor(fillColour.getIndex());
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		style.setWrapText(wrapText);
		style.setAlignment(alignment);
		return style;
	}

	/** Creates a style as above, rotated by 90 degrees */
	private CellStyle createCellStyle(IndexedColors borderColour, boolean ShadeTop, boolean ShadeBottom,
			boolean ShadeLeft, boolean ShadeRight, boolean filled, IndexedColors fillColour, boolean wrapText,
			HorizontalAlignment alignment, boolean setRotated)
	{
		// Builds the base style first, so borders, fill, wrapping and alignment match the
		// unrotated form before the rotation is added.
		CellStyle style = createCellStyle(borderColour, ShadeTop, ShadeBottom, ShadeLeft, ShadeRight, filled, fillColour, wrapText,
				alignment);
		// Rotation is in degrees from -90 to 90, and 90 turns the text to run upward from bottom
		// to top.
		style.setRotation((short) 90);
		return style;
	}

	/**
	 * This method is public and can run again. Each call creates a further set of fonts, formats
	 * and styles in the workbook and points the fields at the new objects.
	 */
	public void createCellStyles()
	{
		// Define fonts for the styles that will use them
		Font fontBold = workBook.createFont();
		// Each font is created once and shared by every style that calls setFont with it, so a
		// change to one of these font objects would change all of those styles together.
		fontBold.setBold(true);
		Font fontSmall = workBook.createFont();
		fontSmall.setFontHeightInPoints(this.SMALLFONT);
		Font fontItalic = workBook.createFont();
		fontItalic.setItalic(true);

		// Define data formats
		short format2DP = workBook.createDataFormat().getFormat("0.00");
		short format1DP = workBook.createDataFormat().getFormat("0.0");
		short format0DP = workBook.createDataFormat().getFormat("0");

		// Create cell styles
		// STYLE T, B, R, RB
		STYLE_T = createCellStyle(this.BORDERCOLOUR, true, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_B = createCellStyle(this.BORDERCOLOUR, false, true, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_TB = createCellStyle(this.BORDERCOLOUR, true, true, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_L = createCellStyle(this.BORDERCOLOUR, false, false, true, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_R = createCellStyle(this.BORDERCOLOUR, false, false, false, true, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_LR = createCellStyle(this.BORDERCOLOUR, false, false, true, true, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_BR = createCellStyle(this.BORDERCOLOUR, false, true, false, true, false, null, false, HorizontalAlignment.GENERAL);
		// No side flag is set, so the null border colour is never read.
		STYLE_CENTER = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.CENTER);
		// Unlike STYLE_T, which has a top border, this style has no border at all; its TOP is the
		// vertical alignment set on the next line.
		STYLE_TOP = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_TOP.setVerticalAlignment(VerticalAlignment.TOP);
		// Right horizontal alignment and no border, in contrast to STYLE_R, which has a right
		// border and general alignment.
		STYLE_RIGHT = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, false, HorizontalAlignment.RIGHT);

		// Fills
		// STYLE_FILL1 to STYLE_FILL3
		this.BORDERSTYLE = BorderStyle.THIN;
		STYLE_FILL1 = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, false, false, true, this.SHADECOLOUR1, false,
				HorizontalAlignment.GENERAL);
		// The base FILL1 and FILL2 styles also carry the one-decimal format, so 7.26 displays as
		// 7.3 in those cells.
		STYLE_FILL1.setDataFormat(format1DP);

		STYLE_FILL1_WRAP = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, false, false, true, this.SHADECOLOUR1, true,
				HorizontalAlignment.GENERAL);
		// Top vertical alignment makes wrapped lines start at the top edge of a tall row.
		STYLE_FILL1_WRAP.setVerticalAlignment(VerticalAlignment.TOP);

		STYLE_FILL2 = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, false, false, true, this.SHADECOLOUR2, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL2.setDataFormat(format1DP);

		STYLE_FILL2_WRAP = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, false, false, true, this.SHADECOLOUR2, true,
				HorizontalAlignment.GENERAL);
		STYLE_FILL2_WRAP.setVerticalAlignment(VerticalAlignment.TOP);

		// The FILL3 styles in this block share the four-sided thin border, the third shade and top
		// alignment. They differ only in number format, font or wrapping.
		STYLE_FILL3_0DP = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL3_0DP.setVerticalAlignment(VerticalAlignment.TOP);
		STYLE_FILL3_0DP.setDataFormat(format0DP);
		
		STYLE_FILL3 = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, false, HorizontalAlignment.GENERAL);
		STYLE_FILL3.setVerticalAlignment(VerticalAlignment.TOP);
		STYLE_FILL3_1DP = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL3_1DP.setVerticalAlignment(VerticalAlignment.TOP);
		STYLE_FILL3_1DP.setDataFormat(format1DP);
		STYLE_FILL3_2DP = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL3_2DP.setVerticalAlignment(VerticalAlignment.TOP);
		STYLE_FILL3_2DP.setDataFormat(format2DP);

		STYLE_FILL3_SMALL = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL3_SMALL.setVerticalAlignment(VerticalAlignment.TOP);
		STYLE_FILL3_SMALL.setFont(fontSmall);


		// The same as STYLE_FILL3 but with wrapping turned on, so long text breaks within the
		// column width instead of spilling into neighbouring cells.
		COMMENTS_STYLE_FILL3 = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, true,
				HorizontalAlignment.GENERAL);
		COMMENTS_STYLE_FILL3.setVerticalAlignment(VerticalAlignment.TOP);

		// STYLE_FILL1_CENTER to STYLE_FILL2_CENTER
		// STYLE_FILL1_CENTER_VCENTER etc.
		this.BORDERSTYLE = BorderStyle.MEDIUM;
		STYLE_FILL1_CENTER = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR1, false,
				HorizontalAlignment.CENTER);
		STYLE_FILL2_CENTER = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR2, false,
				HorizontalAlignment.CENTER);

		// The vertical centring in the name comes from the setVerticalAlignment call after
		// creation; the helper itself sets only horizontal alignment.
		STYLE_FILL1_CENTER_VCENTER_WRAP = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR1, true,
				HorizontalAlignment.CENTER);
		STYLE_FILL1_CENTER_VCENTER_WRAP.setVerticalAlignment(VerticalAlignment.CENTER);
		STYLE_FILL2_CENTER_VCENTER_WRAP = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR2, true,
				HorizontalAlignment.CENTER);
		STYLE_FILL2_CENTER_VCENTER_WRAP.setVerticalAlignment(VerticalAlignment.CENTER);

		// Cells for headings and the like.
		STYLE_WRAP = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, true,
				HorizontalAlignment.GENERAL);
		STYLE_WRAP.setVerticalAlignment(VerticalAlignment.TOP);
		
		STYLE_R_WRAP = createCellStyle(this.BORDERCOLOUR, false, false, false, true, false, null, true,
				HorizontalAlignment.GENERAL);
		STYLE_R_WRAP.setVerticalAlignment(VerticalAlignment.TOP);


		STYLE_WRAP_BOTTOM = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, true,
				HorizontalAlignment.GENERAL);
		STYLE_WRAP_BOTTOM.setVerticalAlignment(VerticalAlignment.BOTTOM);

		STYLE_WRAP_BOTTOM_BOLD = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, true,
				HorizontalAlignment.GENERAL);
		STYLE_WRAP_BOTTOM_BOLD.setVerticalAlignment(VerticalAlignment.BOTTOM);
		STYLE_WRAP_BOTTOM_BOLD.setFont(fontBold);


		// Bold stuff
		this.BORDERSTYLE = BorderStyle.THIN;
		STYLE_FILL3_BOLD_2DP = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL3_BOLD_2DP.setFont(fontBold);
		STYLE_FILL3_BOLD_2DP.setVerticalAlignment(VerticalAlignment.TOP);
		STYLE_FILL3_BOLD_2DP.setDataFormat(format2DP);

		STYLE_FILL3_BOLD = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL3_BOLD.setFont(fontBold);
		STYLE_FILL3_BOLD.setVerticalAlignment(VerticalAlignment.TOP);

		// STYLE_FILL1_BOLD to STYLE_FILL2_BOLD
		this.BORDERSTYLE = BorderStyle.MEDIUM;
		STYLE_FILL1_BOLD = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR1, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL1_BOLD.setFont(fontBold);
		STYLE_FILL2_BOLD = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR2, false,
				HorizontalAlignment.GENERAL);
		STYLE_FILL2_BOLD.setFont(fontBold);

		// Bold stuff
		STYLE_BOLD_2DP = createCellStyle(null, false, false, false, false, false, null, false,
				HorizontalAlignment.GENERAL);
		STYLE_BOLD_2DP.setFont(fontBold);
		STYLE_BOLD_2DP.setDataFormat(format2DP);

		STYLE_BOLD_0DP = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_BOLD_0DP.setFont(fontBold);
		STYLE_BOLD_0DP.setDataFormat(format0DP);

		STYLE_SMALL = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_SMALL.setFont(fontSmall);

		STYLE_ITALIC = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_ITALIC.setFont(fontItalic);

		STYLE_TOP_BOLD = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_TOP_BOLD.setFont(fontBold);
		STYLE_TOP_BOLD.setVerticalAlignment(VerticalAlignment.TOP);


		// STYLE_FILL1_CENTERED to STYLE_FILL2CENTERED_BOLD
		STYLE_FILL1_CENTER_BOLD = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR1, false,
				HorizontalAlignment.CENTER);
		STYLE_FILL1_CENTER_BOLD.setFont(fontBold);
		STYLE_FILL2_CENTER_BOLD = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR2, false,
				HorizontalAlignment.CENTER);
		STYLE_FILL2_CENTER_BOLD.setFont(fontBold);

		// These calls go through the rotated overload, giving centred text turned 90 degrees.
		STYLE_CENTER_VERTICAL = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.CENTER,
				true);
		STYLE_CENTER_VERTICAL_BOLD = createCellStyle(null, false, false, false, false, false, null, false,
				HorizontalAlignment.CENTER, true);
		STYLE_CENTER_VERTICAL_BOLD.setFont(fontBold);

		STYLE_FILL1_CENTER_VERTICAL = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR1, false,
				HorizontalAlignment.CENTER, true);
		STYLE_FILL2_CENTER_VERTICAL = createCellStyle(null, false, false, false, false, true, this.SHADECOLOUR2, false,
				HorizontalAlignment.CENTER, true);

		STYLE_CENTER_BOLD = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.CENTER);
		STYLE_CENTER_BOLD.setFont(fontBold);

		STYLE_CENTER_BOLD_VERTICAL = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.CENTER,
				true);
		STYLE_CENTER_BOLD_VERTICAL.setFont(fontBold);

		STYLE_LR_BOLD = createCellStyle(this.BORDERCOLOUR, false, false, true, true, false, null, false,
				HorizontalAlignment.GENERAL);
		STYLE_LR_BOLD.setFont(fontBold);

		COMMENTS_STYLE = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, true,
				HorizontalAlignment.GENERAL);
		COMMENTS_STYLE.setVerticalAlignment(VerticalAlignment.TOP);

		STYLE_CENTER_PERCENT = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.CENTER);

		// Percent format multiplies by 100 for display, so 0.125 shows as 12.5%.
		DataFormat dataFormatCustom = workBook.createDataFormat();
		STYLE_CENTER_PERCENT.setDataFormat(dataFormatCustom.getFormat("0.0%"));

		STYLE_2DP = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_2DP.setDataFormat(format2DP);

		STYLE_2DP_ITALIC = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_2DP_ITALIC.setFont(fontItalic);
		STYLE_2DP_ITALIC.setDataFormat(format2DP);

		STYLE_0DP = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_0DP.setDataFormat(format0DP);

		STYLE_1DP = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_1DP.setDataFormat(format1DP);

		STYLE_1DP_ITALIC = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		STYLE_1DP_ITALIC.setFont(fontItalic);
		STYLE_1DP_ITALIC.setDataFormat(format1DP);


		STYLE_VCENTER = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, true,
				HorizontalAlignment.GENERAL);
		STYLE_VCENTER.setVerticalAlignment(VerticalAlignment.CENTER);

		STYLE_L_VCENTER = createCellStyle(this.BORDERCOLOUR, false, false, true, false, false, null, true,
				HorizontalAlignment.GENERAL);
		STYLE_L_VCENTER.setVerticalAlignment(VerticalAlignment.CENTER);


		// It has the same light border colour, four sides and third shade as the FILL3 styles, but
		// it is built while BORDERSTYLE is MEDIUM, so its borders are medium rather than thin.
		// Bold type with the whole-number format shows 67.6 as 68.
		this.RETURNED_MARK_FILL3 = createCellStyle(this.LIGHTBORDERCOLOUR, true, true, true, true, true, this.SHADECOLOUR3, false,
				HorizontalAlignment.GENERAL);
		RETURNED_MARK_FILL3.setFont(fontBold);
		RETURNED_MARK_FILL3.setVerticalAlignment(VerticalAlignment.TOP);
		RETURNED_MARK_FILL3.setDataFormat(format0DP);

		// The unbordered, unfilled counterpart of RETURNED_MARK_FILL3, bold and shown as a whole
		// number.
		this.RETURNED_MARK = createCellStyle(null, false, false, false, false, false, null, false, HorizontalAlignment.GENERAL);
		RETURNED_MARK.setFont(fontBold);
		RETURNED_MARK.setDataFormat(format0DP);

		// This font is created last and is used only by the two large styles; it is both bold and
		// sized from LARGEFONT, 14 points unless that field is changed before the build.
		Font fontLarge = workBook.createFont();
		fontLarge.setBold(true);
		fontLarge.setFontHeightInPoints(this.LARGEFONT);
		STYLE_VCENTER_LARGE = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, true,
				HorizontalAlignment.GENERAL);
		STYLE_VCENTER_LARGE.setVerticalAlignment(VerticalAlignment.CENTER);
		STYLE_VCENTER_LARGE.setFont(fontLarge);

		STYLE_CENTER_VCENTER_LARGE = createCellStyle(this.BORDERCOLOUR, false, false, false, false, false, null, true,
				HorizontalAlignment.CENTER);
		STYLE_CENTER_VCENTER_LARGE.setVerticalAlignment(VerticalAlignment.CENTER);
		STYLE_CENTER_VCENTER_LARGE.setFont(fontLarge);
	}

	/*
	 *________________ END CELL STYLES_________________
	 */

}
