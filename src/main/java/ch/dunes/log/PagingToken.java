/*
 * Mutable paging token that holds the previous and next log page pointers, and either may be null.
 * Equality and hash code both depend on the two pointers, so changing one through a setter while
 * the token sits in a hash-based collection can make it unfindable there.
 */
package ch.dunes.log;

public class PagingToken implements IPagingToken
{
    private static final long serialVersionUID = 1L;
    
    private LogPagePointer nextPagePointer;
    private LogPagePointer previousPagePointer;
    
    public PagingToken()
    {
        // Both pointers start null. The two-argument constructor takes the previous pointer before
        // the next.
        this(null, null);
    }
    
    public PagingToken(LogPagePointer previousPagePointer, LogPagePointer nextPagePointer)
    {
        this.previousPagePointer = previousPagePointer;
        this.nextPagePointer = nextPagePointer;
    }
    
    @Override
    public LogPagePointer getNextPagePointer()
    {
        return this.nextPagePointer;
    }
    
    @Override
    public LogPagePointer getPreviousPagePointer()
    {
        return this.previousPagePointer;
    }
    
    public void setNextPagePointer( LogPagePointer nextPagePointer)
    {
        this.nextPagePointer = nextPagePointer;
    }
    
    public void setPreviousPagePointer( LogPagePointer previousPagePointer)
    {
        this.previousPagePointer = previousPagePointer;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Folds next, then previous, into the hash, counting null as 0; for example, two null
        // pointers give 31*(31*1+0)+0 = 961.
        result = prime * result + ((this.nextPagePointer == null) ? 0 : this.nextPagePointer.hashCode());
        result = prime * result + ((this.previousPagePointer == null) ? 0 : this.previousPagePointer.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a plain PagingToken.
        if (getClass() != obj.getClass())
            return false;
        PagingToken other = (PagingToken)obj;
        // Each pointer is compared null-safely: both null counts as equal, and only one null does
        // not.
        if (this.nextPagePointer == null)
        {
            if (other.nextPagePointer != null)
                return false;
        }
        else if (!this.nextPagePointer.equals(other.nextPagePointer))
            return false;
        if (this.previousPagePointer == null)
        {
            if (other.previousPagePointer != null)
                return false;
        }
        else if (!this.previousPagePointer.equals(other.previousPagePointer))
            return false;
        return true;
    }

}
