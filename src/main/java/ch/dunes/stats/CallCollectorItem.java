package ch.dunes.stats;

import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A {@link CallCollectorItem} is a record of a collection, represent
 * statistical information collected for one item.
 * <br>
 * A {@link CallCollectorItem} is set of couple owner is record, action 
 * and a list of key/value corresponding to a given action.
 *
 */
public class CallCollectorItem implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private String owner;
	private String action;
	/**
	 * Hashtable rejects null keys and values, so put with a null argument throws.
	 */
	private Hashtable<String,Serializable> values = new Hashtable<String,Serializable>();
	
	public CallCollectorItem(String owner,String action){
		this.owner=owner;
		this.action=action;
	}

	public String getOwner() {
		return owner;
	}

	public String getAction() {
		return action;
	}	
	
	public void put(String key,Serializable value){
		values.put(key,value);
	}
	
	public Serializable get(String key){
		return values.get(key);
	}
	
	/**
	 * Dump this content as xml to the provided appendable
	 * This method will write with no encoding, the caller should
	 * check that encoding is correct.
	 * @param appendable the target of the dump
	 * @throws IOException
	 */
	public void dumpToXml(Appendable appendable) throws IOException{
		// Values are written unescaped; a quote in owner, action or a value breaks the attribute.
		appendable.append("<item ");
		appendable.append("owner='"+this.owner+"' ");
		appendable.append("action='"+this.action+"' ");
		Enumeration<String> keys = this.values.keys();
		while (keys.hasMoreElements()){
			String key = keys.nextElement();
			Serializable value = this.get(key);
			// Attribute order follows Hashtable enumeration, not insertion order.
			appendable.append(key+"='"+value.toString()+"' ");
		}
		appendable.append("/>\n");
	}

	/**
	 * Dump this content as CSV to the provided appendable
	 * This method will write with no encoding, the caller should
	 * check that encoding is correct.
	 * @param appendable the target of the dump
	 * @throws IOException
	 */	
	public void dumpToCsv(Appendable appendable) throws IOException{
		appendable.append(this.owner+", ");
		appendable.append(this.action+", ");
		Enumeration<String> keys = this.values.keys();
		while (keys.hasMoreElements()){
			String key = keys.nextElement();			
			Serializable value = this.get(key);
			// Only values are written, in hashtable enumeration order, so columns are not
			// guaranteed to line up between items.
			appendable.append(value.toString()+", ");
		}
		appendable.append("\n");
	}	
	
	
}
