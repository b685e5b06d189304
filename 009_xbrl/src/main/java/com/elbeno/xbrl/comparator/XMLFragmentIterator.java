/*
 * Walks an OrderedFragmentsList in its own iteration order, handing out the Event.EventNode held
 * by each XBRLFragmentWrapper rather than the wrapper itself.
 */
package com.elbeno.xbrl.comparator;

import java.util.Iterator;

public class XMLFragmentIterator implements Iterator<Event.EventNode> {

    private Iterator<XBRLFragmentWrapper> it;

    public XMLFragmentIterator(OrderedFragmentsList list) {
        it = list.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    /**
     * Retornar o próximo fragmento da lista.
     * 
     * @return fragmento retornado.
     */
    public Event.EventNode next() {
        XBRLFragmentWrapper curWrapper = it.next();
        // Reads the protected item field directly, which works because both classes share a
        // package.
        return curWrapper.item;
    }

    /**
     * Removal always throws, so the list cannot be changed through this iterator.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
