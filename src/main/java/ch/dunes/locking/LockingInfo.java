package ch.dunes.locking;

import java.io.Serializable;
import java.util.Objects;

public class LockingInfo implements Serializable
{

	private static final long serialVersionUID = 2L;
	private String id; //lock name
	private String owner; //Who is the owner of this locking?
	private long lockDate; //Epoch instant when this lock was created
	private String description; //Lock description (free text)
	private String uri; //associated URI
	
	/**
	 * Constructor which setup id and owners.
	 * @param id lock id or name.
	 * @param owner lock owner.
	 * @throws NullPointerException if id or owner are null.
	 */
	public LockingInfo(String id, String owner)
	{
		if (id == null)
			throw new NullPointerException("id cannot be null");
		if (owner == null)
			throw new NullPointerException("owner cannot be null");
		this.id = id;
		this.owner = owner;
		// The lock time is taken at construction and has no setter.
		this.lockDate = System.currentTimeMillis();
	}
	
	public String getId()
	{
		return id;
	}

	public String getOwner()
	{
		return owner;
	}
	
	public long getLockTime()
	{
		return lockDate;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public boolean equals(Object other)
	{
		if (other instanceof LockingInfo)
		{
			LockingInfo lOther = (LockingInfo) other;
			// Equality uses only id and owner, which the constructor guarantees are non-null.
			// lockDate, description and uri are ignored.
			return this.id.equals( lOther.getId())
					&& this.owner.equals( lOther.getOwner());
		} else
		{
			return false;
		}
	}
	
	public int hashCode()
	{
		// Hashes the same two fields as equals, keeping the equals/hashCode contract.
		return 31 + Objects.hash(this.id, this.owner);
	}
	
	
}
