package com.jalnelin.geobiz.xmpp.extentions;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Marks a read receipt: &lt;read xmlns='jabber:x:event'/&gt;, sent with the id of the message read.
 */
public class ReadExtention implements ExtensionElement {

    public static final String ELEMENT = "read";
    public static final String NAMESPACE = "jabber:x:event";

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
        // The element has no content. Its presence alone marks the receipt.
        return new XmlStringBuilder(this).closeEmptyElement();
    }
}
