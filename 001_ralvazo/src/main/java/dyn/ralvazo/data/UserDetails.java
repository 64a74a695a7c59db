/*
 * Holds a user's full contact record on top of the email and name kept by the base type, and
 * converts it to and from XML. writeXml emits one userDetails element whose attributes carry the
 * flat string fields, followed by the name, the optional details and a computers wrapper. The
 * nested Factory runs the reverse path: it builds the object from the element's attributes and
 * hands it to the caller through dest[0] at once. It then fills details and computers as the
 * child-element callbacks arrive.
 */
package dyn.ralvazo.data;

import java.util.ArrayList;

import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.jallerex.utils.xml.rpc.StructureFactory;
import org.xml.sax.Attributes;

public class UserDetails extends UserInfo {

	private String title;
	private String state;
	private String city;
	private String postalAddress;
	private String zipCode;
	private String country;
	private String phone;
	private String fax;
	Details details;
	/**
	 * Starts as an empty array so writeXml can loop over it on an object built with the
	 * no-argument constructor; the full constructor and setComputers store whatever array is
	 * passed.
	 */
	ComputerInfo[] computers = new ComputerInfo[0];

	public UserDetails() {
		super();
	}

	public UserDetails(String email, FullName name, String title, String state, String city,
			String postalAddress, String zipCode, String country, String phone, String fax,
			Details details, ComputerInfo[] computers) {
		super(email, name);
		this.title = title;
		this.state = state;
		this.city = city;
		this.postalAddress = postalAddress;
		this.zipCode = zipCode;
		this.country = country;
		this.phone = phone;
		this.fax = fax;
		this.details = details;
		this.computers = computers;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public ComputerInfo[] getComputers() {
		return computers;
	}

	public void setComputers(ComputerInfo[] computers) {
		this.computers = computers;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Details getDetails() {
		return details;
	}

	public void setDetails(Details details) {
		this.details = details;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPostalAddress() {
		return postalAddress;
	}

	public void setPostalAddress(String postalAddress) {
		this.postalAddress = postalAddress;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	@Override
	public void writeXml(XmlWriter writer) {
		// Attributes are given as alternating name and value entries in one array; email comes
		// from the base class, where the String constructors store it lowercased.
		writer.writeStartElement("userDetails", new String[] { "email", getEmail(), "title",
				title, "state", state, "city", city, "postalAddress", postalAddress, "zipCode",
				zipCode, "country", country, "phone", phone, "fax", fax });
		// The name and details are written only when set, but the computers element is always
		// emitted, empty when the array has no entries, so the array must not be null here.
		if (getName() != null) {
			getName().writeXml(writer, null);
		}
		if (details != null)
			details.writeXml(writer);
		writer.writeStartElement("computers", new String[0]);
		for (ComputerInfo c : computers)
			c.writeXml(writer);
		writer.writeEndElement("computers");
		writer.writeEndElement("userDetails");
	}

	/**
	 * Turns a userDetails element back into an object, matching the layout that writeXml produces.
	 */
	public static class Factory implements StructureFactory {

		public IElementHandler buildStructure(Attributes attributes, Object[] dest) {
			// The email attribute must be present, because the superclass constructor lowercases
			// it and throws on null. Details starts null and computers starts empty; both are
			// filled from child elements.
			final UserDetails cdetails = new UserDetails(attributes.getValue("email"), new FullName(attributes),
				attributes.getValue("title"), attributes.getValue("state"),
				attributes.getValue("city"), attributes.getValue("postalAddress"),
				attributes.getValue("zipCode"), attributes.getValue("country"),
				attributes.getValue("phone"), attributes.getValue("fax"), null, new ComputerInfo[0]);
			// The object is published to the caller before any child element is parsed, so its
			// details and computers are filled in only as the handler returned below processes the
			// children.
			dest[0] = cdetails;

			return new ElementHandlerAdapter() {

				@Override
				public IElementHandler startChildElement(String tagName, Attributes attributes) {
					// A details child replaces any earlier one and is built wholly from its
					// attributes; its content goes to NOP.
					if ("details".equals(tagName)) {
						cdetails.details = new Details(attributes);
						return NOP;
					}
					else if ("computers".equals(tagName)) {
						// Each computers element gets its own list, so a second computers child
						// replaces rather than extends the array set by the first.
						final ArrayList<ComputerInfo> infos = new ArrayList<ComputerInfo>();
						return new ElementHandlerAdapter() {
							@Override
							public IElementHandler startChildElement(String tagName,
									Attributes attributes) {
								// Only computerInfo children are accepted; for example, two such
								// children yield a two-entry array once the computers element
								// ends.
								if ("computerInfo".equals(tagName)) {
									infos.add(new ComputerInfo(attributes));
									return NOP;
								}
								throw unexpectedTag(tagName);
							}

							@Override
							public void endElement(String tagName) {
								// The array is assigned only when the computers element closes;
								// until then the object keeps the empty array passed to the
								// constructor.
								cdetails.computers = infos.toArray(new ComputerInfo[infos.size()]);
							}
						};
					}
					// Any child other than details or computers raises the exception built by
					// unexpectedTag.
					throw unexpectedTag(tagName);
				}
			};
		}

	}
}
