/*
 * Drives the password reset pages of /registration without sign-in. A reset request stores a
 * secret and mails a link, and the form page echoes the link's secret and address as hidden
 * fields. Posting the form with the stored secret sets the new password, clears the secret and
 * mails a confirmation. GreenMail from ServerHarness receives the mails that mailTo polls for.
 */
package de.telderel.georepo.server;

import static de.telderel.georepo.server.ServerHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The password reset under /registration (no sign-in) against the running server and GreenMail. */
class PasswordResetTest {

	static final String FORM = "application/x-www-form-urlencoded";

	@BeforeAll
	static void setUp() throws Exception {
		start();
	}

	/** The text of the first mail to this address whose text contains the given part (waits up to 10 s). */
	static String mailTo(String address, String part) throws Exception {
		// Tries 100 times with 100 ms between tries and returns the first matching mail among
		// those GreenMail holds for the address.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			for (MimeMessage m : mail.getReceivedMessagesForDomain(address)) {
				String text = m.getSubject() + "\n" + m.getContent();
				if (text.contains(part)) return text;
			}
		}
		// fail always throws; its generic return type only lets the method compile.
		return fail("no mail to " + address + " containing " + part);
	}

	static String secretOf(String name) throws Exception {
		return query("georepo_auth", "SELECT resetsecret FROM users WHERE name = ?", name).get(0);
	}

	static String form(String pw, String repeat, String secret, String email) {
		// The passwords go in unencoded, so callers pass plain letters. A null secret leaves the
		// secret field out, which statusRules uses to test a missing secret.
		return "resetpw=" + pw + "&resetpwrepeat=" + repeat + (secret == null ? "" : "&secret=" + secret) + "&email="
				+ URLEncoder.encode(email, StandardCharsets.UTF_8);
	}

	@Test
	void resetRequestStoresSecretAndMailsTheLink() throws Exception {
		String name = user("pwreq", "old");
		var r = call("POST", REGISTRATION + "/password/reset", null, null, "application/json",
				"{\"email\":\"" + name + "@localhost\"}");
		assertEquals(200, r.statusCode());
		String text = mailTo(name + "@localhost", "resetform");
		// Group 1 is the whole link and group 2 is the secret given as s.
		Matcher link = Pattern.compile("(http\\S+/registration/password/resetform\\?s=(\\w+)&m=\\S+)").matcher(text);
		assertTrue(link.find(), text);
		assertEquals(secretOf(name), link.group(2));
		// The address is URL-encoded in the link, so @ becomes %40.
		assertTrue(link.group(1).endsWith("&m=" + name + "%40localhost"), link.group(1));
	}

	@Test
	void resetFormCarriesSecretAndEmail() throws Exception {
		var r = call("GET", REGISTRATION + "/password/resetform?s=abc123&m=a%2Bb%40localhost", null, null, null, null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("action='http://localhost:8080/georepo-server/registration/password'"), r.body());
		assertTrue(r.body().contains("name='secret' type='hidden' value='abc123'"), r.body());
		// %2B in m decodes to +, and that decoded address is what lands in the hidden field.
		assertTrue(r.body().contains("name='email' type='hidden' value='a+b@localhost'"), r.body());
	}

	@Test
	void resetChangesPasswordAndConfirms() throws Exception {
		String name = user("pwset", "old");
		// Appending the id gives each user its own secret.
		update("georepo_auth", "UPDATE users SET resetsecret = 'sec' || id WHERE name = ?", name);
		var r = call("POST", REGISTRATION + "/password", null, null, FORM, form("neu", "neu", secretOf(name), name + "@localhost"));
		assertEquals(200, r.statusCode(), r.body());
		// The secret is cleared once the password has been set.
		assertNull(secretOf(name));
		assertEquals(401, call("GET", API + "/workspaces", name, "old", null, null).statusCode());
		assertEquals(200, call("GET", API + "/workspaces", name, "neu", null, null).statusCode());
		mailTo(name + "@localhost", "Passwort bei georepo wurde geändert");
	}

	@Test
	void statusRules() throws Exception {
		String name = user("pwrule", "old"), email = name + "@localhost";
		String url = REGISTRATION + "/password";
		update("georepo_auth", "UPDATE users SET resetsecret = 'right' WHERE name = ?", name);
		// Expected codes: an unknown address gets 404, a missing or wrong secret gets 403, and
		// passwords that differ get 400. None of these may touch the stored secret. A crawler user
		// agent gets 404 for the form page.
		assertEquals(404, call("POST", REGISTRATION + "/password/reset", null, null, "application/json",
				"{\"email\":\"nobody" + System.nanoTime() + "@localhost\"}").statusCode());
		assertEquals(404, call("POST", url, null, null, FORM, form("a", "a", "right", "x" + email)).statusCode());
		assertEquals(403, call("POST", url, null, null, FORM, form("a", "a", null, email)).statusCode());
		assertEquals(403, call("POST", url, null, null, FORM, form("a", "a", "wrong", email)).statusCode());
		assertEquals(400, call("POST", url, null, null, FORM, form("a", "b", "right", email)).statusCode());
		assertEquals("right", secretOf(name));
		assertEquals(404, call("GET", url + "/resetform?s=right&m=" + name, null, null, null, null, "User-Agent", "Googlebot/2.1").statusCode());
	}
}
