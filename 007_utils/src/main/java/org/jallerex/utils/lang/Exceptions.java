/*
 * Rethrows checked exceptions as unchecked ones or as a chosen type, and finds the innermost cause
 * of a chain. Both wrap methods always throw; the return type lets callers write throw wrap(e) so
 * the compiler sees the path end, as CryptUtils does.
 */
package org.jallerex.utils.lang;

import java.lang.reflect.Constructor;

import org.xml.sax.SAXException;

public class Exceptions
{
    public static RuntimeException wrap(Throwable t)
    {
        if(t instanceof Error)
            throw (Error) t;
        if(t instanceof RuntimeException)
            throw (RuntimeException) t;
        throw new RuntimeException(t);
    }

    /**
     * Follows SAXException.getException for SAX errors and getCause otherwise, recursing until no
     * cause remains, and returns that innermost throwable.
     */
    public static Throwable unwrap(Throwable exception)
    {
        Throwable cause = null;
        if(exception instanceof SAXException)
            cause = ((SAXException) exception).getException();
        else
            cause = exception.getCause();

        return cause != null ? unwrap(cause) : exception;
    }

    /**
     * Errors, runtime exceptions and instances of type are rethrown unchanged; otherwise a new
     * type is built from its Throwable constructor, else its String constructor given t's message.
     */
    public static <T extends Exception> T wrap(Throwable t, Class<T> type) throws T
    {
        if(t instanceof Error)
            throw (Error) t;
        if(t instanceof RuntimeException)
            throw (RuntimeException) t;
        if(type.isInstance(t))
            throw (T) (Exception) t;

        T result;
        try
        {
            Constructor<T> c;
            try
            {
                c = type.getConstructor(Throwable.class);
                result = c.newInstance(t);
            }
            catch(NoSuchMethodException ex)
            {
                c = type.getConstructor(String.class);
                result = c.newInstance(t.getMessage());
            }
        }
        catch(Exception e)
        {
            // Reached when neither constructor exists or construction fails.
            throw new RuntimeException(t);
        }
        throw result;
    }
}
