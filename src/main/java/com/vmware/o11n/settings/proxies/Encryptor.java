/*
 * Declares a two-way mapping between a setting value and its stored form, where decrypt takes what
 * encrypt returned.
 */
package com.vmware.o11n.settings.proxies;

/**
 * Turns a setting value into its stored, encrypted form and back.
 */
public interface Encryptor {

	String encrypt(String value);

	String decrypt(String result);
}
