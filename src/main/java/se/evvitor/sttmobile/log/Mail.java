/*
 * Builds an HTML mail from the values set on it and sends it over SMTP, either as a plain body or
 * with one file attached. The setters fill subject, body, sender and recipients, and send or
 * sendAttcahment then call createMessage. createMessage opens a new Session for every send with
 * this object as its authenticator, so getPasswordAuthentication hands over user and password when
 * the server asks. The sender has no default, so set_from must come before a send.
 */
package se.evvitor.sttmobile.log;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * An HTML mail sent over SMTP. The server is read at send time from the system properties
 * mail.smtp.host and mail.smtp.port (default localhost:25); the user name and password are given
 * to the server if it asks for them.
 */
public class Mail extends Authenticator {

	private String user;
	private String password;

	private String subject = "";
	private String body = "";
	private String from;
	/**
	 * Empty by default, so a send without set_to builds a message with no TO recipients.
	 */
	private String[] to = new String[0];

	public Mail(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public void set_subject(String subject) {
		this.subject = subject;
	}

	/**
	 * The body is sent as HTML.
	 */
	public void set_body(String body) {
		this.body = body;
	}

	public void set_from(String from) {
		this.from = from;
	}

	public void set_to(String[] to) {
		this.to = to;
	}

	public boolean send() throws Exception {
		MimeMessage msg = createMessage();
		msg.setContent(body, "text/html; charset=utf-8");
		Transport.send(msg);
		// Failures come out as exceptions from building or sending, so the result is always true.
		return true;
	}

	/**
	 * Sends the same mail with the file at filePath attached.
	 */
	public boolean sendAttcahment(String filePath) throws Exception {
		MimeMessage msg = createMessage();
		// The multipart holds the HTML body first and the attached file second.
		Multipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setContent(body, "text/html; charset=utf-8");
		multipart.addBodyPart(text);
		MimeBodyPart attachment = new MimeBodyPart();
		attachment.attachFile(filePath);
		multipart.addBodyPart(attachment);
		msg.setContent(multipart);
		Transport.send(msg);
		return true;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	private MimeMessage createMessage() throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "localhost"));
		props.put("mail.smtp.port", System.getProperty("mail.smtp.port", "25"));
		props.put("mail.smtp.auth", "true");

		// The session gets this object as its authenticator, and mail.smtp.auth set to true makes
		// the transport log in with the user and password.
		MimeMessage msg = new MimeMessage(Session.getInstance(props, this));
		msg.setFrom(new InternetAddress(from));
		// Each address is parsed separately, so a malformed one throws before anything is sent.
		InternetAddress[] addresses = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addresses[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addresses);
		msg.setSubject(subject, "utf-8");
		// The date is taken when the message is built, which is during the send call itself.
		msg.setSentDate(new Date());
		return msg;
	}
}
