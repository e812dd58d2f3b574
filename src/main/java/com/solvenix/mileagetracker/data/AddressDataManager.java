package com.solvenix.mileagetracker.data;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.solvenix.datatools.bio.BinaryInputStream;
import com.solvenix.datatools.bio.BinaryOutputStream;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.HttpContextImpl;
import com.solvenix.util.HttpGeocoder;
import com.solvenix.util.NetworkUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AddressDataManager
{
	public static final double PROPOSAL_DISTANCE = 1500.0;
	public static final double SEARCH_RADIUS_FEET = 300.0;

	private static final int MAX_RADIUS_FEET = 1000;
	private static final int MIN_RADIUS_FEET = 0;
	private static final double MAX_BOUNDING_BOX_SIZE = 0.5;

	public static final String PREFIX = "address_";
	public static final String DATA_EXTENSION = ".json";

	private static final double GPS_FACTOR = 1e6;

	public static File getDataRoot(Context context)
	{
		return new File(context.getFilesDir(), "locations");
	}

	public static File getCurrentDataDir(Context context)
	{
		return new File(getDataRoot(context), "current");
	}

	public static File getIndexDir(Context context)
	{
		return new File(getDataRoot(context), "index");
	}

	public synchronized static List<AddressData> lookupAddress(Context context, String formattedAddress) throws IOException
	{
		List<AddressData> bothStreetNumberDirection = new ArrayList<AddressData>();
		if (StringUtil.isEmpty(formattedAddress))
			return bothStreetNumberDirection;
		List<AddressData> addressDir = getAllAddresses(context);
		return lookupAddress(addressDir, formattedAddress);
	}

	public synchronized static List<AddressData> lookupAddress(List<AddressData> addressDir, String formattedAddress)
	{
		List<AddressData> bothStreetNumberDirection = new ArrayList<AddressData>();
		if (StringUtil.isEmpty(formattedAddress))
			return bothStreetNumberDirection;
		String key = normalizeFormattedAddress(formattedAddress);
		String[] words = splitWords(key);
		// Only a single-character input is rejected; two characters such as "NC" still search.
		if (words.length < 2 && formattedAddress.length() < 2) // formatted address such as 5 or NC where space is used as a match
		{
			Syslog.d("Cleaned address was empty [" + formattedAddress + "] ");
			return bothStreetNumberDirection;
		}
		for (AddressData ad : addressDir)
		{
			// The key was uppercased by normalizeFormattedAddress, so the stored address is
			// uppercased too before matching.
			String normalizedFormattedAddress = ad.getFormattedAddress().toUpperCase();
			boolean found = containsAllTokens(words, normalizedFormattedAddress);
			if (found)
				bothStreetNumberDirection.add(ad);
		}
		return bothStreetNumberDirection;
	}

	/**
	 * Letters, digits and '-' form words; every other character separates, and runs of separators
	 * give no empty words, e.g. "123 N-MAIN  ST." gives ["123", "N-MAIN", "ST"].
	 */
	public static String[] splitWords(String key)
	{
		if (StringUtil.isEmpty(key))
			return new String[0];
		List<StringBuilder> words = new ArrayList<StringBuilder>();
		StringBuilder word = null;
		for (char c : key.toCharArray())
		{
			if (Character.isLetterOrDigit(c) || c == '-') // -17 accepted as a name
			{
				if (word == null)
				{
					word = new StringBuilder();
					words.add(word);
				}
				word.append(c);
			}
			else
			{
				word = null;
			}
		}
		// convert to strings
		List<String> tokens = new ArrayList<String>();
		for (StringBuilder builder : words)
			tokens.add(builder.toString());
		return tokens.toArray(new String[0]);
	}

	/**
	 * return an exact match or null
	 */
	public static synchronized AddressData lookupAddressByNameOrNull(Context context, String formattedAddress)
	{
		try
		{
			List<AddressData> addresses = getAllAddresses(context);
			String fileName = normalizeFormattedAddress(formattedAddress);
			for (AddressData ad : addresses)
			{
				// The input is compared in normalized form, and the first address whose stored
				// normalized form is equal is returned.
				if (StringUtil.stringEquals(fileName, ad.getNormalizedAddress()))
					return ad;
			}
			return null;
		}
		catch (IOException e)
		{
			Syslog.e(e);
			return null;
		}
	}

	/**
	 * Tokens must appear in order, but each search restarts at the previous match's start, not its
	 * end, so a repeated token can match the same place: {"5", "5"} matches "5 MAIN". Matching is
	 * by substring, so "5" also matches "15 MAIN". An empty token array matches every address.
	 */
	public static boolean containsAllTokens(String[] tokens, String address)
	{
		int at = 0;
		for (String word : tokens)
		{
			at = address.indexOf(word, at);
			if (at < 0)
				return false;
		}
		return true;

	}

	public static List<AddressData> lookupAddress(Context context, double lat, double lng, double radiusFeet) throws IOException
	{
		List<AddressData> addressData = getAllAddresses(context);
		return filterAddressDataByLocation(lat, lng, radiusFeet, addressData);
	}

	public static AddressData lookupAddressDistanceOrNull(Context context, double lat, double lng, double radiusFeet)
	{
		try
		{
			List<AddressData> addressData = getAllAddresses(context);
			List<AddressData> list = filterAddressDataByLocation(lat, lng, radiusFeet, addressData);
			if (list.isEmpty())
				return null;
			// The first element is the nearest because filterAddressDataByLocation sorts by
			// distance.
			return list.get(0);
		}
		catch (Exception e)
		{
			Syslog.e(e);
			return null;
		}
	}

	/**
	 * return the closest address with given radiusFeet range or null. Perform no sorting on all the addresses and thus more efficient
	 * 
	 * @param list the list of addresses
	 * @param gpsLat latitude
	 * @param gpsLng longitude
	 * @param radiusFeet radius
	 * @return the address closest to the gpsLat and gpsLon or null
	 */
	public static AddressData filterClosest(List<AddressData> list, double gpsLat, double gpsLng, double radiusFeet)
	{
		AddressData found = null;
		for (AddressData addr : list)
		{
			if (addr.getLat() == 0 || addr.getLng() == 0)
				continue; // skip this bad address
			double radiusMile = Haversine.calculateRadiusMiles(gpsLat, gpsLng, addr.getLat(), addr.getLng());
			double radiusFeetToLocation = UserUtil.milesToFeet(radiusMile);
			// If radiusFeetToLocation is less than max radius feet, add that in the list.
			if (radiusFeetToLocation <= radiusFeet)
			{
				// Distances are compared in miles. Only the address that becomes the current best
				// gets its distance written, and on a tie the earlier address is kept.
				if (found == null || radiusMile < found.getDistance()) // save on new instances
				{
					addr.setDistance(radiusMile);
					found = addr;
				}
			}
		}
		return found;
	}

	/**
	 * Lookup address from position to a give radiusFeet in feet.
	 */
	private static List<AddressData> filterAddressDataByLocation(double gpsLat, double gpsLon, double radiusFeet, List<AddressData> addressData)
	{
		List<AddressData> addressAroundLocation = new ArrayList<AddressData>();
		for (AddressData addr : addressData)
		{
			if (addr.getLat() == 0 || addr.getLng() == 0)
				continue; // skip this bad address
			double radiusMile = Haversine.calculateRadiusMiles(gpsLat, gpsLon, addr.getLat(), addr.getLng());
			// Convert radius to feet
			double radiusFeetToLocation = UserUtil.milesToFeet(radiusMile);
			// If radiusFeetToLocation is less than max radius feet, add that in the list.
			if (radiusFeetToLocation <= radiusFeet)
			{
				// This sets the distance on the shared object from the caller's list, overwriting
				// any earlier value.
				addr.setDistance(radiusMile); // in miles
				addressAroundLocation.add(addr);
			}
		}
		Comparator<AddressData> sorter = new Comparator<AddressData>()
		{
			@Override
			public int compare(AddressData lhs, AddressData rhs)
			{
				double lhsDistance = lhs.getDistance();
				double rhsDistance = rhs.getDistance();
				if (lhsDistance < rhsDistance)
					return -1;
				else if (lhsDistance > rhsDistance)
					return 1;
				return 0;
			}
		};
		// Ascending by distance in miles; Collections.sort is stable, so equal distances keep
		// index order.
		Collections.sort(addressAroundLocation, sorter);
		return addressAroundLocation;
	}

	public static AddressData findAddressInsideOrNull(Context context, double gpsLat, double gpsLon)
	{
		try
		{
			List<AddressData> allAddresses = getAllAddresses(context);
			for (AddressData addr : allAddresses)
			{
				if (addr.getLat() == 0 || addr.getLng() == 0)
					continue; // skip this bad address
				// Strictly greater than 50, so an address whose radius was raised to the 50-foot
				// floor by createIndex is also skipped.
				if (addr.getRadiusFeet() > 50) // skip all addresses less than the minimum. These are
												// useless addresses resolved from bad GPS point
				{
					double radiusMile = Haversine.calculateRadiusMiles(gpsLat, gpsLon, addr.getLat(), addr.getLng());
					// Convert radius to feet
					double radiusFeetToLocation = UserUtil.milesToFeet(radiusMile);
					// If radiusFeetToLocation is less than max radius feet, add that in the list.
					if (radiusFeetToLocation <= addr.getRadiusFeet())
					{
						addr.setDistance(radiusMile); // in miles
						return addr;
					}
				}
			}
			return null;
		}
		catch (IOException e)
		{
			Syslog.e(e);
			return null;
		}
	}

	public static List<AddressData> getAllAddresses(Context context) throws IOException
	{
		return readIndexRecords(context, -1, -1);
	}

	/**
	 * Clean up formatted address by collapsing whitespace and non-printable characters into a single space and changing to all uppercase
	 */
	public static String normalizeFormattedAddress(String gpsAddress)
	{
		StringBuilder cleanAddress = new StringBuilder();
		if (gpsAddress != null)
		{
			boolean previousSpace = true;
			for (char c : gpsAddress.toCharArray())
			{
				if (c > 32 && c <= 126)
				{
					previousSpace = false;
					c = Character.toUpperCase(c);
					cleanAddress.append(c);
				}
				else if (!previousSpace)
				{
					previousSpace = true;
					cleanAddress.append(' ');
				}
			}
		}
		String fileName = cleanAddress.toString();
		return fileName;
	}

	public static boolean isValidAddressFile(File file)
	{
		String name = file.getName();
		if (!name.startsWith("address"))
			return false;
		if (!name.endsWith(DATA_EXTENSION))
			return false;
		return true;
	}

	/**
	 * Filename is a proposed filename for uniqueness
	 */
	public static String createFileName(AddressData addressData, long entryDate)
	{
		if (entryDate == 0)
			Syslog.fix("entry date was 0");
		double lat = addressData.getLat();
		double lng = addressData.getLng();
		// The name depends only on the position, so two addresses within the same millionth of a
		// degree share a file, and writeToFile loads and overlays the existing one instead of
		// creating a new file.
		if (lat != 0 && lng != 0)
		{
			return PREFIX + "latlng_L" + normalizeGpsReading(lat) + "_L" + normalizeGpsReading(lng) + DATA_EXTENSION;
		}
		else
		{
			// With a zero lat or lng the name is random, so saving the same address twice without
			// a fileId makes two files.
			String bad = "uuid_" + UUID.randomUUID().toString();
			return PREFIX + bad + DATA_EXTENSION;
		}
	}

	public synchronized static List<AddressData> readIndexRecords(Context context, long startingFromEpochMs, long endingEpochMs) throws IOException
	{
		// The index is rebuilt only when the data directory exists; after a fresh install neither
		// exists and an empty list is returned.
		File index = getIndexFile(context);
		if (!index.exists())
		{
			// check if the current directory is valid. It can be missing if the uninstallation and reinstall process take place.
			File addr = getCurrentDataDir(context);
			if (addr.exists())
			{
				createIndex(context);
			}
		}
		if (index.exists())
		{
			BinaryInputStream input = new BinaryInputStream(index);
			try
			{
				long start = System.currentTimeMillis();
				List<AddressData> allAddresses = readIndexRecords(input, startingFromEpochMs, endingEpochMs);
				Syslog.d("finished reading address index " + allAddresses.size() + " in " + (System.currentTimeMillis() - start) + " ms");
				return allAddresses;
			}
			finally
			{
				input.close();
			}
		}
		else
		{
			Syslog.i("address index does not exists");
			return new ArrayList<AddressData>();
		}
	}

	/**
	 * Delete the provided address. No error is reported to the UI
	 */
	public static void deleteAddress(Context context, AddressData... addressData)
	{
		deleteAddress(context, new ArrayList<AddressData>(Arrays.asList(addressData)));
	}

	/**
	 * Delete the provided list of addresses by moving their files to the trash can
	 */
	public static void deleteAddress(Context context, List<AddressData> addressList)
	{
		for (AddressData addressData : addressList)
		{
			if (StringUtil.isEmpty(addressData.getFileId()))
			{
				Syslog.w("address file is not defined - nothing to delete ");
				continue;
			}
			try
			{
				// The delete date is written into the file before it is moved, so the copy in the
				// trash can records when it was deleted.
				addressData.setDeleteDate(System.currentTimeMillis());
				File file = getFile(context, addressData.getFileId());
				writeToFile(context, addressData, file);
				File trashCan = new File(getTrashCan(context), file.getName());
				FileUtils.moveToTrash(file, trashCan);
			}
			catch (IOException e)
			{
				Syslog.e(e);
			}
		}
		// Index entries are removed for the whole list even when moving a file to the trash can
		// failed.
		try
		{
			deleteFromIndex(context, addressList);
		}
		catch (Exception e)
		{
			Syslog.e(e);
		}
	}

	/**
	 * Delete the address. No recovery is possible.
	 */
	public static void deleteAddressNoTrash(Context context, List<AddressData> addressList)
	{
		for (AddressData addressData : addressList)
		{
			String fileId = addressData.getFileId();
			if (StringUtil.isEmpty(fileId))
			{
				Syslog.w("address file is not defined - nothing to delete ");
				continue;
			}
			File file = getFile(context, fileId);
			if (!file.exists())
			{
				Syslog.e("address file does not exist " + file);
				continue;
			}
			if (!file.delete())
			{
				Syslog.e("cannot delete address file " + file);
			}
		}
		try
		{
			deleteFromIndex(context, addressList);
		}
		catch (Exception e)
		{
			Syslog.e(e);
		}
	}

	public static void restore(Context context, File file) throws IOException
	{
		File directory = getCurrentDataDir(context);
		File newFile = new File(directory, file.getName());
		// The file is moved back into the current directory and re-added to the index, keyed by
		// its fileId.
		if (!file.renameTo(newFile))
			throw new IOException("cannot restore file " + file.getName());
		PropertyData propertyData = new PropertyData(newFile);
		AddressData addressData = new AddressData(propertyData);
		updateIndex(context, addressData);
	}

	private static String getInfo(AddressData addressData)
	{
		return " on " + addressData.getFormattedAddress() + "\nin file=" + addressData.getFileId();
	}

	/**
	 * Update the lastUseDate and visitCount. No dialog warnings are issued for this internal background processing
	 */
	public synchronized static void updateUsageInfo(Context context, boolean incrementVisitCount, long lastUseDate, AddressData addressData)
	{
		try
		{
			// An address with no fileId is not saved here; nothing is written and the usage counts
			// are not persisted.
			if (addressData.getFileId() != null)
			{
				addressData.setLastUsedDate(lastUseDate);
				if (incrementVisitCount)
					addressData.setVisitCount(addressData.getVisitCount() + 1);
				saveAddress(context, addressData);
			}
			else
			{
				Syslog.w("address did not have a file so must save as new");
			}
		}
		catch (IOException e)
		{
			Syslog.e(e);
		}
	}

	/**
	 * Save the address to the file, never merge.
	 */
	private static synchronized void saveAddressFile(Context context, AddressData addressData) throws IOException
	{
		long entryDate = addressData.getEntryDate();
		if (entryDate == 0)
			Syslog.fix("address entry date is invalid 0");
		String fileId = addressData.getFileId();
		if (fileId == null)
		{
			// The fileId is assigned before the error check, so an address rejected below still
			// comes back with a fileId even though no file is written.
			fileId = createFileName(addressData, entryDate);
			addressData.setFileId(fileId);
		}
		if (AddressDataManager.addressHasErrors(addressData))
			return;
		writeToFile(context, addressData, getFile(context, fileId));
	}

	private static void writeToFile(Context context, AddressData addressData, File file) throws IOException
	{
		PropertyData addrProperty = new PropertyData();
		// The existing file is loaded first so properties that writeToProperty does not set are
		// kept.
		if (file.exists())
			addrProperty.load(file);
		// A fileId already in the file is kept; the file name is used only when it is blank.
		if (StringUtil.isEmpty(addrProperty.getString("fileId")))
			addrProperty.setProperty("fileId", file.getName());
		// repurpose the minRadius to a minimum of 50 feet
		float radius = addrProperty.getFloat("radiusFeet", 0);
		if (radius <= 50)
			addrProperty.setProperty("radiusFeet", 50);
		addressData.writeToProperty(addrProperty);
		addrProperty.writeToFile(file, false, false);
		Syslog.d("wrote address to [" + file.getName() + "]");
		// A failure writing the outbox copy is logged and does not fail the save.
		if (AutoSyncProcessor.isStagingDataEnabled(context))
		{
			try
			{
				File outbox = AddressDataManager.getOutbox(context);
				File outboxFile = new File(outbox, file.getName());
				addrProperty.writeToFile(outboxFile, false, false);
				AutoSyncProcessor.getInstance().setMailBoxStatusChanged();
			}
			catch (Exception e)
			{
				Syslog.e(e);
			}
		}
	}

	/**
	 * Save the given address. A file and an index are both created/updated.
	 * <p/>
	 * No attempt is made to detect illegal filename or invalid file extension.
	 */
	public static void saveAddress(Context context, AddressData addressData) throws IOException
	{
		saveAddress(context, Collections.singletonList(addressData));
	}

	/**
	 * All files are written before the index; if any file write throws, the index is not updated
	 * for any address in the batch.
	 */
	public static synchronized void saveAddress(Context context, Collection<AddressData> bundles) throws IOException
	{
		for (AddressData ad : bundles)
		{
			saveAddressFile(context, ad);
		}
		updateIndex(context, bundles);
	}

	/**
	 * Check the address for known problems and report them. This method is called whenever saving the address to the disk.
	 * 
	 * @param addressData the address to check
	 * @return true if the address has errors. Caller must skip saving the address if it has error
	 */
	protected static boolean addressHasErrors(AddressData addressData)
	{
		if (StringUtil.isEmpty(addressData.getFormattedAddress()))
		{
			Syslog.fix("formatted address is empty/null " + addressData.getFileId());
			return true;
		}
		// Both zero is accepted as "no position"; only exactly one zero is rejected.
		if ((addressData.getLat() == 0.0 && addressData.getLng() != 0.0) // if lat xor lng is zero, report as severe warning error. This error can occur if user enter zero in
																			// one distance field and empty field in another. We must check for this at the UI level.
				|| (addressData.getLat() != 0.0 && addressData.getLng() == 0.0))
		{
			Syslog.fix("Bad lat=" + addressData.getLat() + " lng=" + addressData.getLng() + getInfo(addressData));
			return true;
		}
		if (addressData.getRadiusFeet() < MIN_RADIUS_FEET || addressData.getRadiusFeet() > MAX_RADIUS_FEET)
		{
			Syslog.fix("Bad address radius " + addressData.getRadiusFeet() + getInfo(addressData));
			return true;
		}
		// make sure that the bounding box is not too large
		double distance = Haversine.calculateRadiusMiles(addressData.getMaxLat(), addressData.getMaxLng(), addressData.getMinLat(), addressData.getMinLng());
		if (distance > 1.0)
		{
			Syslog.fix(
					"Bad address size Haversine(maxLat,minLat)=" + UserUtil.fCords(addressData.getMaxLat(), addressData.getMinLat()) + "(maxLng,minLng)=" + UserUtil.fCords(addressData.getMaxLng(), addressData.getMinLng())
							+ " distance=" + String.format(Locale.US, "%.3f", distance) + " miles largest address " + MAX_BOUNDING_BOX_SIZE + getInfo(addressData));
			return true;
		}
		return false;
	}

	public static File getFile(Context context, String fileName)
	{
		File directory = getCurrentDataDir(context);
		File newFile = new File(directory, fileName);
		return newFile;
	}

	@FutureImplementation
	public synchronized static void deleteAllAddresses(Context context)
	{
		// Removes the data root, which holds both the address files and the index.
		File root = AddressDataManager.getDataRoot(context);
		FileUtils.deleteRecursive(root);
	}

	/**
	 * Field order here is the on-disk index format and must stay identical to readIndex; the file
	 * carries no version marker, so adding, removing or reordering a field makes existing index
	 * files unreadable until createIndex rebuilds them.
	 */
	protected static void writeIndexRecord(BinaryOutputStream output, AddressData data) throws IOException
	{
		output.writeString(data.getFormattedAddress());
		output.writeDouble(data.getLat());
		output.writeDouble(data.getLng());
		output.writeDouble(data.getMaxLat());
		output.writeDouble(data.getMaxLng());
		output.writeDouble(data.getMinLat());
		output.writeDouble(data.getMinLng());
		output.writeLong(data.getEntryDate());
		output.writeLong(data.getLastUsedDate());
		output.writeInt(data.getVisitCount());
		output.writeString(data.getCategory());
		output.writeDouble(data.getParkingAmount());
		output.writeDouble(data.getTollAmount());
		output.writeBoolean(data.isUseClassWhenArriving());
		output.writeBoolean(data.isUseClassWhenDeparting());
		output.writeLong(data.getReviewDate());
		output.writeFloat(data.getRadiusFeet());
		output.writeString(data.getFileId());
		output.writeLong(data.getModifyDate());
	}

	/**
	 * Reads one record in exactly the order writeIndexRecord wrote it; the numbered comments track
	 * that order.
	 */
	private static AddressData readIndex(BinaryInputStream input) throws IOException
	{
		AddressData data = new AddressData();
		data.setFormattedAddress(input.readString()); // 1
		data.setLat(input.readDouble()); // 2
		data.setLng(input.readDouble()); // 3
		data.setMaxLat(input.readDouble()); // 4
		data.setMaxLng(input.readDouble()); // 5
		data.setMinLat(input.readDouble()); // 6
		data.setMinLng(input.readDouble()); // 7
		data.setEntryDate(input.readLong()); // 8
		data.setLastUsedDate(input.readLong()); // 9
		data.setVisitCount(input.readInt()); // 10
		data.setCategory(input.readString()); // 11
		data.setParkingAmount(input.readDouble()); // 12
		data.setTollAmount(input.readDouble()); // 13
		data.setUseClassWhenArriving(input.readBoolean()); // 14
		data.setUseClassWhenDeparting(input.readBoolean()); // 15
		data.setReviewDate(input.readLong()); // 16
		data.setRadiusFeet(input.readFloat()); // 17
		data.setFileId(input.readString()); // 18
		data.setModifyDate(input.readLong()); // 19
		return data;
	}

	/**
	 * Given a known address, find and replace it with the input argument. This operation is done on the Index file.
	 */
	private synchronized static void updateIndex(Context context, AddressData... addressDataList) throws IOException
	{
		updateIndex(context, new ArrayList<AddressData>(Arrays.asList(addressDataList)));
	}

	/**
	 * The whole index is rewritten. Entries are keyed by fileId, so an address replaces the entry
	 * with the same fileId, and addresses failing addressHasErrors are left out.
	 */
	private synchronized static void updateIndex(Context context, Collection<AddressData> addressDataList) throws IOException
	{
		// Runs under the class lock, as do the other synchronized static methods, so index
		// rewrites do not interleave.
		Map<String, AddressData> updateList = getUniqueKeyList(addressDataList);
		if (updateList.isEmpty())
		{
			return;
		}
		File indexFile = getIndexFile(context);
		try
		{
			Map<String, AddressData> existingMap = new HashMap<String, AddressData>();
			if (indexFile.exists())
				existingMap = readIndexFile(indexFile);
			for (AddressData ad : updateList.values())
				existingMap.put(ad.getFileId(), ad);
			writeIndexFile(indexFile, existingMap.values());
		}
		catch (Exception e)
		{
			Syslog.e(e);
			// try to rebuild the database using the current file state
			createIndex(context);
		}
	}

	private synchronized static void deleteFromIndex(Context context, List<AddressData> deleteList) throws IOException
	{
		Map<String, AddressData> uniqueKeyList = getUniqueKeyList(deleteList);
		if (uniqueKeyList.isEmpty())
			return;
		try
		{
			File indexFile = getIndexFile(context);
			Map<String, AddressData> existingMap = new HashMap<String, AddressData>();
			if (indexFile.exists())
			{
				existingMap = readIndexFile(indexFile);
				for (AddressData ad : uniqueKeyList.values())
				{
					String key = ad.getFileId();
					existingMap.remove(key);
				}
			}
			writeIndexFile(indexFile, existingMap.values());
		}
		catch (Exception e)
		{
			// try to rebuild the database using the current file state
			createIndex(context);
		}
	}

	@FutureImplementation
	public static void readFile(Context context, String fileId, AddressData addrBundle) throws IOException
	{
		File directory = getCurrentDataDir(context);
		File file = new File(directory, fileId);
		PropertyData propertyData = new PropertyData(file);
		addrBundle.readFromProperty(propertyData);
		addrBundle.setReviewDate(System.currentTimeMillis());
		addrBundle.setRead(true);
	}

	public synchronized static void createIndex(Context context) throws IOException
	{
		// The legacy index.dat cannot be read by readIndex and is removed before rebuilding.
		File oldIndexFile = new File(getIndexDir(context), "index.dat");
		if (oldIndexFile.exists())
		{
			if (!oldIndexFile.delete()) // delete the old file. The old index file used 1.5 format which is incompatible
				Syslog.e("cannot delete incompatible version 1.5 address index " + oldIndexFile);
		}
		long begin = System.currentTimeMillis();
		File addressDirectory = getCurrentDataDir(context);
		if (!addressDirectory.exists())
		{
			Syslog.w("addressDirectory does not exists " + addressDirectory);
			if (!addressDirectory.mkdirs())
				Syslog.e("cannot create " + addressDirectory + " - application will fail");
		}
		File[] listOfAddressFile = FileUtils.listFileOrEmpty(addressDirectory);
		File indexFile = getIndexFile(context);
		List<AddressData> list = new ArrayList<AddressData>();
		for (File file : listOfAddressFile)
		{
			// Only files named address*.json are indexed.
			if (!isValidAddressFile(file))
				continue;
			try
			{
				AddressData data = new AddressData();
				PropertyData propertyData = new PropertyData(file);
				// catch bad data where the last used date is before the entry date
				long lastUsedDate = propertyData.getLong("lastUsed", 0);
				long entryDate = propertyData.getLong("entryDate", 0);
				// A last-used date before the entry date is raised to the entry date before the
				// record is built.
				if (lastUsedDate < entryDate)
				{
					propertyData.setProperty("lastUsed", entryDate); // adjust date
				}
				// catch bad data where fileId is empty
				String fileId = propertyData.getString("fileId");
				// readFromProperty reads the fileId from the properties, so a blank one is filled
				// with the file name first.
				if (StringUtil.isEmpty(fileId))
				{
					propertyData.setProperty("fileId", file.getName());
				}
				// repurpose the minRadius to a minimum of 50 feet
				float radius = propertyData.getFloat("radiusFeet", 0);
				// Radii of 50 feet or less are raised to 50 before the record is built, so every
				// rebuilt index entry has a radius of at least 50.
				if (radius <= 50)
					propertyData.setProperty("radiusFeet", 50);

				data.setFileId(file.getName());
				data.readFromProperty(propertyData);
				list.add(data);
			}
			catch (IOException e)
			{
				Syslog.e(e);
			}
		}
		writeIndexFile(indexFile, list);
		Syslog.i("create index completed " + list.size() + " in " + (System.currentTimeMillis() - begin) + " ms");
	}

	private static Map<String, AddressData> readIndexFile(File indexFile) throws IOException
	{
		Map<String, AddressData> existingMap;
		existingMap = new HashMap<String, AddressData>();
		BinaryInputStream input = new BinaryInputStream(indexFile);
		try
		{
			int count = input.readInt();
			for (int i = 0; i < count; i++)
			{
				AddressData data = readIndex(input);
				// Keyed by fileId; if two records share a fileId, the later one wins.
				existingMap.put(data.getFileId(), data);
			}
		}
		finally
		{
			input.close();
		}
		return existingMap;
	}

	private static Map<String, AddressData> getUniqueKeyList(Collection<AddressData> addressDataList)
	{
		HashMap<String, AddressData> updateMap = new HashMap<String, AddressData>();
		for (AddressData ad : addressDataList)
		{
			if (!addressHasErrors(ad))
			{
				String key = ad.getFileId();
				updateMap.put(key, ad);
			}
		}
		return updateMap;
	}

	private static void writeIndexFile(File indexFile, Collection<AddressData> addressList) throws IOException
	{
		BinaryOutputStream output = new BinaryOutputStream(indexFile);
		try
		{
			// The count is written first and readers loop exactly that many times, so it must equal
			// the number of records written.
			output.writeInt(addressList.size());
			for (AddressData data : addressList)
			{
				writeIndexRecord(output, data);
			}
		}
		finally
		{
			output.close();
		}
	}

	private static File getIndexFile(Context context)
	{
		File indexDir = getIndexDir(context);
		File indexFile = new File(indexDir, "index1.dat");
		return indexFile;
	}

	public static File getOldIndexFile(Context context)
	{
		File indexDir = getIndexDir(context);
		File indexFile = new File(indexDir, "index.dat");
		return indexFile;
	}

	protected synchronized static List<AddressData> readIndexRecords(BinaryInputStream input, final long startingFromEpochMs, final long endingEpochMs) throws IOException
	{
		List<AddressData> result = new ArrayList<AddressData>();
		int count = input.readInt();
		for (int i = 0; i < count; i++)
		{
			AddressData data = readIndex(input);
			long useDate = data.getLastUsedDate();
			long modifyDate = data.getModifyDate();
			// A record is kept when either its last-used date or its modify date falls in the
			// range.
			if (DateUtil.isInDateRange(useDate, startingFromEpochMs, endingEpochMs) || DateUtil.isInDateRange(modifyDate, startingFromEpochMs, endingEpochMs))
			{
				result.add(data);
			}
		}
		return result;
	}

	/**
	 * Get all nearest addresses from the given lat/lng. No guarantee is given that the address given is on the correct block. For example if the search lat/lng falls in the middle of the
	 * intersection of Brady Road and Norwood Road, then it is possible that the address 5 Brady Road or 5 Norwood Road is returned. The caller must post process this list to yield the correct
	 * address. The caller can use the value returned by {@link HttpGeocoder.Address#getRouteName()} to correct the problem.
	 * 
	 * @param context the current Context
	 * @param lat the latitude
	 * @param lng the longitude
	 * @return the list of addresses not filtered by street name if any. An empty list if no address found near the lat/lng
	 */
	public static List<AddressData> geoResolve(Context context, double lat, double lng)
	{
		List<AddressData> result = new ArrayList<AddressData>();
		if (!NetworkUtil.hasNetwork(context))
		{
			Syslog.d("no network cannot resolve lat/lng " + UserUtil.fCords(lat, lng));
			return result;
		}
		try
		{
			List<HttpGeocoder.Address> addressFromHttpGeocoder;
			// At most 5 results are requested. Each distance is in miles from the query point. An
			// exception is logged and the results collected before it are still returned.
			addressFromHttpGeocoder = HttpGeocoder.getFromLocation(new HttpContextImpl(), lat, lng, 5);
			for (HttpGeocoder.Address info : addressFromHttpGeocoder)
			{
				AddressData data = createAddressData(info);
				data.setDistance(Haversine.calculateRadiusMiles(lat, lng, data.getLat(), data.getLng()));
				result.add(data);
			}
		}
		catch (Exception e)
		{
			Syslog.s(e);
		}
		return result;
	}

	public static AddressData geoResolveOrNull(Context context, double lat, double lng)
	{
		if (!NetworkUtil.hasNetwork(context))
		{
			Syslog.d("no network cannot resolve lat/lng " + UserUtil.fCords(lat, lng));
			return null;
		}

		List<AddressData> result = geoResolve(context, lat, lng);
		if (result.isEmpty())
			return null;
		// This is the geocoder's first result, not necessarily the nearest.
		return result.get(0);
	}

	private static AddressData createAddressData(HttpGeocoder.Address info)
	{
		long now = System.currentTimeMillis();
		AddressData data = new AddressData();
		data.setFormattedAddress(info.getFormattedAddress());
		data.setHouseNumber(info.getHouseNumber());
		data.setRouteName(info.getRouteName());
		data.setCity(info.getCity());
		data.setState(info.getState());
		data.setCountry(info.getCountry());
		data.setPostalCode(info.getPostalCode());
		// 100 feet lies inside the MIN_RADIUS_FEET..MAX_RADIUS_FEET range that addressHasErrors
		// enforces.
		data.setRadiusFeet(100);
		data.setEntryDate(now);
		data.setLastUsedDate(now); // try to survive the purge process
		data.setMaxLat(info.getMaxLat());
		data.setMaxLng(info.getMaxLng());
		data.setMinLat(info.getMinLat());
		data.setMinLng(info.getMinLng());
		data.setLat(info.getLat());
		data.setLng(info.getLng());
		return data;
	}

	/**
	 * Resolve the formatted address. Entries without a formatted address are skipped.
	 */
	public static List<AddressData> geoResolve(Context context, String formattedAddress)
	{
		List<AddressData> addressList = new ArrayList<AddressData>();
		if (!NetworkUtil.hasNetwork(context))
		{
			Syslog.d("no network cannot resolve formatted address [" + formattedAddress + "]");
			return addressList;
		}
		try
		{
			// The time is taken once before the request so every result shares the same entry and
			// last-used date.
			long timeEntry = System.currentTimeMillis();
			List<HttpGeocoder.Address> addressFromHttpGeocoder = HttpGeocoder.getFromLocationName(new HttpContextImpl(), formattedAddress, 5);
			for (HttpGeocoder.Address info: addressFromHttpGeocoder)
			{
				if (!StringUtil.isEmpty(info.getFormattedAddress()))
				{
					AddressData data = createAddressData(info);
					data.setEntryDate(timeEntry);
					data.setLastUsedDate(timeEntry);
					addressList.add(data);
				}
			}
		}
		catch (Exception e)
		{
		    Syslog.s(e);
		}
		return addressList;
	}

	/**
	 * Resolve the location name to Google address.
	 *
	 * @param context the current Context
	 * @param locationName the address name
	 * @return the list of addresses
	 */
	@FutureImplementation
	public static List<AddressData> getAddressFromGoogleGeocoder(Context context, String locationName)
	{
		List<AddressData> addressList = new ArrayList<AddressData>();
		try
		{
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addressFromGoogle = geocoder.getFromLocationName(locationName, 5);
			for (Address address : addressFromGoogle)
			{
				AddressData addressData = createAddressData(address);
				addressList.add(addressData);
			}
		}
		catch (IOException e)
		{
			Syslog.s(e);
		}
		catch (IllegalArgumentException e)
		{
			Syslog.s(e);
		}
		return addressList;
	}

	/**
	 * Resolve the lat lon and locale to google address.
	 *
	 * @param context Context used for Locale and Geocoder.
	 * @param lat Latitude of location
	 * @param lng Longitude of location
	 * @return the list of addresses
	 */
	@FutureImplementation
	public static List<AddressData> getAddressFromGoogleGeocoder(Context context, double lat, double lng)
	{
		List<AddressData> addressList = new ArrayList<AddressData>();
		try
		{
			Geocoder geocoder = new Geocoder(context, Locale.getDefault());
			List<Address> addressFromGoogle = geocoder.getFromLocation(lat, lng, 5);
			for (Address address : addressFromGoogle)
			{
				AddressData addressData = createAddressData(address);
				addressList.add(addressData);
			}
		}
		catch (IOException e)
		{
			Syslog.s(e);
		}
		catch (IllegalArgumentException e)
		{
			Syslog.s(e);
		}
		return addressList;
	}

	private static AddressData createAddressData(Address address)
	{
		long now = System.currentTimeMillis();
		AddressData addressData = new AddressData();
		// Only the position is copied; the bounding box keeps the values of a new AddressData.
		addressData.setFormattedAddress(createFormattedAddress(address));
		addressData.setLat(address.getLatitude());
		addressData.setLng(address.getLongitude());
		addressData.setEntryDate(now);
		addressData.setLastUsedDate(now); // try to survive the purge process
		addressData.setRadiusFeet(100);
		return addressData;
	}

	/**
	 * Joins up to six address lines with ", " and stops at the first empty one, e.g. "5 Main St"
	 * and "Springfield" give "5 Main St, Springfield".
	 */
	private static String createFormattedAddress(Address address)
	{
		// Get the formatted address line by line
		StringBuilder formattedAddress = new StringBuilder();
		boolean appendSpace = false;
		for (int i = 0; i < 6; i++)
		{
			String addressLine = address.getAddressLine(i);
			if (StringUtil.isEmpty(addressLine))
				break;
			if (appendSpace)
				formattedAddress.append(", ");
			appendSpace = true;
			formattedAddress.append(addressLine);
		}
		return formattedAddress.toString();
	}

	public static File getTrashCan(Context context)
	{
		return new File(FileUtils.getTrashCan(context), "address");
	}

	public static File getOutbox(Context context)
	{
		return new File(FileUtils.getOutBox(context), "address");
	}

	/**
	 * Scales degrees to whole millionths and truncates toward zero, e.g. 35.1234567 gives
	 * (35.1234567 + 0.0000005) * 1e6 = 35123457.2, stored as 35123457.
	 */
	private static int normalizeGpsReading(double gpsReading)
	{
		return (int) ((gpsReading + 0.5 / GPS_FACTOR) * GPS_FACTOR);
	}

}
