package com.solvenix.mileagetracker.obd;

import java.io.IOException;

public class ObdTimeOutException extends IOException {

  /**
   * IOException is Serializable, so a fixed id is declared.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor of no params.
   */
  public ObdTimeOutException() {
    super();
  }

  /**
   * Constructor with a detail message that is retrieved with getMessage().
   *
   * @param message the detail message.
   */
  public ObdTimeOutException(String message) {
    super(message);
  }

  @Override
  public String toString() {
    // With the no-argument constructor the message is null, so this prints "ObdTimeOutException:
    // null".
    return "ObdTimeOutException: " + getMessage();
  }

}
