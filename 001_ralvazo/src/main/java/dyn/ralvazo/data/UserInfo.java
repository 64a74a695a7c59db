/*
 * Holds a user's email address and optional full name, writes them as a userInfo XML element, and
 * renders that element to a string through toMarkup.
 */
package dyn.ralvazo.data;

import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.XmlWriter;
import org.jallerex.utils.xml.rpc.Structure;
import org.xml.sax.Attributes;

public class UserInfo extends Structure {

	private String email;
	private FullName name;
	private String password;

	public UserInfo() {
		super();
	}

	public UserInfo(String email) {
		this.email = email.toLowerCase();
	}

	public UserInfo(String email, FullName name) {
		this.email = email.toLowerCase();
		this.name = name;
	}

	/**
	 * Unlike the String constructors, this stores the attribute value as given, without
	 * lowercasing, and it may be null.
	 */
	public UserInfo(Attributes attributes) {
		email = attributes.getValue("email");
		name = new FullName(attributes);
	}

	@Override
	public String toString() {
		return name + " <" + email + ">";
	}

	public FullName getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public void writeXml(XmlWriter writer) {
		writer.writeStartElement("userInfo", new String[] { "email", email });
		if (name != null) {
			name.writeXml(writer, null);
		}
		writer.writeEndElement("userInfo");
	}

	/**
	 * Any subclass that overrides writeXml, such as UserDetails, gets its own element rendered
	 * here.
	 */
	public String toMarkup() {
		XmlBuffer buffer = new XmlBuffer();
		writeXml(buffer);
		return buffer.toString();
	}
}
