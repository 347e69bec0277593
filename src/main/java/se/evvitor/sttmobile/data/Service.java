package se.evvitor.sttmobile.data;

import java.io.Serializable;

/**
 * Service entry, identified by its id.
 */
public class Service implements Serializable
{
	private static final long	serialVersionUID	= 5804387739326242098L;

	public String	type;			// type of service fx H (Hemvård)
	public String	id;				// id eg. 0014
	public String	name;			// short name of the service: "Skriv ut mediciner"
	public boolean	serviceType;
	public String	subCategory;

	public Service()
	{
	}

	public Service(Service c)
	{
		this.copy(c);
	}

	public void copy(Service s)
	{
		this.type = s.type;
		this.id = s.id;
		this.name = s.name;
		this.serviceType = s.serviceType;
		this.subCategory = s.subCategory;
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality uses id only, and a String is matched against id; a null id throws here.
		// hashCode is not overridden.
		if (o instanceof Service) { return ((Service) o).id.equals(id); }
		if (o instanceof String) { return ((String) o).equals(id); }
		return false;
	}
}
