package spreadsheets;

import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;

/**
 * A simple validation event handler used with JAXB unmarshaling.
 * It collects validation warnings and errors.
 * 
 */
public class XmlValidationListener implements ValidationEventHandler
{
    /**
     * The errors.
     */
   public StringBuffer validationErrors = new StringBuffer();

   /**
    * the warnings.
    */
   public StringBuffer validationWarnings = new StringBuffer();

   /**
    * 
    * {@inheritDoc}. 
    * 
    * @see javax.xml.bind.ValidationEventHandler#handleEvent(javax.xml.bind.ValidationEvent)
    */
   public boolean handleEvent(final ValidationEvent event)
   {
      // The flag is reset for every event, so it describes only the event now being handled, not
      // all events seen so far.
      errorsOccured = false;

      // if this is an error or fatal error then gather data; processing always continues
      if (event.getSeverity() == ValidationEvent.FATAL_ERROR
            || event.getSeverity() == ValidationEvent.ERROR)
      {
         // Each entry gives the line and column from the locator and then the message, so the text
         // can be shown to the user as it is.
         validationErrors.append("Error: ");
         validationErrors
               .append("Line: " + event.getLocator().getLineNumber() + " ");
         validationErrors.append("Character:  " 
               + event.getLocator().getColumnNumber() + "\n");
         validationErrors.append(event.getMessage()).append("\n");
         errorsOccured = true;
      }
      if (event.getSeverity() == ValidationEvent.WARNING)
      {
         validationWarnings.append("Warning: ");
         validationWarnings.append("Line: "
               + event.getLocator().getLineNumber() + " ");
         validationWarnings.append("Character:  "
               + event.getLocator().getColumnNumber() + "\n");
         validationWarnings.append(event.getMessage()).append("\n");
         // Warnings set the same flag as errors, so a true value does not mean the document was
         // rejected.
         errorsOccured = true;
      }
      // Returning true asks JAXB to go on after every event, so callers must read the buffers
      // afterwards to see what went wrong.
      return true;
   }

   /**
    * 
    * 
    * @return a String detailing the errors and warnings.
    */
   public String getProblems()
   {
      // Errors are always listed before warnings, whatever order they arrived in. An empty result
      // means no event was recorded.
      return validationErrors.toString() + validationWarnings.toString();
   }

   /**
    * Whether the last event was an error or a warning.
    */
   public boolean errorsOccured;
}
