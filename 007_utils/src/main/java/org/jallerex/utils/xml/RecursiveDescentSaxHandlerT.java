/*
 * Drives a SAX parse through a stack of element handlers, starting from the root handler given to
 * the constructor. Each start tag asks the handler on top for a child handler and pushes it. Each
 * end tag pops that child, tells it the element ended, then tells the new top that its child
 * ended. Character data is collected and handed to the top handler as one string just before the
 * next start or end tag. Exceptions from handlers go to Exceptions.wrap with SAXException as the
 * target type.
 */
package org.jallerex.utils.xml;

import java.io.IOException;
import java.util.Stack;

import org.jallerex.utils.lang.Exceptions;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax handler which uses a stack of IElementHandlerT<T> for recursive descent
 * into a sax2 document.
 */
public class RecursiveDescentSaxHandlerT<T extends Exception> extends DefaultHandler {

    /**
     * The bottom entry is the root handler, which a balanced document does not pop; the top is the
     * handler for the innermost open element.
     */
    private Stack<IElementHandlerT<T>> handlerStack = new Stack<IElementHandlerT<T>>();
    /**
     * SAX parser may split tag content among multiple callbacks.
     * buffer is used to enforce last item batching
     */
    private StringBuilder charactersBuffer = new StringBuilder();

    public RecursiveDescentSaxHandlerT(IElementHandlerT<T> rootHandler) {
        handlerStack.push(rootHandler);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        try {
            // Text before a child start tag belongs to the enclosing element, so it goes to the
            // current top before the child handler is pushed.
            if (charactersBuffer.length() > 0) {
                flush();
            }
            IElementHandlerT<T> handler = handlerStack.peek().startChildElement(qName, attributes);
            // A null child handler becomes a NullPointerException, which the catch below wraps, so
            // null is not pushed.
            if (handler == null) {
                throw new NullPointerException();
            }
            handlerStack.push(handler);
        } catch (Exception t) {
            throw Exceptions.wrap(t, SAXException.class);
        }
    }

    private void flush() throws T {
        try {
            handlerStack.peek().characters(charactersBuffer.toString());
            // The buffer is cleared only after the handler accepted the text; if characters
            // throws, the text stays buffered.
            charactersBuffer.setLength(0);
        } catch (Exception t) {
            throw Exceptions.wrap(t);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            if (charactersBuffer.length() > 0) {
                flush();
            }
            // Order matters: the child sees its own end first, then the parent, now on top, gets
            // endChildElement with the same name.
            handlerStack.pop().endElement(qName);
            handlerStack.peek().endChildElement(qName);
        } catch (Exception t) {
            throw Exceptions.wrap(t, SAXException.class);
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Only appends, so text the parser splits over several calls reaches the handler once.
        charactersBuffer.append(ch, start, length);
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId)throws IOException, SAXException {
        return super.resolveEntity(publicId, systemId);
    }

    @Override
    public void skippedEntity(String name)throws SAXException {
        super.skippedEntity(name);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        // As in DefaultHandler, recoverable parse errors are ignored rather than thrown.
        super.error(e);
    }

}
