/*
 * UserToken for the internal user, built with the internal username from DunesConstants. Its
 * private writeObject and readObject hooks make every serialization or deserialization attempt
 * fail with NotSerializableException, even though the class is marked Serializable.
 */
package ch.dunes.util;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * To give a red card with an "internal" pass to a user
 */
public class InternalUserToken extends UserToken implements Serializable {
  private static final long serialVersionUID = 1L;
  
  /**
   * Create a Internal user 
   */
  public InternalUserToken() {
    super(DunesConstants.INTERNALVSOUSER_USERNAME, "");
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException {
    throw new NotSerializableException("This object cannot be serialized");
  }
  private void readObject(ObjectInputStream in) throws IOException {
    throw new NotSerializableException("This object cannot be de-serialized");
  }
}
