/*
 * Rejects every external entity a SAX parser asks it to resolve by throwing, which aborts the
 * parse instead of loading anything.
 */
package com.garratec.android;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class NoExternalEntityResolver implements EntityResolver {
    @Override
    public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException {
        throw new SAXException("External entity denied");
    }
}
