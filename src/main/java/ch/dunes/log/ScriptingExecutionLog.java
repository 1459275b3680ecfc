package ch.dunes.log;

import java.io.Serializable;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Encapsulate an entry of logging trace.
 * 
 *
 */
public class ScriptingExecutionLog implements Comparable<ScriptingExecutionLog>, Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Debug level of severity
	 */
	public static final int SEVERITY_DEBUG = -1;
	
	/**
	 * Information level of severity
	 */
	public static final int SEVERITY_INFO = 0;
	
	/**
	 * Warning level of severity
	 */
	public static final int SEVERITY_WARNING = 1;
	
	/**
	 * Error level of severity
	 */
	public static final int SEVERITY_ERROR = 2;
	
	
	/**
	 * Execution related to the system
	 */
	public static final int TYPE_SYSTEM = 1;
	
	/**
	 * Execution related to the server
	 */
	public static final int TYPE_SERVER = 2;
	
	
	/**
	 * The timestamp of the log
	 */
	private long timestamp;
	/**
	 * severity of the log
	 */
	private int severity;
	/**
	 * the text of the log.
	 */
	private String text;
	/**
	 * The type of the log if the log is from TYPE_SERVER or TYPE_SYSTEM
	 */
	private int type;
	
	/**
	 * The id of the log which determine the log (executionId or serverName).
	 */
	private String id;
	
	
	/**
	 * Create an empty entry of executionlog.
	 */
	public ScriptingExecutionLog()
	{
		//Do nothing ...
		
	}
	
	/**
	 * Create a log of execution trace who related to executions.
	 * @param ownerId ID of execution of object who generates this trace.
	 * @param when timestamp when this trace is generated.
	 * @param sev severity of this trace.
	 * @param txt text representing the trace.
	 */
	public ScriptingExecutionLog(String ownerId, long when, int sev, String txt)
	{
		this.timestamp = when;
		this.severity = sev;
		this.text = txt;
		this.id = ownerId;
	}
	
	/**
	 * Create a log of execution trace who related to executions.
	 * @param ownerId ID of execution of object who generates this trace.
	 * @param when timestamp when this trace is generated.
	 * @param sev severity of this trace.
	 * @param txt text representing the trace.
	 * @param messageType trace message type (system of server).
	 */
	public ScriptingExecutionLog(String ownerId, long when, int sev, String txt, int messageType)
	{
		this.timestamp = when;
		this.severity = sev;
		this.text = txt;
		this.id = ownerId;
		// type stays 0, matching neither TYPE_SYSTEM nor TYPE_SERVER, when the four-argument
		// constructor is used.
		this.type = messageType;
	}
	
	/**
	 * Sets the timestamp of the log
	 * @param timestamp the timestamp of the log
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	/**
	 * set the severity of the log
	 * @param severity the severity of the log to set
	 */
	public void setSeverity(int severity)
	{
		this.severity = severity;
	}

	/**
	 * sets the text of the log
	 * @param text the text of the log to set
	 */
	public void setText(String text)
	{
		this.text = text;
	}
	
	/**
	 * Sets the id of this execution log.
	 * @param id id of the log.
	 */
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * gets the severity of the log
	 * @return the severity of the log.
	 */
	public int getSeverity()
	{
		return severity;
	}

	/**
	 * get the text of the log
	 * @return the text of the log
	 */
	public String getText() {
		return text;
	}

	/**
	 * get the timestamp of the log
	 * @return the timestamp of the log
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * get the type of the log from TYPE_SYSTEM or TYPE_SERVER
	 * @return the type of the log from TYPE_SYSTEM or TYPE_SERVER
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * set the type of the log from TYPE_SYSTEM or TYPE_SERVER
	 * @param type the type of the log from TYPE_SYSTEM or TYPE_SERVER
	 */
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int compareTo(ScriptingExecutionLog o)
	{
		// Ordering is by timestamp, then severity, then type, then text. id is not compared.
		int ret = Long.compare(timestamp, o.getTimestamp());
		if (ret != 0)
			return ret;
		
		ret = Integer.compare(severity, o.getSeverity());
		if (ret != 0)
			return ret;
		
		ret = Integer.compare(type, o.getType());
		if (ret != 0)
			return ret;
		
		// ObjectUtils.compare ranks a null text before any non-null text.
		return ObjectUtils.compare(text, o.getText());
	}
	
	/**
	 * Get id of this log. this id can be the execution id or serverName.
	 * @return the id of this log.
	 */
	public String getId()
	{
		return id;
	}
	

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (obj == this)
		{
			return true;
		}
		if (obj.getClass() != getClass())
		{
			return false;
		}
		ScriptingExecutionLog other = (ScriptingExecutionLog) obj;
		if (timestamp != other.getTimestamp())
			return false;
		if (severity != other.getSeverity())
			return false;
		if (type != other.getType())
			return false;
		// equals also compares id, which compareTo ignores. Two logs can compare as 0 yet be
		// unequal, which matters for sorted sets and maps.
		return new EqualsBuilder()
				.append(id, other.getId())
				.append(text, other.getText())
				.isEquals();
	}

	@Override
	public int hashCode()
	{
		// severity is left out of the hash. That stays consistent with equals, because equal
		// objects still hash alike.
		return new HashCodeBuilder()
		.append(id)
		.append(text)
		.append(timestamp)
		.append(type)
		.toHashCode();
	}
	
	
}
