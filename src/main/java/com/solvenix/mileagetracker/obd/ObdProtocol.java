package com.solvenix.mileagetracker.obd;

/**
 * ELM327 protocol numbers for "AT SP n".
 */
public enum ObdProtocol {
  /** the adapter searches for the vehicle's protocol */
  AUTO(0);

  private final int value;

  ObdProtocol(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
