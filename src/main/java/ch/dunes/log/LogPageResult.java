/*
 * Serializable holder that pairs one page of log entries with the paging token for reaching the
 * neighboring pages. Entries start as an empty list, but the setters store whatever they are
 * given.
 */
package ch.dunes.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogPageResult<T, V extends IPagingToken> implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    private List<T> logEntries = new ArrayList<T>();
    private V pagingToken;

    public LogPageResult()
    {
    }

    public LogPageResult( List<T> pageLogs, V pagingToken)
    {
    	this.setLogEntries(pageLogs);
        this.setPagingToken(pagingToken);
    }

    public List<T> getLogEntries()
    {
        return logEntries;
    }

    /**
     * Keeps the caller's list reference, not a copy, so a null argument makes getLogEntries return
     * null.
     */
    public void setLogEntries(List<T> pageLogs)
    {
        this.logEntries = pageLogs;
    }

    public V getPagingToken()
    {
        return pagingToken;
    }

    public void setPagingToken(V pagingToken)
    {
        this.pagingToken = pagingToken;
    }
}
