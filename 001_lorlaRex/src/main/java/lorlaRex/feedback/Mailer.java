package lorlaRex.feedback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lorlaRex.MessagePanel;
import lorlaRex.utils.Utils;

import uk.ac.vellemex.users.nns.marking.StudentType;

/**
 * Sends feedback mail through the SMTP host given at construction. Every send method builds its
 * own session from that host, so one Mailer can be reused for many sends.
 */
public class Mailer {
    /**
     * This is the ip address or domain name of our computer server.
     * smtp means simple mail transfer protocol.
     */
    private String host = null;


    boolean debug = false;

    public static void main(String[] args)
    {
        // Exactly three arguments are required, in this order: recipient, sender, SMTP host.
        // Anything else prints the usage text and exits with status 0.
        if(args.length != 3) {
         System.out.println("usage: java msgsendsample <to> <from> <smtp>");
         System.exit(0);
        }

        String to = args[0];
        String from = args[1];
        String host = args[ 2 ];

        // messages are reported in the message panel, which the program's model otherwise creates
        Utils.MessagePanel = new MessagePanel();
        Mailer mailer = new Mailer(host);
        mailer.setDebug(true);
        mailer.sendMessage(to, from, "Testing Java mail API", "This is a default message body.");
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Constructor does not do much.
     */
    public Mailer(String host) {
        this.host = host;
    }

    /**
     * the helper method to send the message - see main method
     */
    public boolean sendMessage(String toString, String fromString, String subject, String body) {
        System.out.println("SEND MESSAGE  To:" + toString + " From: " + fromString );
        // mail session properties for the configured SMTP host
        Properties props = new Properties();
        // The host must be non-null, because Properties is a Hashtable and rejects null values. A
        // Mailer built with a null host fails here with a NullPointerException, before any message
        // is built.
        props.put( "mail.smtp.host", host );

        if (debug)
            props.put("mail.debug", host);
        // getInstance, not getDefaultInstance, so each call gets a fresh session carrying this
        // host rather than a shared session created by an earlier call.
        Session session = Session.getInstance(props, null);
        // With debug on, the SMTP dialogue is printed to the console.
        session.setDebug(debug);

        // consctructing the message and sending it.
        try {
            // Address parsing below throws AddressException, which is a MessagingException. A
            // malformed sender or recipient is therefore reported through the same catch and the
            // method returns false.
            MimeMessage msg = new MimeMessage(session);
            // the sender of the message
            InternetAddress from = new InternetAddress( fromString );
            
            msg.setFrom(from);
            // this is who the message is being sent to
            // only a single recipient is supported
            InternetAddress to[] = { new InternetAddress( toString ) };
            msg.setRecipients(Message.RecipientType.TO, to);
            // subject
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            // content
            if (body.startsWith("<html>")) {
              System.out.println("SENDING HTML message");
              msg.setHeader("X-Mailer", "sendhtml");
              msg.setContent(body,"text/html");
            }
            else
              msg.setText(body);
            // this method came from java mail API
            Transport.send(msg);
            
            return true;
        } catch(MessagingException mex) {
            // Failures are reported, not thrown, and the method returns false. Utils.MessagePanel
            // has to be set before any send that can fail, since this line uses it directly.
            Utils.MessagePanel.displayError("Problem sending message to:"+ toString + " from: " + fromString+"<br>"+ mex.getLocalizedMessage()+"<hr>");
            // reports all nested (chained) exceptions as well
            Exception ex = mex;
            // A do-while fits because the first element is the caught exception itself, which is
            // never null. The walk ends when getNextException returns null.
            do {
                if (ex instanceof SendFailedException) {
                    SendFailedException sfex = (SendFailedException)ex;
                    // A SendFailedException splits recipients into invalid, valid-but-unsent and
                    // sent lists. Each list is reported as a warning only when it is present.
                    Address[] invalid = sfex.getInvalidAddresses();
                    if (invalid != null) {
                      StringBuffer buff = new StringBuffer();
                       if (invalid != null) {
                          for (int i = 0; i < invalid.length; i++){
                              buff.append( " "+invalid[i].toString());
                          }
                       }
                       Utils.MessagePanel.displayWarning("Invalid Addresses: " + buff );
                    }
                    Address[] validUnsent = sfex.getValidUnsentAddresses();
                    if (validUnsent != null) {
                       StringBuffer buff = new StringBuffer();
                       if (validUnsent != null) {
                          for (int i = 0; i < validUnsent.length; i++){
                                  buff.append( " "+validUnsent[i].toString());
                          }
                       }
                       Utils.MessagePanel.displayWarning("ValidUnsent Addresses: " + buff );
                    }
                    Address[] validSent = sfex.getValidSentAddresses();
                    if (validSent != null) {
                      StringBuffer buff = new StringBuffer();
                      if (validSent != null) {
                        for (int i = 0; i < validSent.length; i++){
                          buff.append( " "+validSent[i].toString());
                        }
                      }
                      Utils.MessagePanel.displayWarning("ValidSent Addresses: " + buff );
                    }
                }
                // Only MessagingException carries a next-exception link, so any other cause ends
                // the walk.
                if (ex instanceof MessagingException)
                    ex = ((MessagingException)ex).getNextException();
                else
                    ex = null;
            } while (ex != null);
        }
        return false;
    }

    
    
    
    /**
     * the helper method to send the message - see main method
     */
    public boolean sendMultipartMessage(String toString, String fromString, String subject, ArrayList<String> bodies, String pathToAttachment) {
        // mail session properties for the configured SMTP host
        Properties props = new Properties();
        props.put( "mail.smtp.host", host );

        if (debug)
            props.put("mail.debug", host);
        Session session = Session.getInstance(props, null);
        session.setDebug(debug);

        // consctructing the message and sending it.
        try {
            MimeMessage msg = new MimeMessage(session);
            // the sender of the message
            InternetAddress from = new InternetAddress( fromString );
            
            msg.setFrom(from);
            // this is who the message is being sent to
            // only a single recipient is supported
            InternetAddress to[] = { new InternetAddress( toString ) };
            msg.setRecipients(Message.RecipientType.TO, to);
            // subject
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            // content
            
            // Create a Multipart
            // we want to send several bodies as alternatives of the same message
            MimeMultipart multipart = new MimeMultipart("alternative");
            for (String body : bodies) {
              MimeBodyPart htmlPart = new MimeBodyPart();
              
              if (body.startsWith("<html>")) {
                System.out.println("SENDING HTML message");
                htmlPart.setHeader("X-Mailer", "sendhtml");
                htmlPart.setContent(body,"text/html");
              }
              else
                htmlPart.setText(body,"UTF-8");
              //add this part to the multipart
              multipart.addBodyPart(htmlPart);
            }

            // With an attachment, the alternatives are wrapped as one body part inside a "mixed"
            // multipart, so clients show one of the bodies and list the file separately. Adding
            // the file straight to the alternative multipart would make it a competing version of
            // the body.
            if (pathToAttachment != null) {
              MimeBodyPart attachmentPart = new MimeBodyPart();
              FileDataSource ds = new FileDataSource(pathToAttachment);
              
              // This is the body part holding the attached file
              attachmentPart.setDataHandler(new DataHandler(ds));
              // Only the file's own name is sent as the attachment name, not the directory part of
              // the path.
              attachmentPart.setFileName(ds.getName());
              System.out.println("Included attachment: " + pathToAttachment);
              // Create a Multipart that mixes the html feedback as alternatives and attaches the pdf
              MimeBodyPart htmlBodyPart = new MimeBodyPart();
              htmlBodyPart.setContent(multipart);
              Multipart mixedMultipart = new MimeMultipart("mixed");
              mixedMultipart.addBodyPart(htmlBodyPart);
              mixedMultipart.addBodyPart(attachmentPart);
              
              
              msg.setContent(mixedMultipart);
            }
            else
              msg.setContent(multipart);
            // this method came from java mail API
            Transport.send(msg);
            
            return true;
        } catch(MessagingException mex) {
          System.out.println("EXCEPTION SENDING MESSAGE  To:" + toString + " From: " + fromString );
          Utils.MessagePanel.displayError("Problem sending message to:"+ toString + " from: " + fromString+"<br>"+ mex.getLocalizedMessage()+"<hr>");
            // reports all nested (chained) exceptions as well
            Exception ex = mex;
            do {
                if (ex instanceof SendFailedException) {
                    SendFailedException sfex = (SendFailedException)ex;
                    Address[] invalid = sfex.getInvalidAddresses();
                    if (invalid != null) {
                      StringBuffer buff = new StringBuffer();
                       if (invalid != null) {
                          for (int i = 0; i < invalid.length; i++){
                              buff.append( " "+invalid[i].toString());
                          }
                       }
                       Utils.MessagePanel.displayWarning("Invalid Addresses: " + buff );
                    }
                    Address[] validUnsent = sfex.getValidUnsentAddresses();
                    if (validUnsent != null) {
                       StringBuffer buff = new StringBuffer();
                       if (validUnsent != null) {
                          for (int i = 0; i < validUnsent.length; i++){
                                  buff.append( " "+validUnsent[i].toString());
                          }
                       }
                       Utils.MessagePanel.displayWarning("ValidUnsent Addresses: " + buff );
                    }
                    Address[] validSent = sfex.getValidSentAddresses();
                    if (validSent != null) {
                      StringBuffer buff = new StringBuffer();
                      if (validSent != null) {
                        for (int i = 0; i < validSent.length; i++){
                          buff.append( " "+validSent[i].toString());
                        }
                      }
                      Utils.MessagePanel.displayWarning("ValidSent Addresses: " + buff );
                    }
                }
                if (ex instanceof MessagingException)
                    ex = ((MessagingException)ex).getNextException();
                else
                    ex = null;
            } while (ex != null);
        }
        return false;
    }

    /**
     * the helper method to send the message without reporting errors - see main method.
     */
    public boolean sendMultipartMessageNOERRORS(String toString, String fromString, String subject, ArrayList<String> bodies) {
        // mail session properties for the configured SMTP host
        Properties props = new Properties();
        props.put( "mail.smtp.host", host );

        if (debug)
            props.put("mail.debug", host);
        Session session = Session.getInstance(props, null);
        session.setDebug(debug);

        // consctructing the message and sending it.
        try {
            MimeMessage msg = new MimeMessage(session);
            // the sender of the message
            InternetAddress from = new InternetAddress( fromString );
            
            msg.setFrom(from);
            // this is who the message is being sent to
            // only a single recipient is supported
            InternetAddress to[] = { new InternetAddress( toString ) };
            msg.setRecipients(Message.RecipientType.TO, to);
            // subject
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            // content
           
          // Create a Multipart
          // we want to send several bodies as alternatives of the same message
          MimeMultipart multipart = new MimeMultipart("alternative");
          for (String body : bodies) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            
            if (body.startsWith("<html>")) {
              htmlPart.setHeader("X-Mailer", "sendhtml");
              htmlPart.setContent(body,"text/html");
            }
            else
              htmlPart.setText(body,"UTF-8");
            //add this part to the multipart
            multipart.addBodyPart(htmlPart);
          }
          
          // set the multipart as the content to send
          msg.setContent(multipart);
            // this method came from java mail API
            Transport.send(msg);
            
            return true;
        } catch(MessagingException mex) {
            
            // Any failure, including a malformed address, becomes false with nothing sent to the
            // message panel or the console. This variant also takes no attachment.
            return false;
        }

    }    
    
    /**
     * the helper method to send the message - see main method.
     */
    public boolean sendMultipartMessageOLD(String toString, String fromString, String subject, ArrayList<String> bodies) {
        System.out.println("SEND MESSAGE  To:" + toString + " From: " + fromString );
        // mail session properties for the configured SMTP host
        Properties props = new Properties();
        props.put( "mail.smtp.host", host );

        if (debug)
            props.put("mail.debug", host);
        Session session = Session.getInstance(props, null);
        session.setDebug(debug);

        // consctructing the message and sending it.
        try {
            MimeMessage msg = new MimeMessage(session);
            // the sender of the message
            InternetAddress from = new InternetAddress( fromString );
            
            msg.setFrom(from);
            // this is who the message is being sent to
            // only a single recipient is supported
            InternetAddress to[] = { new InternetAddress( toString ) };
            msg.setRecipients(Message.RecipientType.TO, to);
            // subject
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            // content
           
          // Create a Multipart
          // we want to send several bodies in one message
          MimeMultipart multipart = new MimeMultipart();
          for (String body : bodies) {
            MimeBodyPart htmlPart = new MimeBodyPart();
            
            if (body.startsWith("<html>")) {
              System.out.println("SENDING HTML message");
              htmlPart.setHeader("X-Mailer", "sendhtml");
              htmlPart.setContent(body,"text/html");
            }
            else
              htmlPart.setText(body,"UTF-8");
            //add this part to the multipart
            multipart.addBodyPart(htmlPart);
          }
          
          // set the multipart as the content to send
          msg.setContent(multipart);
            // this method came from java mail API
            Transport.send(msg);
            
            return true;
        } catch(MessagingException mex) {
          System.out.println("EXCEPTION SENDING MESSAGE  To:" + toString + " From: " + fromString );
          Utils.MessagePanel.displayError("Problem sending message to:"+ toString + " from: " + fromString+"<br>"+ mex.getLocalizedMessage()+"<hr>");
            // reports all nested (chained) exceptions as well
            Exception ex = mex;
            do {
                if (ex instanceof SendFailedException) {
                    SendFailedException sfex = (SendFailedException)ex;
                    Address[] invalid = sfex.getInvalidAddresses();
                    if (invalid != null) {
                      StringBuffer buff = new StringBuffer();
                       if (invalid != null) {
                          for (int i = 0; i < invalid.length; i++){
                              buff.append( " "+invalid[i].toString());
                          }
                       }
                       Utils.MessagePanel.displayWarning("Invalid Addresses: " + buff );
                    }
                    Address[] validUnsent = sfex.getValidUnsentAddresses();
                    if (validUnsent != null) {
                       StringBuffer buff = new StringBuffer();
                       if (validUnsent != null) {
                          for (int i = 0; i < validUnsent.length; i++){
                                  buff.append( " "+validUnsent[i].toString());
                          }
                       }
                       Utils.MessagePanel.displayWarning("ValidUnsent Addresses: " + buff );
                    }
                    Address[] validSent = sfex.getValidSentAddresses();
                    if (validSent != null) {
                      StringBuffer buff = new StringBuffer();
                      if (validSent != null) {
                        for (int i = 0; i < validSent.length; i++){
                          buff.append( " "+validSent[i].toString());
                        }
                      }
                      Utils.MessagePanel.displayWarning("ValidSent Addresses: " + buff );
                    }
                }
                if (ex instanceof MessagingException)
                    ex = ((MessagingException)ex).getNextException();
                else
                    ex = null;
            } while (ex != null);
        }
        return false;
    }
    
    
    
    /**
     * Returns the path of the first listed file in attachmentDir whose name begins with the
     * student's id, or null. The path is joined by plain concatenation, so attachmentDir needs a
     * trailing separator: "pdfs/" and "s12.pdf" give "pdfs/s12.pdf", while "pdfs" gives
     * "pdfss12.pdf".
     */
    public String findStudentPdfFile(StudentType student, String attachmentDir) {
      System.out.println("Mailer: look for attachment for " + student.getName() + " in folder '" + attachmentDir +"'");
      File dir = new File(attachmentDir);
      File[] listofFiles = dir.listFiles();
      // listFiles gives null when the path is not a directory or cannot be read, and that is
      // reported as no attachment.
      if (listofFiles == null)
        return null;
      // any file starting with the student's id counts as present; the file found is returned
      for (int i = 0; i < listofFiles.length; i++)
        if (listofFiles[i].getName().startsWith(student.getId())) {
          System.out.println("Mailer: found attachment file for " + student.getName() + " at " + attachmentDir + listofFiles[i].getName());
          return attachmentDir + listofFiles[i].getName();
        }
      return null;
    }
}
