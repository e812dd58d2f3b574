package com.solvenix.mileagetracker.data;

/**
 * defines an interface method for hooking into objects that receive a final AddressData object.
 *
 */
public interface AddressDataReceiver
{
  /**
   * Receives the chosen address together with the prefix string supplied by the caller.
   */
  public void addressSelected(String prefix, AddressData data);
}
