/*
 * Parses names of the form base or base:key=value,... with an optional final "*" item into a base
 * name, properties and an exact-match flag. It then tests whether another such name, used as a
 * filter, selects this one. isMatching needs a receiver that is exact and whose base does not end
 * in "*". The other name may use a base ending in "*" as a prefix and "*" as a property value
 * meaning any value. Each property the other lists must exist here with the same value ignoring
 * case. Properties that only the receiver has are not checked.
 */
package ch.dunes.util;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class ScriptingObjectName implements Serializable, Cloneable
{
	/**
	 * May end with "*", which acts as a prefix when the name is the argument of isMatching.
	 */
	private String m_baseName;

	private Properties m_properties;

	/**
	 * False only when the property list ends with a "*" item. Such a name cannot be the receiver
	 * of isMatching.
	 */
	private boolean m_exactMatch;

	public ScriptingObjectName(String name) throws ParseException
	{
		super();
		this.initWithString(name);
	}

	/**
	 * @return Returns the baseName.
	 */
	private String getBaseName()
	{
		return m_baseName;
	}

	public String getProperty(String key)
	{
		return m_properties.getProperty(key);
	}

	/**
	 * @return Returns the exactMatch.
	 */
	public boolean isExactMatch()
	{
		return m_exactMatch;
	}

	/**
	 * @return Returns the properties.
	 */
	private Properties getProperties()
	{
		return m_properties;
	}

	/**
	 * Called on the receiver with the other's base name. "du*" matches "dunes" by prefix, and a
	 * bare "*" matches any base. Otherwise the comparison is exact and case-sensitive.
	 */
	private boolean isMatchingName(String value)
	{
		if (value == null)
			throw new NullPointerException("value == null");

		if (this.getBaseName().endsWith("*"))
			throw new IllegalArgumentException("Cannot compare non-exact matching object base name");

		if (value.endsWith("*"))
		{
			String testName = value.substring(0, value.length() - 1);
			return this.getBaseName().startsWith(testName);
		}
		else
		{
			return ObjectCompare.equals(value, this.m_baseName);
		}
	}

	/**
	 * A key of otherProp is removed from a copy when this name has it with an equal value ignoring
	 * case, or when the other's value is "*". The result is true only if the copy ends empty. A
	 * key missing here returns false at once for an exact other; otherwise it stays in the copy,
	 * which also gives false. Keys are compared case-sensitively.
	 */
	private boolean isMatchingProperties(Properties otherProp, boolean exactMatch)
	{
		if (otherProp == null)
			throw new NullPointerException("otherProp == null");

		// Removing from a clone leaves the caller's properties unchanged while the loop walks the
		// original keys.
		Properties testing = (Properties) otherProp.clone();
		String k, val;
		for (Enumeration loop = otherProp.keys(); loop.hasMoreElements();)
		{
			k = (String) loop.nextElement();
			val = (String) otherProp.get(k);

			if (this.m_properties.getProperty(k) != null)
			{
				if (val.equals("*"))
				{
					testing.remove(k);
				}
				else if (val.toUpperCase().equals(this.m_properties.getProperty(k).toUpperCase()))
				{
					testing.remove(k);
				}
			}
			else
			{
				if (exactMatch)
					return false;
			}
		}
		return testing.size() != 0 ? false : true;
	}

	/**
	 * Throws IllegalArgumentException when this name has a "*" item or a base ending in "*". A
	 * null argument fails with a NullPointerException on its first access.
	 */
	public boolean isMatching(ScriptingObjectName other)
	{
		if (this.isExactMatch() && !this.getBaseName().endsWith("*"))
		{
			boolean ok = this.isMatchingName(other.getBaseName());

			if (ok)
			{
				ok = this.isMatchingProperties(other.getProperties(), other.isExactMatch());
			}
			return ok;
		}
		else
		{
			throw new IllegalArgumentException("Cannot compare non-exact matching object name");
		}
	}

	public boolean isMatching(String otherName) throws ParseException
	{
		return this.isMatching(new ScriptingObjectName(otherName));
	}

	/**
	 * Parses a name of the form "base:key=value,...[,*]" into base name and properties.
	 * @throws ParseException
	 */
	private void initWithString(String value) throws ParseException
	{
		this.m_exactMatch = true;
		this.m_properties = new Properties();

		// Only the first colon splits, so later colons stay inside the property text.
		final int index = value.indexOf(':');

		if (index == -1)
		{
			this.m_baseName = value;
		}
		else
		{
			this.m_baseName = value.substring(0, index);

			final String rest = value.substring(index + 1);

			final StringTokenizer tokenizer = new StringTokenizer(rest, ",");
			while (tokenizer.hasMoreTokens())
			{
				final String fullProp = tokenizer.nextToken();

				// The "*" must be the last item, as in "dunes:test=true,*"; any item after it
				// throws.
				if (fullProp.equals("*"))
				{
					this.m_exactMatch = false;
					if (tokenizer.hasMoreTokens())
						throw new ParseException("Bad properties formatting, '*' character should be at the end", index);
				}
				else
				{
					// Only the first '=' splits an item, so "a=b=c" gives key a and value "b=c". A
					// repeated key keeps its last value.
					final int equalsIndex = fullProp.indexOf('=');

					// The error offset is the colon's position in the whole name, or the position
					// of '=' inside the item.
					if (equalsIndex == -1) { throw new java.text.ParseException("Bad properties formatting", index); }

					final String key = fullProp.substring(0, equalsIndex);
					final String val = fullProp.substring(equalsIndex + 1);

					if (key == null || key.length() == 0) { throw new java.text.ParseException("Bad properties formatting, missing key", equalsIndex); }

					if (val == null || val.length() == 0) { throw new java.text.ParseException("Bad properties formatting, missing value", equalsIndex); }

					this.m_properties.put(key, val);
				}
			}
		}
	}

	/**
	 * Checks against "dunes:test=true,type=me". Case 1 throws because the receiver is not exact.
	 * Cases 2, 3, 6, 7 and 8 match, while 4 and 5 fail on test=false. Case 0 fails to parse
	 * because "test" has no '='.
	 */
	public static void main(String[] args)
	{
		try
		{
			ScriptingObjectName oNameBase = new ScriptingObjectName("dunes:test=true,type=me");
			ScriptingObjectName oName2 = new ScriptingObjectName("dunes:*");
			ScriptingObjectName oName3 = new ScriptingObjectName("du*:*");
			ScriptingObjectName oName4 = new ScriptingObjectName("dunes:test=false,type=me");
			ScriptingObjectName oName5 = new ScriptingObjectName("dunes:test=false,*");
			ScriptingObjectName oName6 = new ScriptingObjectName("dun*:test=true,*");
			ScriptingObjectName oName7 = new ScriptingObjectName("dun*:test=*");
			ScriptingObjectName oName8 = new ScriptingObjectName("dunes:test=true,*");

			try
			{
				new ScriptingObjectName("dunes:test");
			}
			catch (Exception e)
			{
				System.out.println("Mathching tested (0) : " + e);
			}

			try
			{
				oName2.isMatching(oNameBase);
			}
			catch (Exception e)
			{
				System.out.println("Mathching tested (1) : " + e);
			}

			boolean matching2 = oNameBase.isMatching(oName2);
			System.out.println("Matching (2) : " + matching2);

			boolean matching3 = oNameBase.isMatching(oName3);
			System.out.println("Matching (3) : " + matching3);

			boolean matching4 = oNameBase.isMatching(oName4);
			System.out.println("Matching (4) : " + matching4);

			boolean matching5 = oNameBase.isMatching(oName5);
			System.out.println("Matching (5) : " + matching5);

			boolean matching6 = oNameBase.isMatching(oName6);
			System.out.println("Matching (6) : " + matching6);

			boolean matching7 = oNameBase.isMatching(oName7);
			System.out.println("Matching (7) : " + matching7);

			boolean matching8 = oNameBase.isMatching(oName8);
			System.out.println("Matching (8) : " + matching8);

		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

}
