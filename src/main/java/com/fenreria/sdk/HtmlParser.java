package com.fenreria.sdk;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Runs Android's Html.fromHtml and hands every element, with its attributes, to a TagHandler.
 */
final class HtmlParser {
    /**
     * An unknown element placed first, so that Html calls the tag handler before any other element
     * and the reader's ContentHandler can be wrapped from there on.
     */
    private static final String START_TAG = "<fenreria-parser/>";

    private HtmlParser() {
    }

    /**
     * The leading marker element's start is never passed on, since the wrapper is installed during
     * it; any later event for the marker is.
     */
    interface TagHandler {
        /**
         * @return true when the tag was handled here; false leaves it to Html's own handling
         */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    static void parse(String html, TagHandler handler) {
        // This fromHtml overload and FROM_HTML_MODE_LEGACY need API 24. A null ImageGetter leaves
        // images to Html's default handling.
        Html.fromHtml(START_TAG + html, Html.FROM_HTML_MODE_LEGACY, null, new ContentHandlerWrapper(handler));
    }

    static String getAttribute(Attributes attributes, String name) {
        // Null for end tags, which carry no attributes.
        return attributes == null ? null : attributes.getValue(name);
    }

    /**
     * Takes the reader's ContentHandler as its own, and puts itself in its place, at the first
     * tag Html hands over; XMLFilterImpl passes on every event this does not handle.
     */
    private static final class ContentHandlerWrapper extends XMLFilterImpl implements Html.TagHandler {
        private final TagHandler handler;
        private Editable output;

        ContentHandlerWrapper(TagHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Html calls this for every unknown tag; once the wrapper is in place, these calls do
            // nothing.
            if (getContentHandler() == null) {
                this.output = output;
                // Html's converter becomes the downstream handler, so every event not handled here
                // still builds the Spanned.
                setContentHandler(xmlReader.getContentHandler());
                xmlReader.setContentHandler(this);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // A handled tag never reaches Html's converter, so it gets no default styling.
            if (!handler.handleTag(true, localName, output, atts)) {
                super.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Attributes are null here; a tag handled at its start should be handled at its end
            // too, so Html sees only the pairs it opened.
            if (!handler.handleTag(false, localName, output, null)) {
                super.endElement(uri, localName, qName);
            }
        }
    }
}
