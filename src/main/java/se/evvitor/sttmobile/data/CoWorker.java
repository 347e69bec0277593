/*
 * A co-worker entry holding a time, name and phone, with copying and name-based equality.
 */
package se.evvitor.sttmobile.data;

public class CoWorker {

	public String time =""; //H.mm
	public String name =""; //Sjuksköterska namn
	public String phone ="";

	
	public CoWorker()
	{
	}

	public CoWorker(CoWorker c)
	{
		this.copy(c);
	}
	
	
	public void copy(CoWorker s)
	{
		this.time = s.time;
		this.phone = s.phone;
		this.name = s.name;
	}


	@Override
	public boolean equals(Object o)
	{
		// Equality looks only at name, and a plain String is accepted as equal when it matches the
		// name.
		if (o instanceof CoWorker)
			return ((CoWorker) o).name.equals(name);
		if (o instanceof String)
			return ((String)o).equals(name);
		return false;
	}
}
