/*
 * Calls a few static helpers of the library on fixed inputs and prints each result: a name
 * conversion, a digest, a version comparison, a duration, and an id. It then makes a key, encrypts
 * a string with it, and decrypts the encrypted text with that same key.
 */
import ch.dunes.util.CipherUtils;
import ch.dunes.util.DurationHelper;
import ch.dunes.util.StringUtil;
import ch.dunes.util.UUID;
import ch.dunes.util.VersionUtil;

/**
 * Tries a few of the library's calls on values it makes and prints what comes back.
 */
public class Example {

	public static void main(String[] args) {
		System.out.println("camel case of 'my_field_name': " + StringUtil.toCamelCase("my_field_name"));
		System.out.println("MD5 of 'hello': " + StringUtil.toMd5("hello"));
		System.out.println("compare 1.10.0 with 1.9.2: " + VersionUtil.compareVersions("1.10.0", "1.9.2"));
		System.out.println("90061000 ms as a duration: " + DurationHelper.toString(90061000L));
		System.out.println("a unique id: " + UUID.getDunesUniqueId());

		// The key made here is passed to both encrypt and decrypt below.
		byte[] key = CipherUtils.generateKey();
		String secret = CipherUtils.encrypt(key, "my secret");
		System.out.println("'my secret' encrypted: " + secret);
		System.out.println("and decrypted again: " + CipherUtils.decrypt(key, secret));
	}
}
