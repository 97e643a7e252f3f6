/*
 * Severity levels that operator mails show in brackets before their subject.
 */
package de.ei.eas2.common.omail;

public class OperatorMail {

	public enum SEVERITY {
		ERROR
	}
}
