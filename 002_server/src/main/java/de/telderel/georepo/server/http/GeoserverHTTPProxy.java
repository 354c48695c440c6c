package de.telderel.georepo.server.http;

import de.telderel.commons.ws.http.HttpMethod;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/** Passes requests on to GeoServer and GeoServer's answers back. */
public class GeoserverHTTPProxy {

	private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	/**
	 * Sends the request with its query and body (and its Content-Type) to the url.
	 *
	 * @param url ends with "?", the request's query is appended
	 * @return GeoServer's status, headers and body */
	public static Response pipe(String url, UriInfo uriInfo, HttpHeaders headers, byte[] body, HttpMethod method)
			throws IOException, InterruptedException {
		String query = uriInfo.getRequestUri().getRawQuery();
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + (query == null ? "" : query))).method(
				method.name(), body == null || body.length == 0 ? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofByteArray(body));
		if (headers.getMediaType() != null) {
			request.header("Content-Type", headers.getMediaType().toString());
		}
		HttpResponse<byte[]> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		Response.ResponseBuilder response = Response.status(answer.statusCode()).entity(answer.body());
		answer.headers().map().forEach((name, values) -> values.forEach(value -> response.header(name, value)));
		return response.build();
	}
}
