package com.solvenix.mileagetracker.data;

import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * the addressProcessor will take input of pseudo location data from any source and
 * register it uniquely and with summary data on use.
 *
 */
public class AddressProcessor 
{
	/**
	 * addresses keyed by their lower cased formatted address.
	 */
	private Map<String,AddressData> addressMap = new HashMap<String,AddressData>();

	
	
	public AddressProcessor
	(
	)
	{
	}
	

	public void processAddress
	(
		String formattedAddress
		,double lat
		,double lng
		,String addressCategory
		,boolean isNewStop
		,long date
	)
	{
		// An exact zero in either coordinate, or an empty address, causes the whole call to be
		// ignored.
		if (lat != 0 && lng != 0 && !StringUtil.isEmpty(formattedAddress))
		{
			if (!formattedAddress.contains(","))
			{
				// not a full address; nothing to add
				return;
			}
			
			// Keys are lower cased so that addresses differing only in case merge into one entry.
			final String key = formattedAddress.toLowerCase();
			AddressData currentData = addressMap.get(key);
			if (currentData == null)
			{
				currentData = new AddressData
				(
					formattedAddress
					,lat
					,lng
				);
				currentData.setUseClassWhenArriving(true);
				currentData.setUseClassWhenDeparting(true);
				currentData.setCategory(addressCategory);
				// A new entry starts with a bounding box 50 feet around its own point.
				currentData.adjustBoundingLatLngFromMiles(UserUtil.feetToMiles(50));
				currentData.setEntryDate(date);
				addressMap.put(key, currentData);
			}
			else
			{
				// For an existing entry, the bounding box is adjusted with this point and a
				// 50-foot margin.
				currentData.adjustBoundingLatLngFromMiles(lat,lng,UserUtil.feetToMiles(50));
				if (!StringUtil.isEmpty(addressCategory))
				{
					currentData.setCategory(addressCategory);
				}

				// set created date to earliest
				if (date  < currentData.getEntryDate())
				{
					currentData.setEntryDate(date);
				}
				if (currentData.getLastUsedDate() < date)
				{
					currentData.setLastUsedDate(date);
				}
			}
			
			// This applies to new and existing entries alike, so a first sighting as a new stop
			// counts as one visit.
			if (isNewStop)
			{
				currentData.setVisitCount(currentData.getVisitCount()+1);
			}
		}
	}

	public AddressData get(String formattedAddress)
	{
		return addressMap.get(formattedAddress == null ? null : formattedAddress.toLowerCase());
	}
	/**
	 * the collection is not safe to remove.
	 */
	public Collection<AddressData> values()
	{
		// This is a live view backed by the map, so entries added later appear in it, and
		// iterating while entries are added fails.
		return addressMap.values();
	}


	
	
	public void put(String formattedAddress, AddressData addressData)
	{
		addressMap.put(formattedAddress == null ? null : formattedAddress.toLowerCase(), addressData);
	}


	public int size()
	{
		return addressMap.size();
	}
}
