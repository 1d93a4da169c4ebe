/*
 * Iterates over the records of a RandomAccess that match a criteria record, one fetch ahead. The
 * constructor fetches the first match with get(criteria, true), and each next() returns the held
 * record and fetches the following one with get(criteria, false), so hasNext only checks whether a
 * record is held. An IOException from any fetch ends iteration and becomes the cause of the
 * NoSuchElementException thrown by a later next(). Removal is not supported.
 */
package zenvizo.port.file;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import zenvizo.record.cci.DomRecord;

/**
*
* @see zenvizo.port.file.RandomAccess
*/
public class MatchingIterator
	implements Iterator
    {
    RandomAccess random;
    DomRecord criteria;
    DomRecord matching;
    IOException error;


    MatchingIterator(
        RandomAccess ra,
        DomRecord rec )
        {

        random = ra;
        criteria = rec;
        try {
            // The true flag is used only for this first lookup; every later fetch in next passes
            // false.
            matching = random.get( criteria , true );
            }
        catch( IOException x ) {
            error = x;
            }
      }


    @Override
    public boolean hasNext( )
        {

        return matching != null;
        }


    @Override
    public Object next( )
        {

        if( matching == null ) {
            NoSuchElementException nex = new NoSuchElementException();
            // A fetch failure shows up here as the cause, so callers can tell a read error from a
            // normal end.
            if( error != null ) nex.initCause( error );
            throw nex;
            }
        DomRecord last = matching;
        try {
            matching = random.get( criteria , false );
            }
        catch( IOException x ) {
            // The record already held is still returned; iteration ends after it because matching
            // is cleared.
            matching = null;
            error = x;
            }
        return last;
        }


    @Override
    public void remove( )
        {

        throw new UnsupportedOperationException( );
        }
    }
