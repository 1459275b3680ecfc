/*
 * Adapts an X509ExtendedKeyManager so that server alias selection yields one fixed alias. Client
 * alias choice, alias listing, certificate chains and private keys pass straight through to the
 * wrapped manager. The wrapped manager still decides whether any server alias fits: when it finds
 * none, the wrapper returns null too. The static wrap method converts an array of key managers in
 * one pass.
 */
package ch.dunes.crypto;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around a KeyManager of the type X509ExtendedKeyManager. Whenever the wrapped manager chooses a server alias,
 * this class returns the configured alias instead.
 *
 */
public class KeyManagerWrapper extends X509ExtendedKeyManager
{
	protected static final Logger log = LoggerFactory.getLogger(KeyManagerWrapper.class);
	private final X509ExtendedKeyManager km;
	private final String pkAlias;
	
	public KeyManagerWrapper(X509ExtendedKeyManager km, String pkAlias)
	{
		this.km = km;
		this.pkAlias = pkAlias;
	}
	
	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers)
	{
		return km.getClientAliases(keyType, issuers);
	}

	@Override
	public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
	{
		return km.chooseClientAlias(keyTypes, issuers, socket);
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers)
	{
		return km.getServerAliases(keyType, issuers);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
	{
		// The wrapped choice acts only as a gate. Any non-null answer is discarded in favour of
		// pkAlias, and getCertificateChain and getPrivateKey are then asked for pkAlias.
		String alias = km.chooseServerAlias(keyType, issuers, socket);
		if(alias == null)
			return null;
		return this.pkAlias;
	}

	@Override
	public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
	{
		// Same as chooseServerAlias, for handshakes through an SSLEngine.
		if(km.chooseEngineServerAlias(keyType, issuers, engine) == null)
			return null;
		return this.pkAlias;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias)
	{
		return km.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias)
	{
		return km.getPrivateKey(alias);
	}
	
	/**
	 * Keeps the input order but drops, with a warning, any manager that is not an
	 * X509ExtendedKeyManager. The result can therefore be shorter than kms or empty, and kms
	 * itself must not be null.
	 */
	public static KeyManager[] wrap(KeyManager[] kms, String pkAlias)
	{
		List<KeyManager> ret = new ArrayList<>(kms.length);
		for(KeyManager km : kms)
		{
			if(km instanceof X509ExtendedKeyManager)
			{
				ret.add(new KeyManagerWrapper((X509ExtendedKeyManager)km, pkAlias));
			}
			else
			{
				log.warn("Could not handle "+km.getClass().getName());
			}
		}
		return ret.toArray(new KeyManager[]{});
	}

}
