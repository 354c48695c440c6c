/*
 * Logs accesses to app detail pages into the geoaccesslog table. On the request thread the filter
 * resolves the client IP and app key, and it drops any request that is not a GET call to an app's
 * details path. A new thread then ensures the table exists and inserts a row, adding country and
 * region only when the app allows it. Last, it masks IPs in rows older than five hours.
 */
package de.telderel.georepo.server.filter;

import de.telderel.commons.http.URLResponse;
import de.telderel.commons.jdbc.JDBCConnectionJNDI;
import de.telderel.commons.json.JsonConverter;
import de.telderel.commons.ws.http.HttpMethod;
import de.telderel.commons.ws.http.HttpURLClient;
import de.telderel.georepo.server.db.GeolocationEntry;
import de.telderel.georepo.server.repository.ParentDatasetRepository;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.USER)
public class GeoLoggingFilter implements ContainerRequestFilter {

	@Context
	private HttpServletRequest httpServletRequest;

	@Context
	private UriInfo uriInfo;

	@Override
	public void filter(ContainerRequestContext crc) throws IOException {
		// An Exception anywhere in this method is printed and swallowed, so the request goes on
		// unlogged rather than failing.
		try {
			// X-Forwarded-For takes precedence over the socket address, so behind a proxy the
			// logged IP is the client's.
			final String ip = getOriginalClientIP(httpServletRequest);
			if (ip == null) {
				return;
			}

			if (httpServletRequest.getMethod().equals("OPTIONS")) {
				return;
			}

			// Request data is copied into final locals so the worker thread only uses these
			// copies, never the injected request objects.
			final String url = uriInfo.getRequestUri().toString();

			final String appkey = getAppkey(httpServletRequest);
			if (!isRelevantRequest(httpServletRequest)) {
				return;
			}

			// Each helper below throws RuntimeException on failure, which this run method's
			// handler catches, so a failed step skips every later one, including the IP masking.
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						createGeoIPTable();
						if (appkey == null) {
							addGeoEntry(null, ip, null, null, url);
						} else if (storeGeoLocationAllowed(appkey)) {
							// A row for the same IP and key from the last five hours supplies
							// country and region without an external lookup; the match works
							// because rows that recent still hold the unmasked IP.
							GeolocationEntry ge = getRecentIPEntry(ip, appkey);
							if (ge != null) {
								addGeoEntry(appkey, ip, ge.getCountry(), ge.getRegion(), url);
							} else {
								Map<String, String> geolocation = getGeoLocation(ip);
								addGeoEntry(appkey, ip, geolocation.get("country"), geolocation.get("region"), url);
							}
						} else if (appkey != null) {
							// store without geolocation
							addGeoEntry(appkey, ip, null, null, url);
						}

						// Masking runs after each logged request rather than on a schedule, so old
						// rows stay unmasked until the next matching request arrives.
						obscureOldIPEntries();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(r).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns early when the table exists; otherwise creates it with accesstime defaulting to the
	 * current UTC time, the same clock the five-hour queries compare against.
	 */
	private static void createGeoIPTable() {
		JDBCConnectionJNDI jdbcData = null;
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

			if (ParentDatasetRepository.tableExists(jdbcData, "public", "geoaccesslog")) {
				return;
			}

			String sql = "CREATE TABLE IF NOT EXISTS public.geoaccesslog(id SERIAL PRIMARY KEY NOT NULL,"
					+ "appkey text," + "ip text," + "country text," + "region text,"
					+ "accesstime timestamp without time zone DEFAULT timezone('utc'::text, now())," + "url text);";
			jdbcData.execute(sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
				jdbcData = null;
			}
		}
	}

	private static void addGeoEntry(String appkey, String ip, String country, String region, String url) {
		JDBCConnectionJNDI jdbcData = null;
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

			String query = "INSERT INTO public.geoaccesslog (appkey, ip, country, region, url) VALUES (?, ?, ?, ?, ?);";
			PreparedStatement ps = jdbcData.prepareStatement(query);
			ps.setString(1, appkey);
			ps.setString(2, ip);
			ps.setString(3, country);
			ps.setString(4, region);
			ps.setString(5, url);

			ps.execute();
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
			}
		}
	}

	/**
	 * Returns country and region from a matching row of the last five hours, or null; with no
	 * ORDER BY the database decides which row is read.
	 */
	private static GeolocationEntry getRecentIPEntry(String ip, String appkey) {
		JDBCConnectionJNDI jdbcData = null;
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

			String query = "SELECT country, region FROM public.geoaccesslog WHERE ip = ? AND appkey = ? AND accesstime > timezone('utc'::text, now()) - interval '5 hours';";
			PreparedStatement ps = jdbcData.prepareStatement(query);
			ps.setString(1, ip);
			ps.setString(2, appkey);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			String country = rs.getString("country");
			String region = rs.getString("region");

			GeolocationEntry ge = new GeolocationEntry();
			ge.setCountry(country);
			ge.setRegion(region);
			return ge;

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
			}
		}
	}

	public static String getOriginalClientIP(HttpServletRequest httpServletRequest) {
		String ip = httpServletRequest.getRemoteAddr();
		try {
			Enumeration<String> headers = httpServletRequest.getHeaderNames();
			while (headers.hasMoreElements()) {
				String hname = headers.nextElement();
				// credentials are not written to the log
				String hvalue = ("Authorization".equalsIgnoreCase(hname) || "Cookie".equalsIgnoreCase(hname))
						? "[redacted]"
						: httpServletRequest.getHeader(hname);
				System.out.println("forwarded: " + hname + " - " + hvalue);
			}

			String ips = httpServletRequest.getHeader("X-Forwarded-For");
			if (ips != null && ips.length() > 0) {
				ip = ips.split(",")[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		}
		if (ip == null) {
			ip = httpServletRequest.getRemoteAddr();
		}
		return ip;
	}

	private static void obscureOldIPEntries() {
		JDBCConnectionJNDI jdbcData = null;
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

			String query = "UPDATE geoaccesslog SET ip = (SELECT REPLACE (ip, substr(ip, 0, char_length(ip)-(strpos(reverse(ip), '.'))+2), 'x.x.x.' )) "
					+ "where accesstime < timezone('utc'::text, now()) - interval '5 hours' AND ascii(ip) <> 120";
			PreparedStatement ps = jdbcData.prepareStatement(query);
			ps.execute();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
			}
		}
	}

	private static boolean storeGeoLocationAllowed(String appkey) {
		if (appkey == null || appkey.equals("")) {
			return false;
		}

		JDBCConnectionJNDI jdbcData = null;
		try {
			jdbcData = new JDBCConnectionJNDI("jdbc/georepoAuthDatasource");

			String query = "SELECT storegeoip from public.appkeys where appkey = ?;";
			PreparedStatement ps = jdbcData.prepareStatement(query);
			ps.setString(1, appkey);
			ResultSet rs = ps.executeQuery();
			// an app key without a row stores no geolocation
			return rs.next() && rs.getBoolean("storegeoip");
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException();
		} finally {
			if (jdbcData != null) {
				jdbcData.closeAll();
			}
		}
	}

	private static boolean isRelevantRequest(HttpServletRequest httpServletRequest) {
		String method = httpServletRequest.getMethod();
		String url = httpServletRequest.getRequestURI();
		if (method.equals("GET") && url.contains("/api/apps/") && url.contains("/details")) {
			return true;
		}
		return false;
	}

	private static String getAppkey(HttpServletRequest httpServletRequest) {
		String url = httpServletRequest.getRequestURI();
		String appkey = null;
		if (appkey == null && url.contains("/api/apps/") && url.contains("/details")) {
			// indexOf finds /api/apps (9 characters) and the +10 also skips the following slash.
			// For /ctx/api/apps/abc123/details this leaves abc123/details, and the next line cuts
			// at /details, giving abc123.
			appkey = url.substring(url.indexOf("/api/apps") + 10);
			appkey = appkey.substring(0, appkey.indexOf("/details"));
		}
		return appkey;
	}

	private static Map<String, String> getGeoLocation(String ip) throws IOException {

		Map<String, String> geolocation = new HashMap<>();
		geolocation.put("country", "");
		geolocation.put("region", "");

		if (ip != null) {
			int countDelimiters = ip.replace(".", "--").length() - ip.length();
			if (countDelimiters == 3) {
				// The db-ip free lookup's country name becomes country and its city becomes
				// region.
				String ipServerUrl = "https://api.db-ip.com/v2/free/" + ip;
				URLResponse response = HttpURLClient.sendRequest(ipServerUrl, null, null, null, HttpMethod.GET, null, null,
						null, true, false);
				GeoLocationDBIPResponse geolocationResponse = JsonConverter.fromJson(response.getResponseBody(),
						GeoLocationDBIPResponse.class);
				geolocation.put("country", geolocationResponse.getCountryName());
				geolocation.put("region", geolocationResponse.getCity());
			}
		}
		return geolocation;
	}

}
