package ch.dunes.util;

import java.util.HashMap;

/**
 * Interface that allows to get and set values inside an object
 * 
 *
 */
public interface IPropertyBean {

  /**
   * Get Bean' type
   */
  public String getType();
  
  /**
   * Get value of the given property (key) in this object
   * 
   * @param key key/name of property
   * @return value of the property
   */
  public Object getProperty(String key) throws NoSuchPropertyException;

  /**
   * Set the value of the given property (key) in this object
   * 
   * @param key key/name of property
   * @param value new value
   */
  public void setProperty(String key, Object value) throws NoSuchPropertyException;


  /**
   * Get HashMap of all properties 
   * 
   * @return HashMap<String, Object> containing all properties
   */
  public HashMap<String, Object> getProperties();
}
