/*
 * Marker exception type that adds nothing beyond a serial version.
 */
package ch.dunes.util;

public class NoSuchPropertyException 
    extends Exception {

        private static final long serialVersionUID = 1L;
    
    }
