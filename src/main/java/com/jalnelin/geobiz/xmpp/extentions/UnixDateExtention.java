/*
 * Message extension carrying a date string in its own element and namespace; UnixDateProvider
 * parses it back through setDate. toXML writes a self-closing element while the date is null;
 * otherwise it writes the text escaped for XML. Test peers set it to the message's stanza id.
 */
package com.jalnelin.geobiz.xmpp.extentions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * The send time in epoch milliseconds: &lt;date xmlns='date:data'&gt;1500000000000&lt;/date&gt;.
 */
public class UnixDateExtention implements ExtensionElement {

    public static final String ELEMENT = "date";
    public static final String NAMESPACE = "date:data";

    private String date;

    public void setDate(String date) {
        this.date = date;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        if (date == null) {
            return xml.closeEmptyElement();
        }
        return xml.rightAngleBracket().escape(date).closeElement(this);
    }
}
