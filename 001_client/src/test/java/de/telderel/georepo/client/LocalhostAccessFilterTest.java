/*
 * Checks the client's access rules for requests reaching it through a proxy. A request with no
 * X-Forwarded-Host gets the forms page. A forwarded foreign host gets 404, except for
 * /opendata/list. Basic credentials for georepo_update still open the page from outside, but only
 * with the right password.
 */
package de.telderel.georepo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocalhostAccessFilterTest {

	@BeforeAll
	static void start() throws Exception {
		ClientHarness.start();
	}

	@Test
	void localRequestGetsTheFormsPage() throws Exception {
		HttpResponse<String> r = ClientHarness.call("GET", "/opendata/ui", null);
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("/georepo-client/workspace/create"));
	}

	@Test
	void externalRequestPassesOnlyForTheOpendataList() throws Exception {
		assertEquals(404, ClientHarness.call("GET", "/opendata/ui", null, "X-Forwarded-Host", "geo.example.org").statusCode());
		// A forwarded host that only begins with "localhost" is treated as foreign too.
		assertEquals(404, ClientHarness.call("GET", "/opendata/ui", null, "X-Forwarded-Host", "localhost.example.org").statusCode());
		assertEquals(200, ClientHarness.call("GET", "/opendata/list?lang=en", null, "X-Forwarded-Host", "geo.example.org").statusCode());
	}

	@Test
	void basicHeaderPassesOnlyForTheUpdateUser() throws Exception {
		String external = "geo.example.org";
		assertEquals(200, ClientHarness.call("GET", "/opendata/ui", null, "X-Forwarded-Host", external,
				"Authorization", ClientHarness.basic("georepo_update", "georepo_update")).statusCode());
		assertNotEquals(200, ClientHarness.call("GET", "/opendata/ui", null, "X-Forwarded-Host", external,
				"Authorization", ClientHarness.basic("georepo_update", "wrong")).statusCode());
	}
}
