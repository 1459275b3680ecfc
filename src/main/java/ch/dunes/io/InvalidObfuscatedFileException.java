/*
 * IOException subtype, with or without a message, catchable apart from other I/O errors.
 */
package ch.dunes.io;

import java.io.IOException;

public class InvalidObfuscatedFileException extends IOException {

    public InvalidObfuscatedFileException() {
        super();
    }

    public InvalidObfuscatedFileException(String message) {
        super(message);
    }

}
