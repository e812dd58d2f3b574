/*
 * Tests AddressDataManager end to end on the app context. Two places are saved, positions are
 * matched against them, one is updated and the other deleted, and the index is rebuilt from the
 * address files. It then checks that only the updated place remains, with its category, visit
 * count, radius and bounding box intact, and that name lookup ignores case and extra spaces.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The address database: places are added, the one a position falls in is found, one is updated and
 * one deleted, and the rest reads back after the index is rebuilt from the address files.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressDataManagerTest {

	/**
	 * Builds a place whose box extends its radius around the point; feet become miles by dividing
	 * by 5280, so 300 ft gives about 0.0568 miles.
	 */
	private static AddressData place(String name, double lat, double lng, float radiusFeet) {
		AddressData data = new AddressData(name, lat, lng);
		data.setRadiusFeet(radiusFeet);
		data.adjustBoundingLatLngFromMiles(radiusFeet / 5280.0);
		return data;
	}

	@Test
	public void placesAreAddedFoundUpdatedDeletedAndReadBackAfterReload() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AddressData office = place("100 Main St, Raleigh, NC 27601, USA", 35.779600, -78.638200, 300);
		AddressData home = place("5 Oak Ave, Cary, NC 27511, USA", 35.791500, -78.781100, 200);
		AddressDataManager.saveAddress(context, Arrays.asList(office, home));

		// about 100 ft north-east of the office, inside its box and radius
		AddressData found = AddressDataManager.findAddressInsideOrNull(context, 35.779800, -78.638000);
		assertEquals(office.getFileId(), found.getFileId());
		// A point well away from both boxes matches no place and gives null.
		assertNull(AddressDataManager.findAddressInsideOrNull(context, 35.700000, -78.700000));

		found.setCategory("Business");
		found.setVisitCount(3);
		// Saving a single changed record updates the stored place in place.
		AddressDataManager.saveAddress(context, found);
		AddressDataManager.deleteAddress(context, home);

		// Rebuilds the index from the files on disk, so the checks below read what was written.
		AddressDataManager.createIndex(context);
		List<AddressData> all = AddressDataManager.getAllAddresses(context);
		assertEquals(1, all.size());
		AddressData back = all.get(0);
		assertEquals(office.getFormattedAddress(), back.getFormattedAddress());
		assertEquals("Business", back.getCategory());
		assertEquals(3, back.getVisitCount());
		assertEquals(300f, back.getRadiusFeet(), 0f);
		// The box edges survive the round trip to within 1e-6 degrees.
		assertEquals(office.getMaxLat(), back.getMaxLat(), 1e-6);
		assertEquals(office.getMinLng(), back.getMinLng(), 1e-6);
		assertEquals(office.getFileId(),
				AddressDataManager.lookupAddressByNameOrNull(context, "100 main st,  raleigh, nc 27601, usa").getFileId());
		// The deleted place can no longer be found by name.
		assertNull(AddressDataManager.lookupAddressByNameOrNull(context, home.getFormattedAddress()));
	}
}
