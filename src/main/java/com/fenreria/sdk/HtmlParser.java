package com.fenreria.sdk;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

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

    interface TagHandler {
        /**
         * @return true when the tag was handled here; false leaves it to Html's own handling
         */
        boolean handleTag(boolean opening, String tag, Editable output, Attributes attributes);
    }

    static void parse(String html, TagHandler handler) {
        Html.fromHtml(START_TAG + html, Html.FROM_HTML_MODE_LEGACY, null, new ContentHandlerWrapper(handler));
    }

    static String getAttribute(Attributes attributes, String name) {
        return attributes == null ? null : attributes.getValue(name);
    }

    private static final class ContentHandlerWrapper implements Html.TagHandler, ContentHandler {
        private final TagHandler handler;
        private ContentHandler original;
        private Editable output;

        ContentHandlerWrapper(TagHandler handler) {
            this.handler = handler;
        }

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (original == null) {
                this.output = output;
                original = xmlReader.getContentHandler();
                xmlReader.setContentHandler(this);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (!handler.handleTag(true, localName, output, atts)) {
                original.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (!handler.handleTag(false, localName, output, null)) {
                original.endElement(uri, localName, qName);
            }
        }

        @Override
        public void setDocumentLocator(Locator locator) {
            original.setDocumentLocator(locator);
        }

        @Override
        public void startDocument() throws SAXException {
            original.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            original.endDocument();
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
            original.startPrefixMapping(prefix, uri);
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
            original.endPrefixMapping(prefix);
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            original.characters(ch, start, length);
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            original.ignorableWhitespace(ch, start, length);
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
            original.processingInstruction(target, data);
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            original.skippedEntity(name);
        }
    }
}
