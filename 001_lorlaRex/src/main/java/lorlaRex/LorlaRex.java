package lorlaRex;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javafx.application.Platform;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import lorlaRex.additionalFeedback.TitledFeedbackWindow;
import lorlaRex.fx.FxDialogs;
import lorlaRex.fx.MarkingFxApp;
import lorlaRex.fx.configs.FxConfigurationTypeViewController;
import lorlaRex.fx.configs.FxOverviewTypeViewController;
import lorlaRex.results.optionalFeedback.RefreshableFeedbackWindow;
import lorlaRex.utils.Utils;

import spreadsheets.XmlValidationListener;

import uk.ac.vellemex.users.nns.marking.AssignmentType;
import uk.ac.vellemex.users.nns.marking.Markingscheme;
import uk.ac.vellemex.users.nns.marking.ObjectFactory;
import uk.ac.vellemex.users.nns.marking.ResultType;
import uk.ac.vellemex.users.nns.marking.TaskType;

/**
 * Main frame of the marking scheme and feedback assistant. It holds the
 * current marking scheme together with the code to create, load, save and
 * autosave it, and the current selection indices.
 */
public class LorlaRex extends JFrame implements ComponentListener,
		WindowListener {

	public static final String version = "1.0.1";
	private static final String mainTitle = "Marking Scheme and Feedback Assistant - Version "
			+ version;
	public static String appFileExtension = ".mfax";

	private Markingscheme markingScheme = null;
	private String schemePathAndFilename = null; // full path and filename of
													// current scheme

	/*
	 * Contains the index for the current assignment, task, grade and student.
	 * -1 means nothing is selected.
	 */
	private int currentSelectedAssessmentIndex = -1;
	private int currentSelectedTaskIndex = -1;
	private int currentSelectedGradeIndex = -1;
	private int currentSelectedStudentIndex = -1;

	/* Useful frames */
	public TitledFeedbackWindow AdditionalFeedbackWindowAssignment = null;
	public RefreshableFeedbackWindow AdditionalFeedbackEntryResults = null;

	private String xmlSchemaName = "uk.ac.vellemex.users.nns.marking";

	private String overviewTabLabelText = "Module";
	private String assessmentTabLabelText = "Assessments";
	private String spreadsheetTabLabelText = "Spreadsheet";
	private String gradecenterTabLabelText = "BlackBoard";
	private String helpTabLabelText = "Help";
	private String resultsTabLabelText = "Results";
	private String feedbackTabLabelText = "Feedback";

	private String defaultModuleCode = "Enter module code";
	public String defaultMarkingSchemeName = "Enter marking scheme name";
	private String defaultModuleName = "Enter module name";

	private String MARKING_SCHEMA_NAME = "Marking.xsd";

	private String BackupFileExtension = "";

	public static int fontSizeAdjustment = 0;

	public boolean refreshAll = false;

	public static void main(String[] args) {
		System.out.println(mainTitle);
		System.out.println("JRE version: "
				+ System.getProperty("java.runtime.version"));

		MarkingFxApp.main(args);
	}

	public static void increaseUIFont(int sizeAdjustment) {
		// Every font in the UI defaults is resized by the adjustment. Repeated calls add up, and a
		// negative value shrinks the fonts. Only components that read the defaults afterwards pick
		// up the change.
		Enumeration<Object> keys = UIManager.getDefaults().keys();
		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key,
						new FontUIResource(((FontUIResource) value).getFamily(),
								((FontUIResource) value).getStyle(),
								((FontUIResource) value).getSize()
										+ sizeAdjustment));
			}
		}
	}

	public Markingscheme getMarkingScheme() {
		return markingScheme;
	}

	public void setMarkingScheme(Markingscheme markingScheme) {
		this.markingScheme = markingScheme;
		// A scheme set from outside starts as unchanged.
		markSaved();
	}

	public void resetSpreadsheetFilenames() {
	}

	/**
	 * Sets the marking scheme path and file name.
	 * 
	 * @param MARKING_SCHEMEAndFilename
	 *            the full path and file name of the marking scheme
	 */
	public void setMarkingSchemePathAndFileName(
			String MARKING_SCHEMEAndFilename) {
		this.schemePathAndFilename = MARKING_SCHEMEAndFilename;
	}

	/**
	 * Sets the marking scheme file (retaining the path)
	 * 
	 * @param markingSchemePathAndFileName
	 *            the new marking scheme file
	 */
	public void setMarkingSchemeFileOnly(String markingSchemePathAndFileName) {
		schemePathAndFilename = getFilePathOnly()
				+ File.separatorChar + markingSchemePathAndFileName;
	}	
	
	/**
	 * This method returns only the file path (without the file name) for the given
	 * scheme file. So /home/user/scheme.xml returns /home/user/.
	 * 
	 * If the scheme filename is not set, then the method returns null.
	 * 
	 * If no path is set, then it returns the empty string.
	 * 
	 * The returned path will terminate in a file separator character.
	 * 
	 * @return file path without the file name
	 */
	public String getFilePathOnly() {
		
		if (schemePathAndFilename == null)
			return null;
		
		// getParent is null for a bare name such as "scheme.mfax", which gives an empty path.
		String filePath = new File(schemePathAndFilename).getParent();	
		
		if (filePath == null)
			return "";
		
		return filePath + File.separatorChar;  // append the separator character
	}
	
	/**
	 * This method returns only the file name (without the file path) for the given
	 * scheme.
	 * 
	 * If the scheme filename is not set, then the method returns null.
	 *  
	 * @return file name without the file path
	 */
	public String getFileNameOnly() {
		
		if (schemePathAndFilename == null)
			return null;
		
		return new File(schemePathAndFilename).getName();
	}
	
	
	/**
	 * Manufactures a new empty default scheme.
	 * 
	 */
	public LorlaRex() {
		super(mainTitle);

		// Construct the backup suffix
		Calendar cal = Calendar.getInstance();
		// The suffix is fixed once per session, so every autosave in this session overwrites the
		// same file. The pattern uses dots and hyphens rather than colons, so it is valid in file
		// names.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy-HH.mm.ss");
		BackupFileExtension = sdf.format(cal.getTime());

		// The field is always null at this point, so a new default scheme is built every time.
		if (markingScheme == null) {
			markingScheme = manufactureMarkingscheme();
		}

		Utils.MessagePanel = new MessagePanel();
		addComponentListener(this);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

	}

	public Markingscheme manufactureMarkingscheme() {
		ObjectFactory f = new ObjectFactory();
		markingScheme = f.createMarkingscheme();
		markingScheme.setOverview(f.createOverviewType());
		markingScheme.setConfigurations(f.createConfigurationType());
		markingScheme.getOverview().setHighlighting("ROWS");
		markingScheme.getOverview().setMarkingSchemeName(
				defaultMarkingSchemeName);
		markingScheme.getOverview().setModuleCode(defaultModuleCode);
		markingScheme.getOverview().setModuleName(defaultModuleName);
		markingScheme.getOverview().setVersion(new BigDecimal(1.0));
		markingScheme.getConfigurations().setStudentListFirstStudentRow(
				FxOverviewTypeViewController.DEFAULT_STUDENT_LIST_FIRST_STUDENT_ROW);
		markingScheme.getConfigurations().setStudentListIdColumn(
				FxOverviewTypeViewController.DEFAULT_STUDENT_LIST_ID_COLUMN);
		markingScheme.getConfigurations().setStudentListNameColumn(
				FxOverviewTypeViewController.DEFAULT_STUDENT_LIST_NAME_COLUMN);
		markingScheme.getConfigurations()
				.setStudentListEmailColumn(
						FxOverviewTypeViewController.DEFAULT_STUDENT_LIST_EMAIL_COLUMN);
		markingScheme.getConfigurations().setPassmark(
				FxConfigurationTypeViewController.DEFAULT_PASSMARK);
		markingScheme.getConfigurations().setStudentListName("STR06010.csv");
		markingScheme.getConfigurations().setCoveringNote("");
		markingScheme.getConfigurations().setFeedbackDefaultWidth(
				FxConfigurationTypeViewController.DEFAULT_FEEDBACK_WIDTH);

		markingScheme.getConfigurations().setIndividualCommentsDefaultWidth(
				FxConfigurationTypeViewController.DEFAULT_INDIVIDUAL_COMMENTS_WIDTH);
		markingScheme.getConfigurations().setMarksColumnsDefaultWidth(
				FxConfigurationTypeViewController.DEFAULT_MARKS_COLUMNS_WIDTH);
		markingScheme.getConfigurations().setStudentIdDefaultWidth(
				FxConfigurationTypeViewController.DEFAULT_STUDENT_ID_WIDTH);
		markingScheme
				.getConfigurations()
				.setGradeDescriptionRowHeightInPoints(
						FxConfigurationTypeViewController.DEFAULT_GRADE_DESCRIPTION_ROW_HEIGHT);
		markingScheme.getConfigurations().setSheetMagnification(
				FxConfigurationTypeViewController.DEFAULT_SHEET_MAGNIFICATION);

		// A new scheme has no file yet, so autosaves are skipped until a file name is set.
		setMarkingSchemePathAndFileName(null);

		resetSpreadsheetFilenames();
		currentSelectedAssessmentIndex = -1;
		currentSelectedTaskIndex = -1;
		currentSelectedGradeIndex = -1;
		currentSelectedStudentIndex = -1;
		
		// The default scheme becomes the saved baseline, so an untouched new scheme is not
		// reported as dirty.
		markSaved();
		
		return markingScheme;
	}

	/**
	 * Loads the marking scheme named by the first argument (if any) and
	 * returns an HTML status message.
	 */

	public String loadmarkingscheme(String[] args) {

		Markingscheme newScheme;
		StringBuffer fileFlags = new StringBuffer();

		if (args.length > 0) {
			// An absolute path guarantees that a bare file name on the command line still has a
			// parent folder for autosaves and for the autosave listing.
			String markingSchemeFilename = new File(args[0]).getAbsolutePath();
			String oldFileName = schemePathAndFilename;
			// The path is set before unmarshalling because the filename fixup appends the
			// extension to it and compares against getFileNameOnly().
			setMarkingSchemePathAndFileName(markingSchemeFilename);

			fileFlags.append("<p>Marking scheme specified as: "
					+ markingSchemeFilename);
			

			newScheme = unmarshalMarkingScheme(markingSchemeFilename, true);

			if (newScheme != null) {
				setMarkingScheme(newScheme);
			} else {
				// keep the current scheme's file, so a save can't overwrite the failed one
				setMarkingSchemePathAndFileName(oldFileName);
			}

			// This is true only if no scheme existed before, since a failed load leaves the
			// previous scheme in place.
			if (getMarkingScheme() == null) {
				System.out
						.println("Failed to load marking scheme... creating new blank scheme");
				manufactureMarkingscheme();
			}

			resetSpreadsheetFilenames();
			updateAllViews();

		}

		// This line is added even when no scheme argument was given.
		fileFlags.append("<br>Properties loaded from '" + Utils.WorkingDir
				+ Utils.separatorChar + Utils.propertiesFilename + "'");

		return fileFlags.toString();
	} // method loadmarkingscheme

	/**
	 * Unmarshal marking scheme.
	 *
	 * @param markingSchemeFile
	 *            the marking scheme file to be unmarshalled
	 * @param allowFilenameFixup
	 *            This flag should only be set when loading a new scheme.
	 * @return the markingscheme
	 */

	public Markingscheme unmarshalMarkingScheme(String markingSchemeFile,
			boolean allowFilenameFixup) {

		Markingscheme markingScheme = null;
		System.out.println("Unmarshal Marking Scheme " + markingSchemeFile);

		if (markingSchemeFile == null) {
			return null;
		}

		// Clear previous error messages
		Utils.MessagePanel.clearErrors();

		JAXBContext jaxbContext = null;
		Unmarshaller um = null;
		Schema schema = null;

		// Append the application extension unless the name already ends in
		// .xml or that extension
		if (!markingSchemeFile.endsWith(".xml")
				& !markingSchemeFile.endsWith(appFileExtension)) {
			// Example: "scheme" becomes "scheme.mfax", while "scheme.xml" is kept as it is. The
			// stored path changes only when fixup is allowed.
			markingSchemeFile = markingSchemeFile + appFileExtension;
			if (allowFilenameFixup)
				setMarkingSchemePathAndFileName(markingSchemeFile);
		}

		try {
			jaxbContext = JAXBContext.newInstance(xmlSchemaName);
		} catch (Exception e) {
			Utils.MessagePanel.displaySystemError("Can't open schema: "
					+ xmlSchemaName + e);
		}
		/*
		 * Create Unmarshaller
		 */
		try {
			// If the context could not be created, it is still null here. The resulting exception
			// is caught below and the load returns null.
			um = jaxbContext.createUnmarshaller();
		} catch (Exception e) {
			Utils.MessagePanel
					.displaySystemError("Fatal Error: Can't create unmarshaller "
							+ xmlSchemaName);
			return null;
		}

		// create event handler to handle any xml validation errors.
		XmlValidationListener xmlListener = new XmlValidationListener();
		try {
			um.setEventHandler(xmlListener);
		} catch (JAXBException e) {
			Utils.MessagePanel
					.displaySystemError("WARNING: can't register XML validation handler\n"
							+ e);
		}

		// Lookup some default schema
		SchemaFactory sf = SchemaFactory
				.newInstance("http://www.w3.org/2001/XMLSchema");
		spreadsheets.Utils utils = new spreadsheets.Utils();
		try {
			// If the schema file cannot be found, unmarshalling goes ahead without validation.
			schema = sf.newSchema(utils.getMarkingSchemaFile(MARKING_SCHEMA_NAME));
			um.setSchema(schema);
		} catch (Exception e) {
			Utils.MessagePanel
					.displayError("Can't find schema description: "
							+ MARKING_SCHEMA_NAME
							+ " no xml validation possible (this could lead to obscure error messages in the event of marking scheme errors)");
		}

		/* unmarshal a descriptor document into a Java representation */
		try (FileInputStream fsi = new FileInputStream(markingSchemeFile)) {
			markingScheme = (Markingscheme) um.unmarshal(fsi);
		} catch (FileNotFoundException f) {
			Utils.MessagePanel.displayError("Can't find file "
					+ markingSchemeFile);
			
			final String  notFoundMessage = "Can't find file "+markingSchemeFile;
			// Show Javafx dialog
			Platform.runLater(() -> {
				FxDialogs.messageDialog(notFoundMessage);
			});

			// Show in the Swing message panel
			SwingUtilities.invokeLater(() -> {
				Utils.MessagePanel.displayError(notFoundMessage);
			});
			return null;
		} catch (JAXBException e2) {
			Utils.MessagePanel
					.displayError("Can't unmarshall " + markingSchemeFile
							+ "Refer to terminal output for details");
			// markingSchemeFile is reassigned above, so the lambda needs an effectively final
			// copy.
			final String  invalidFile = markingSchemeFile;
			Platform.runLater(() -> {
				FxDialogs.messageDialog("Invalid or corrupted file ! "
						+  invalidFile);
			});

			e2.printStackTrace();
			return null;
		} catch (IOException e3) {
			// noop: the scheme was read, only closing the file failed
		}

		// Validation errors reported by the listener do not stop the load. The scheme is still
		// returned, with a warning.
		if (xmlListener.errorsOccured) {
			Utils.MessagePanel.displayWarning("The marking scheme '"
					+ markingSchemeFile
					+ " is incomplete\n<br>Please correct the marking scheme description !"
					+ "<br>Error details on the assessments page message area");
		}

		// put up some info message
		Utils.MessagePanel.displayMessage("Marking scheme: '"
				+ markingScheme.getOverview().getMarkingSchemeName()
				+ "'<br>loaded from file: " + markingSchemeFile);

		// If the scheme name and year stored in the file do not match the
		// file name, take the scheme name from the file name so the scheme is
		// saved under the name the user opened.

			if (allowFilenameFixup && markingScheme != null && markingScheme.getCohort() != null
					&& !(markingScheme.getOverview().getMarkingSchemeName()
							+ "_" + markingScheme.getCohort().getYear() + appFileExtension)
							.equals(getFileNameOnly())) {

				// Worked example: the file opened is "Quiz_7.mfax", the stored scheme name is
				// "Exam" and the year is 7. "Exam_7.mfax" differs from the file name, so "_7", the
				// extension and ".xml" are stripped, and the scheme is renamed "Quiz".
				String oldScheme = getFileNameOnly().replace("_" + markingScheme.getCohort().getYear(), "")
						.replace(appFileExtension, "").replace(".xml", "");

				String messageString = "Marking scheme filename does not match specified filename and year: \n"
						+ "file will be saved as: \n"
						+ oldScheme
						+ "_"
						+ markingScheme.getCohort().getYear()
						+ appFileExtension
						+ "\nChange 'Marking scheme (file) name' and 'Year' if required. ";

				Platform.runLater(() -> {
					FxDialogs.messageDialog(messageString);
				});

				markingScheme.getOverview().setMarkingSchemeName(oldScheme);
			}

			resetSpreadsheetFilenames();
			// Indices from the previous scheme may not exist in the loaded one, so all selections
			// go back to none.
			currentSelectedAssessmentIndex = -1;
			currentSelectedTaskIndex = -1;
			currentSelectedGradeIndex = -1;
			currentSelectedStudentIndex = -1;
			return markingScheme;
	}

	/**
	 * Cleans the marking scheme and writes it to the current scheme file.
	 */
	public void marshalMarkingScheme() {
		Utils.MessagePanel.clearErrors();

		// Could warn user that the current marking scheme is somehow invalid
		// (which could help catch some marking scheme building rubbish)
		if (cleanOptions() == false) {
			Utils.MessagePanel
					.displayWarning("Marking scheme is incomplete: "
							+ schemePathAndFilename
							+ " and should be completed before use.");
		}


		JAXBContext jaxbContext = null;
		Marshaller marshaller = null;
		XmlValidationListener xmlListener = new XmlValidationListener();
		Schema schema = null;
		FileOutputStream fso;

		try {
			/*
			 * Create output stream for marking scheme save
			 */
			fso = new FileOutputStream(schemePathAndFilename);
		} catch (Exception e1) {
			Utils.MessagePanel.displayError("Can't open output file: "
					+ schemePathAndFilename
					+ "\n please select another folder or name");
			// Clearing the path makes later autosaves and findOldAutosaveFiles return early until
			// a new file name is set. getFileNameOnly and getFilePathOnly then return null.
			schemePathAndFilename = null;
			return;
		}

		try {
			jaxbContext = JAXBContext.newInstance(xmlSchemaName);
		} catch (Exception e2) {
			Utils.MessagePanel.displayError("Can't open schema: "
					+ xmlSchemaName + e2);
		}

		try {
			marshaller = jaxbContext.createMarshaller();
		} catch (Exception e2) {
			Utils.MessagePanel
					.displaySystemError("Can't create unmarshaller " + xmlSchemaName);
			// Without a marshaller nothing can be saved, and the application exits with status 1.
			System.exit(1);
		}

		// create event handler to handle any xml validation errors.
		try {
			marshaller.setEventHandler(xmlListener);
		} catch (JAXBException e2) {
			Utils.MessagePanel
					.displaySystemError("WARNING: can't register XML validation handler\n"
							+ e2);
		}

		// Lookup default schema
		SchemaFactory sf = SchemaFactory
				.newInstance("http://www.w3.org/2001/XMLSchema");
		spreadsheets.Utils utils = new spreadsheets.Utils();
		try {
			schema = sf.newSchema(utils.getMarkingSchemaFile(MARKING_SCHEMA_NAME));
			marshaller.setSchema(schema);
		} catch (Exception e) {
			Utils.MessagePanel
					.displayError("Can't find schema description: "
							+ MARKING_SCHEMA_NAME
							+ " no xml validation possible (the integrity of the marking scheme cannot be guaranteed)");
		}

		/* marshal the xml to the file */
		try {
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(markingScheme, fso);
		} catch (Exception e3) {
			Utils.MessagePanel.displayError("Can't marshall "
					+ schemePathAndFilename + e3 + "<br> File not saved");
			try {
				fso.close();
			} catch (IOException e) {
				// noop
			}
			return;
		}

		try {
			fso.close();
		} catch (Exception e3) {
			Utils.MessagePanel
					.displaySystemError("Can't close output file: "
							+ schemePathAndFilename);
			return;
		}

		if (xmlListener.errorsOccured) {
			Utils.MessagePanel.displayError("Saved marking scheme '"
					+ schemePathAndFilename
					+ "' is not fully valid"
					+ "<br>Please correct or complete before use. <br>Refer to Assessments tab message area for details.");
			return;
		}

		Utils.MessagePanel.displayMessage("File written as: "
				+ schemePathAndFilename);
	
		
		// This is reached only when the file was written, closed and passed validation. The early
		// returns above leave the scheme dirty.
		markSaved();
	} // marshalMarkingScheme()

	/*
	 * Writes an autosave copy of the marking scheme next to the scheme file,
	 * if regular backups are enabled.
	 */
	public void marshalBackupMarkingScheme() {
		
		// Backups are on unless the property is explicitly set to false.
		if (Utils.getProperty("_AUTO_WRITE_REGULAR_BACKUP", true) == false)
			return;

		if (schemePathAndFilename == null) {
			return;
		}

		// cleanOptions() is called for its side effects: it clears grade items where a maximum
		// mark is set and removes blank results.
		if (cleanOptions() == false) {
			// The result is ignored; cleanOptions() is called for its cleaning
		}

		JAXBContext jaxbContext = null;
		Marshaller marshaller = null;

		FileOutputStream fso;
		try {
			// No XML schema is set on this marshaller, so the backup is written even when the
			// scheme would fail validation. Every failure below closes the stream and returns
			// silently.
			fso = new FileOutputStream(schemePathAndFilename+"-autosave-started "+BackupFileExtension);
		} catch (Exception e1) {
			return;
		}

		try {
			jaxbContext = JAXBContext.newInstance(xmlSchemaName);
		} catch (Exception e2) {
			try {
				fso.close();
			} catch (IOException e) {
				// noop
			}
			return;
		}

		try {
			marshaller = jaxbContext.createMarshaller();
		} catch (Exception e2) {
			try {
				fso.close();
			} catch (IOException e) {
				// noop
			}
			return;
		}

		
		
		
		// create event handler to handle any xml validation errors.
		XmlValidationListener xmlListener = new XmlValidationListener();
		try {
			marshaller.setEventHandler(xmlListener);
		} catch (JAXBException e2) {
			try {
				fso.close();
			} catch (IOException e) {
				// noop
			}
			return;
		}

		/* marshal the xml to the file */
		try {
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			marshaller.marshal(markingScheme, fso);
		} catch (Exception e1) {
			try {
				fso.close();
			} catch (IOException e) {
				// noop
			}
			return;
		}

		try {
			fso.close();
		} catch (Exception e1) {
			return;
		}
		

		System.gc();
	} // marshalBackupMarkingScheme()
	
	
	
	/**
	 * Lists the autosave files in the scheme's folder, except the one written
	 * by this session.
	 */
	public File[] findOldAutosaveFiles() {
		
		if (schemePathAndFilename == null) {
			return new File[0];
		}

		File dir = new File( getFilePathOnly() );
		
		final String newAutosaveFilename = new File(schemePathAndFilename).getName()+"-autosave-started "+BackupFileExtension;
		
		// Every file in the folder containing the marker is matched, including autosaves of other
		// schemes in the same folder. listFiles returns null if the folder cannot be listed, and
		// that case is turned into an empty array below.
		File[] result = dir.listFiles((d, name) -> name.contains("-autosave-started ") && !name.equals(newAutosaveFilename));
		
		if (result == null) {
			return new File[0];
		}
		
		return result;
	}


	/**
	 * Cleans various options from the marking scheme.
	 */
	public boolean cleanOptions() {

		boolean returnVal = true;

		StringBuffer errors = new StringBuffer();
		StringBuffer warnings = new StringBuffer();

		Iterator<AssignmentType> ai = markingScheme.getAssessment().iterator();

		while (ai.hasNext()) {
			AssignmentType assignment = ai.next();

			// compareTo is used because BigDecimal.equals also compares scale, so 0.0 would not
			// equal ZERO.
			if (assignment.getPercentage().compareTo(BigDecimal.ZERO) == 0) {
				warnings.append("Assessment: '" + assignment.getName()
						+ "' contributes zero percent to the module!<br>");
			}

			// Ensure Tasks has at least one task
			if (assignment.getTasks().getTaskItem().isEmpty()) {
				errors.append("Assessment: '" + assignment.getName()
						+ "' does not have any tasks.<br>");
				returnVal = false;
			}

			Iterator<TaskType> ms = assignment.getTasks().getTaskItem()
					.iterator();
			while (ms.hasNext()) {
				TaskType task = ms.next();

				if (task.getPercentage().compareTo(BigDecimal.ZERO) == 0) {
					warnings.append("Assessment: '" + assignment.getName()
							+ "', Task: '" + task.getName()
							+ "' contributes zero percent to the module!<br>");
				}

				// If max mark is set then remove (grade) options
				if (task.getMarks().getMaximumMark() != null) {

					// A maximum mark takes precedence, and the grade list is discarded on every
					// save or autosave. This cannot be undone.
					task.getMarks().getGradeItem().clear();

					if (task.getMarks().getMaximumMark().compareTo(BigDecimal.ZERO) == 0) {
						warnings.append("Assessment: '" + assignment.getName()
								+ "', Task: '" + task.getName()
								+ "' Maximum mark for is zero!<br>");
					}
				} else { /* no max mark task - must have grades */
					if ( task.getMarks().getGradeItem().isEmpty()) {
						errors.append("Assessment: '" + assignment.getName()
								+ ", '" + task.getName()
								+ "' does not have grades (or maximum mark). "
								+ "<br>");
						returnVal = false;
					}
				}

				// Now go through results deleting blank results!
				Vector<ResultType> removeResults = new Vector<ResultType>();

				Iterator<ResultType> mResults = task.getResults().iterator();
				while (mResults.hasNext()) {

					ResultType result = mResults.next();

					if (result.getMarks().getGrade() == null
							&& result.getMarks().getMark() == null) {
						removeResults.add(result);
					}
				}
				task.getResults().removeAll(removeResults);

			} // while (tasks)
		} // while (assignments)

		// Earlier messages are cleared only when there is something new to report.
		if (warnings.length() > 0 | errors.length() > 0) {
			Utils.MessagePanel.clearErrors();
		}

		if (warnings.length() > 0)
			Utils.MessagePanel.displayWarning(warnings.toString());

		if (errors.length() > 0)
			Utils.MessagePanel.displayError(errors.toString());

		return returnVal;
	}

	/**
	 * Builds an HTML summary of the assessment and task percentage
	 * contributions.
	 * 
	 * @return the summary text
	 */
	public String getSummary() {

		StringBuffer summaryText1 = new StringBuffer();
		StringBuffer summaryText2 = new StringBuffer();

		// At most two decimals are shown, so 33.333 prints as "33.33" and 100.0 as "100".
		DecimalFormat decF = new DecimalFormat("###.##");

		if (markingScheme.getAssessment() == null)
			return "No Assessments";

		double percentTablevel1 = 0.0;

		double maxCohortTotal = 0.0;

		Iterator<AssignmentType> ai = markingScheme.getAssessment().iterator();

		summaryText1.append("Assessment contributions to module: ");
		while (ai.hasNext()) {
			AssignmentType assignment = ai.next();

			// Work out percentage contribution
			percentTablevel1 += assignment.getPercentage().doubleValue();
			summaryText1.append(assignment.getPercentage().doubleValue()
					+ " + ");

			summaryText2.append("'" + assignment.getName() + "': ");
			if (assignment.getTasks().getTaskItem().isEmpty()) {
				summaryText2.append("Assesment has no tasks.\n");
			}

			double tempPercent2 = 0.0;
			Iterator<TaskType> ms = assignment.getTasks().getTaskItem()
					.iterator();
			while (ms.hasNext()) {

				TaskType task = ms.next();
				tempPercent2 += task.getPercentage().doubleValue();
				summaryText2.append(task.getPercentage().doubleValue() + " + ");

			}
			// This drops the plus sign of the last " + " separator.
			summaryText2.delete(summaryText2.length() - 3,
					summaryText2.length() - 1);
			summaryText2.append(" = " + decF.format(tempPercent2) + "%");
			// Task totals are weighted by the assessment share. Example: an assessment at 40% with
			// tasks summing to 100 adds 40, and one at 60% with tasks summing to 50 adds 30,
			// giving 70.
			maxCohortTotal += tempPercent2
					* assignment.getPercentage().doubleValue() / 100.0;

			summaryText2.append("<br>");
		}

		summaryText1.delete(summaryText1.length() - 2,
				summaryText1.length() - 1);
		summaryText1.append(" = " + decF.format(percentTablevel1) + "%");

		return "<b>"
				+ summaryText1.toString()
				+ "</b> (total allocatable marks ignoring task/assignment choices: "
				+ decF.format(maxCohortTotal) + "%)<br>"
				+ summaryText2.toString();

	}

	/**
	 * get updateViews.
	 * 
	 * Default action to have no function.
	 */
	public void updateView() {  };

	/**
	 * get updateViews.
	 * 
	 * Default action - allow for disabled.
	 */
	public void updateAllViews() {
		refreshAll = false;
	}

	// Selection methods

	public int getCurrentSelectedAssessmentIndex() {
		return currentSelectedAssessmentIndex;
	}

	public int getCurrentSelectedTaskIndex() {
		return currentSelectedTaskIndex;
	}

	public int getCurrentSelectedGradeIndex() {
		return currentSelectedGradeIndex;
	}

	public int getCurrentSelectedStudentIndex() {
		return currentSelectedStudentIndex;
	}

	public void setCurrentSelectedAssessmentIndex(
			int currentSelectedAssessmentIndex) {
		// Choosing a different assessment selects the first task and grade (0), not none (-1).
		// Choosing the same one again keeps them.
		if (currentSelectedAssessmentIndex != this.currentSelectedAssessmentIndex) {
			currentSelectedTaskIndex = 0;
			currentSelectedGradeIndex = 0;
		}

		this.currentSelectedAssessmentIndex = currentSelectedAssessmentIndex;
	}

	public void setCurrentSelectedTaskIndex(int currentSelectedTaskIndex) {
		// Choosing a different task selects the first grade.
		if (currentSelectedTaskIndex != this.currentSelectedTaskIndex) {
			currentSelectedGradeIndex = 0;
		}
		this.currentSelectedTaskIndex = currentSelectedTaskIndex;
	}

	public void setCurrentSelectedGradeIndex(int currentSelectedGradeIndex) {
		this.currentSelectedGradeIndex = currentSelectedGradeIndex;
	}

	// Select the student
	public void setCurrentSelectedStudentIndex(int currentSelectedStudentIndex) {
		// An empty cohort forces "no student" (-1) whatever index is passed. The cohort must not
		// be null.
		if (getMarkingScheme().getCohort().getStudents().isEmpty()) {
			this.currentSelectedStudentIndex = -1;
		} else {
			this.currentSelectedStudentIndex = currentSelectedStudentIndex;
		}
	}

	// Window Listener Methods

	public void windowActivated(WindowEvent arg0) {
	}

	public void windowClosed(WindowEvent arg0) {
	}

	/**
	 * Shut down the application.
	 */
	public void windowClosing(WindowEvent arg0) {
		// Properties and a backup are written before the user is asked, so they are saved even if
		// quitting is cancelled.
		Utils.saveProperties();
		marshalBackupMarkingScheme();

		if (Utils.confirmDialog("Quit",
				"Exit the Marking scheme and Feedback Assistant?", this)) {
			// halt ends the JVM at once, without running shutdown hooks.
			Runtime.getRuntime().halt(0);
		}
	}

	public void windowDeactivated(WindowEvent arg0) {
	}

	public void windowDeiconified(WindowEvent arg0) {
	}

	public void windowIconified(WindowEvent arg0) {
	}

	public void windowOpened(WindowEvent arg0) {
	}

	// Component listener methods
	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * Calls the <code>Container.validate()</code> method, thus forcing a
	 * recalculation of the layout managers, when the component is resized.
	 * 
	 * @param e
	 *            the <code>ComponentEvent</code>
	 */
	public void componentResized(ComponentEvent e) {
		validate();
	}

	public void componentShown(ComponentEvent e) {
	}

	private String lastSavedHash = null;

	/**
	 * The scheme is marshalled without formatting and SHA-256 is taken over its UTF-8 bytes. Only
	 * state that reaches the XML affects the result. Any marshalling or digest failure yields null
	 * rather than an exception.
	 */
	private String currentSchemeHash() {
		if (markingScheme == null)
			return null;

		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(xmlSchemaName);
			Marshaller m = jaxbContext.createMarshaller();
			StringWriter sw = new StringWriter();
			m.marshal(markingScheme, sw);

			byte[] sha256Hash = MessageDigest.getInstance("SHA-256").digest(sw.toString().getBytes(StandardCharsets.UTF_8));
			// Each digest byte becomes two hex digits, so a 32-byte SHA-256 digest gives a
			// 64-character string.
			StringBuilder binaryStringBuilder = new StringBuilder( sha256Hash.length*2 );
			for (byte runningByte : sha256Hash) {
				binaryStringBuilder.append(String.format("%02x", runningByte));
			}
			return binaryStringBuilder.toString();
		} catch (Exception e1) {
			return null;
		}	
	}

	/**
	 * The hash of the scheme as it stands becomes the baseline for isDirty(). It is taken after a
	 * successful valid save, after a load, and after building a new default scheme, so none of
	 * these counts as an unsaved change.
	 */
	private void markSaved() {
		lastSavedHash = currentSchemeHash();
	}

	public boolean isDirty() {
		// With no baseline hash, for example because hashing failed when the scheme was marked
		// saved, the scheme is never reported as dirty.
		if (markingScheme == null || lastSavedHash == null)
			return false;
		String current = currentSchemeHash();
		// If the current hash cannot be computed, the scheme is also reported as not dirty.
		return current != null && !current.equals(lastSavedHash);
	}

} // public class LorlaRex
