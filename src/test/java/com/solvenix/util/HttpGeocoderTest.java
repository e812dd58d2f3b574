/*
 * Checks HttpGeocoder against canned geocoding replies fed through Reply, an HttpContext that
 * returns a fixed body and keeps the last URL asked for, so each test sees both the request built
 * and the result parsed. The first test covers reverse and forward look-ups and the result limit;
 * the second covers an empty result and the replies that raise IOException.
 */
package com.solvenix.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Replies in Google's geocoding JSON (with bounds and component types the stand-in does not send)
 * handed in through HttpContext.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpGeocoderTest {
	/**
	 * Two results: the first with six address components and both bounds and viewport, the second
	 * with no components and a viewport only, so both the bounds-or-viewport choice and missing
	 * fields are exercised.
	 */
	private static final String REPLY = "{\"status\":\"OK\",\"results\":["
			+ "{\"formatted_address\":\"100 Main St, Raleigh, NC 27601, USA\",\"address_components\":["
			+ "{\"long_name\":\"100\",\"short_name\":\"100\",\"types\":[\"street_number\"]},"
			+ "{\"long_name\":\"Main Street\",\"short_name\":\"Main St\",\"types\":[\"route\"]},"
			+ "{\"long_name\":\"Raleigh\",\"short_name\":\"Raleigh\",\"types\":[\"locality\",\"political\"]},"
			+ "{\"long_name\":\"North Carolina\",\"short_name\":\"NC\",\"types\":[\"administrative_area_level_1\",\"political\"]},"
			+ "{\"long_name\":\"United States\",\"short_name\":\"US\",\"types\":[\"country\",\"political\"]},"
			+ "{\"long_name\":\"27601\",\"short_name\":\"27601\",\"types\":[\"postal_code\"]}],"
			+ "\"geometry\":{\"location\":{\"lat\":35.7796,\"lng\":-78.6382},"
			+ "\"bounds\":{\"northeast\":{\"lat\":35.7799,\"lng\":-78.6379},\"southwest\":{\"lat\":35.7793,\"lng\":-78.6385}},"
			+ "\"viewport\":{\"northeast\":{\"lat\":35.79,\"lng\":-78.62},\"southwest\":{\"lat\":35.77,\"lng\":-78.65}}}},"
			+ "{\"formatted_address\":\"Raleigh, NC, USA\",\"address_components\":[],"
			+ "\"geometry\":{\"location\":{\"lat\":35.78,\"lng\":-78.64},"
			+ "\"viewport\":{\"northeast\":{\"lat\":35.9,\"lng\":-78.5},\"southwest\":{\"lat\":35.7,\"lng\":-78.8}}}}]}";

	private static class Reply implements HttpContext {
		final String body;
		/**
		 * Overwritten on every fetch, so after a call it holds that call's URL.
		 */
		String url;

		Reply(String body) {
			this.body = body;
		}

		@Override
		public byte[] fetchData(String url) {
			this.url = url;
			// A null body gives null bytes, which the second test expects to raise an IOException.
			return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
		}
	}

	@Test
	public void repliesAreReadIntoAddressesUpToTheAskedNumber() throws IOException {
		Reply reply = new Reply(REPLY);
		List<HttpGeocoder.Address> list = HttpGeocoder.getFromLocation(reply, 35.7796, -78.6382, 5);
		// Coordinates go into the URL with six decimals: 35.7796 is written as 35.779600.
		assertTrue(reply.url, reply.url.contains("latlng=35.779600,-78.638200"));
		// Asking for up to 5 when the reply holds 2 gives both.
		assertEquals(2, list.size());
		HttpGeocoder.Address first = list.get(0);
		assertEquals("100 Main St, Raleigh, NC 27601, USA", first.getFormattedAddress());
		assertEquals("100", first.getHouseNumber());
		assertEquals("Main Street", first.getRouteName());
		assertEquals("Raleigh", first.getCity());
		assertEquals("North Carolina", first.getState());
		assertEquals("United States", first.getCountry());
		assertEquals("27601", first.getPostalCode());
		assertEquals(35.7796, first.getLat(), 0);
		assertEquals(-78.6382, first.getLng(), 0);
		// bounds win over the viewport
		assertEquals(35.7799, first.getMaxLat(), 0);
		assertEquals(-78.6385, first.getMinLng(), 0);
		HttpGeocoder.Address second = list.get(1);
		// Empty address components leave the city null rather than empty.
		assertNull(second.getCity());
		// Without bounds, the viewport's 35.9 and -78.8 are used.
		assertEquals(35.9, second.getMaxLat(), 0);
		assertEquals(-78.8, second.getMinLng(), 0);

		list = HttpGeocoder.getFromLocationName(reply, "100 Main St, Raleigh", 1);
		// The address is form-encoded: spaces become + and the comma becomes %2C.
		assertTrue(reply.url, reply.url.contains("address=100+Main+St%2C+Raleigh"));
		// A limit of 1 cuts the same two results down to one.
		assertEquals(1, list.size());
	}

	@Test
	public void noResultsIsEmptyWhileNoReplyOrARefusalThrows() throws IOException {
		// ZERO_RESULTS gives an empty list, not an exception.
		assertTrue(HttpGeocoder.getFromLocation(new Reply("{\"status\":\"ZERO_RESULTS\",\"results\":[]}"), 1, 2, 5).isEmpty());
		// A missing body and a REQUEST_DENIED status must each raise IOException.
		for (String body : new String[]{null, "{\"status\":\"REQUEST_DENIED\",\"error_message\":\"bad key\",\"results\":[]}"}) {
			try {
				HttpGeocoder.getFromLocationName(new Reply(body), "x", 5);
				fail("no exception for " + body);
			} catch (IOException expected) {
				// geoResolve logs it and returns what it has
			}
		}
	}
}
