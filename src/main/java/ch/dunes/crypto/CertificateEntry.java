/*
 * Plain holder of the subject name parts and the signature algorithm name. Every setter stores its
 * value as given, with no check, and every getter returns it unchanged, so null, empty or unknown
 * values only show up when a certificate is built from the entry.
 */
package ch.dunes.crypto;

/**
 * Subject fields and signature algorithm for a certificate to generate; a field left null takes
 * its default when the certificate is built.
 */
public class CertificateEntry {

	private String commonName;
	private String organizationalUnit;
	private String organization;
	private String countryCode;
	/**
	 * The algorithm name is kept as a string; whether any provider supports it is not checked
	 * here.
	 */
	private String signatureAlgorithm;

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getOrganizationalUnit() {
		return organizationalUnit;
	}

	public void setOrganizationalUnit(String organizationalUnit) {
		this.organizationalUnit = organizationalUnit;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}
}
