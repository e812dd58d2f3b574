package com.solvenix.mileagetracker.data;

import com.solvenix.datatools.property.PropertyData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the place record that the address database, recorder, editor and merge rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressDataTest {
	/** miles per degree of latitude on the Haversine sphere */
	private static final double MILES_PER_DEGREE = Haversine.RadiusMiles * Math.PI / 180;

	@Test
	public void boundingBoxGrowsByMilesAroundPointsAndIgnoresUnsetOnes() {
		AddressData a = new AddressData("A", 60.0, 10.0);
		a.adjustBoundingLatLngFromMiles(0.5);
		// half a mile each way, east-west too, although a degree of longitude is half as long at 60N
		assertEquals(0.5, Haversine.calculateRadiusMiles(60.0, 10.0, a.getMaxLat(), 10.0), 1e-4);
		assertEquals(0.5, Haversine.calculateRadiusMiles(60.0, 10.0, a.getMinLat(), 10.0), 1e-4);
		assertEquals(0.5, Haversine.calculateRadiusMiles(60.0, 10.0, 60.0, a.getMaxLng()), 1e-4);
		assertEquals(0.5, Haversine.calculateRadiusMiles(60.0, 10.0, 60.0, a.getMinLng()), 1e-4);

		// a second sighting north grows the box and keeps its south edge
		double minLat = a.getMinLat();
		a.adjustBoundingLatLngFromMiles(60.01, 10.0, 0.5);
		assertEquals(minLat, a.getMinLat(), 0);
		assertEquals(60.01 + 0.5 / MILES_PER_DEGREE, a.getMaxLat(), 1e-6);

		// an address without a box or position leaves the box as it is (merge)
		AddressData unset = new AddressData();
		double maxLng = a.getMaxLng();
		a.adjustBoundingBox(unset);
		a.adjustBoundingBox(unset.getLat(), unset.getLng());
		assertEquals(minLat, a.getMinLat(), 0);
		assertEquals(maxLng, a.getMaxLng(), 0);

		// growth tried on a copy leaves the original alone (recorder)
		AddressData temp = new AddressData();
		temp.copyBoundingBox(a);
		double diagonal = a.getAddressDiagonalSize();
		temp.resizeBoundingBox(61.0, 10.0);
		assertEquals(diagonal, a.getAddressDiagonalSize(), 0);
		assertTrue(temp.getAddressDiagonalSize() > 60);
	}

	@Test
	public void proposalsAreMeasuredAndSortedByDistanceInMiles() {
		AddressDataArray array = new AddressDataArray();
		array.add("far", 36.0, -78.0);
		array.add("near", 35.1, -78.0);
		array.add("here", 35.0, -78.0);

		array.sortByDistancesClosestToLatLng(new MapLatLng(35.0, -78.0));
		assertEquals("here", array.get(0).getFormattedAddress());
		assertEquals("near", array.get(1).getFormattedAddress());
		assertEquals(0.1 * MILES_PER_DEGREE, array.get(1).getDistance(), 1e-6);
		assertEquals(MILES_PER_DEGREE, array.get(2).getDistance(), 1e-6);

		AddressDataArray proposals = array.getProposals(new AddressData("x", 35.0, -78.0), 10.0);
		assertEquals(2, proposals.size());
		assertSame(array.get(1), proposals.get(1));
	}

	@Test
	public void storedPropertiesRoundTheValuesAndLeaveOutTheFileId() throws Exception {
		AddressData a = new AddressData("12 Elm St, Springfield", 35.1234567, -78.7654321);
		a.setFileId("address_x.json");
		a.setParkingAmount(3.456);

		PropertyData pd = new PropertyData();
		a.writeToProperty(pd);
		AddressData b = new AddressData(new PropertyData(pd.toString()));

		assertNull(b.getFileId());
		assertEquals(35.123457, b.getLat(), 0);
		assertEquals(-78.765432, b.getLng(), 0);
		assertEquals(3.46, b.getParkingAmount(), 0);
	}
}
