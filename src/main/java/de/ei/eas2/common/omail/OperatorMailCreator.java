/*
 * Builds operator notices, either about the server in general or about single transactions. All of
 * them go through one SMTP send routine, which reads host, port, sender and recipients from
 * settings on every call.
 */
package de.ei.eas2.common.omail;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.db.Partner;
import de.ei.eas2.db.Transaction;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Sends operator mails over SMTP; a failed send is logged, not thrown.
public final class OperatorMailCreator {

	private static final Logger logger = LoggerFactory.getLogger(OperatorMailCreator.class);

	/**
	 * The text serves as both subject and body.
	 */
	public static void createNonSpecificOperatorMail(final OperatorMail.SEVERITY severity, final String text) {
		send(severity, text, text);
	}

	/**
	 * Partners with limited error handling get no mail, while an unknown (null) partner still
	 * does.
	 */
	public static void createTransactionErrorOperatorMail(final Partner partner, final Transaction t) {
		if (partner != null && partner.isLimitedErrorHandling()) {
			return;
		}
		forceCreateTransactionErrorOperatorMailIgnoreLimitedErrorHandling(partner, t, "Transaction error");
	}

	/**
	 * Bypasses the partner check. t must not be null, and a null partner is shown as unknown.
	 */
	public static void forceCreateTransactionErrorOperatorMailIgnoreLimitedErrorHandling(final Partner partner, final Transaction t, final String subject) {
		send(OperatorMail.SEVERITY.ERROR, subject, String.format("Partner: %s%nTransaction: %s%nPID: %s%nDescription: %s%n",
				partner == null ? "unknown" : partner.getName(), t.getId(), t.getPid(), t.getDescr()));
	}

	/**
	 * A new session is built per mail, so changed SMTP settings apply to the next send. Invalid
	 * addresses raise AddressException, which is a MessagingException, so they are only logged as
	 * well. A subject comes out as, for example, "[ERROR] Transaction error".
	 */
	private static void send(final OperatorMail.SEVERITY severity, final String subject, final String body) {
		final Properties props = new Properties();
		props.put("mail.smtp.host", PropertyReader.getSmtpHost());
		props.put("mail.smtp.port", PropertyReader.getSmtpPort());
		try {
			final MimeMessage message = new MimeMessage(Session.getInstance(props));
			message.setFrom(PropertyReader.getOperatorMailFrom());
			message.setRecipients(Message.RecipientType.TO, PropertyReader.getOperatorMailTo());
			message.setSubject("[" + severity + "] " + subject);
			message.setText(body);
			Transport.send(message);
		} catch (MessagingException e) {
			logger.error("Operator mail '{}' could not be sent.", subject, e);
		}
	}
}
