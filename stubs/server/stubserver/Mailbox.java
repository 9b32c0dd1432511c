/*
 * Stand-in for the app's API server and the outside services it also stands in for. This file:
 * the mail the stand-in "sends" (sign-up confirmations, password resets, login changes). Nothing
 * leaves the machine; a test reads the mail of an address through StubServer.lastMail.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;

final class Mailbox {
	static final class Mail {
		final String to;
		final String subject;
		final String body;

		Mail(String to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}
	}

	private final List<Mail> mails = new ArrayList<Mail>();

	synchronized void send(String to, String subject, String body) {
		mails.add(new Mail(to, subject, body));
		System.out.println("[stubserver] mail to " + to + ": " + subject);
	}

	/** Subject, an empty line and the body of the last mail to the address, or null. */
	synchronized String last(String to) {
		for (int i = mails.size() - 1; i >= 0; i--) {
			Mail m = mails.get(i);
			if (m.to.equalsIgnoreCase(to)) {
				return m.subject + "\n\n" + m.body;
			}
		}
		return null;
	}
}
