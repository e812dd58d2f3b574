package com.solvenix.mileagetracker.data;

import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * list of AddressData items with distance based selection and sorting.
 */
public class AddressDataArray extends ArrayList<AddressData>
{
	private static final long serialVersionUID = 1L;

	public AddressDataArray()
    {
		super();
    }

	/**
	 * Returns a new list of items strictly closer than maxDistance miles to addressData, in this
	 * list's order; this list is left unchanged.
	 */
	public AddressDataArray getProposals
	(
		AddressData addressData
		,double maxDistance
	)
	{
		AddressDataArray array = new AddressDataArray();
		for(AddressData data : this)
		{
			double distance = data.calculateDistanceMiles(addressData);
			if (distance < maxDistance)
			{
				array.add(data);
			}
		}
		return array;
	}

	
    public void add(String longName, double lat, double lng)
    {
    	add(new AddressData(longName, lat, lng));
    }

    /**
     * set the distance from the current location and sort by it
     * @param currentLatLng location to measure from; nothing is done if null
     */
    public void sortByDistancesClosestToLatLng(MapLatLng currentLatLng)
    {
    	if (currentLatLng == null)
    	{
    		return;
    	}
    	
    	// Distances are stored on each item so that sortByDistance can read them.
    	for (AddressData data : this)
    	{
    		data.setDistance(data.calculateDistanceMiles(currentLatLng));
    	}

    	sortByDistance();
    }

    public void sortByDistance()
    {
    	// Collections.sort is stable, so items at equal distance keep their relative order.
    	Collections.sort(this, new Comparator<AddressData>()
    	{
			@Override
			public int compare(AddressData lhs, AddressData rhs)
			{
				if (lhs.getDistance() < rhs.getDistance())
				{
					return -1;
				}
				else if (lhs.getDistance() > rhs.getDistance())
				{
					return 1;
				}
				return 0;
			}});
    }

    /**
     * Copies items from the front in the current order, so call this after sorting to get the
     * nearest ones.
     */
    public AddressDataArray getFirst(int maxItems)
    {
    	int count = 0;
    	AddressDataArray array = new AddressDataArray();
    	for (AddressData data : this)
    	{
    		count++;
    		array.add(data);
    		if (count >= maxItems)
    		{
    			break;
    		}
    	}
    	return array;
    }

    /**
     * return true if any of the addressData items in the collection
     * contains the named string ignoring case.
     */
    public boolean containsNameEqualsIgnoreCase
    (
    	String name
    )
    {
    	// This is a substring match, not equality: it is true when any formatted address contains
    	// name, ignoring case.
    	for (AddressData data : this)
    	{
    		if (StringUtil.stringContainsIgnoreCase
    		(
    			data.getFormattedAddress()
    			,name
    		))
    		{
    			return true;
    		}
    	}
    	return false;
    }
}
