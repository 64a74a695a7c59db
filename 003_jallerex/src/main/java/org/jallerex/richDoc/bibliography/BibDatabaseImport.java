/*
 * Rebuilds the bibliography database from an XML dump in two passes. run deletes the database
 * file, then parseDump walks the bibDatabase, domain, item and value elements, recreating domains
 * and records under the root domain. During that pass it writes each record's superordinate
 * reference into a temporary XML list. Once all records exist, processPendingLinks reads the list
 * back and links each record to its superordinate by ID lookup, so a reference may name a record
 * that appears later in the dump. Finally the rebuilt database is dumped next to the input.
 */
package org.jallerex.richDoc.bibliography;

import java.io.IOException;

import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class BibDatabaseImport
{
    /**
     * Path of the temporary link list. parseDump sets it and processPendingLinks reads it, so the
     * two must run in that order.
     */
    private String pendingLinks;
    private XmlWriter pendingLinkswriter;
    public BibDatabaseImport()
    {
    }

    public static void main(String[] args) throws IOException
    {
        // Takes the dump path as the first argument.
        new BibDatabaseImport().run(args[0]);
    }

    public void run(String path) throws IOException
    {
        BibDatabase.getDbFile().delete();
        parseDump(path, BibDatabase.getInstance().getRootDomain());
        processPendingLinks();
        // For example, importing /tmp/bib.xml writes the rebuilt database to /tmp/bib.xml.new and
        // leaves the input as it was.
        BibDatabase.getInstance().dump(path + ".new");
    }

    private void processPendingLinks() throws IOException
    {
        RecursiveDescentSaxHandler.parse(pendingLinks, new ElementHandlerAdapter()
        {
            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes)
            {
                if ("list".equals(tagName))
                {
                    return new ElementHandlerAdapter()
                    {
                        @Override
                        public IElementHandler startChildElement(String tagName, Attributes attributes)
                        {
                            if ("item".equals(tagName))
                            {
                                // Both IDs must already be in the ID index; the record named by id
                                // gets the record named by superId as its superordinate.
                                BibRecord subItem = BibDatabase.getInstance().getItemByID(attributes.getValue("id"));
                                BibRecord superItem = BibDatabase.getInstance().getItemByID(attributes.getValue("superId"));
                                subItem.setSuperordinate(superItem);
                                return NOP;
                            }
                            else
                            {
                                throw unexpectedTag(tagName);
                            }
                        }
                    };
                }
                else
                {
                    throw unexpectedTag(tagName);
                }
            }
        });

    }

    private void parseDump(String path, final BibDomain domain) throws IOException
    {
        pendingLinks = IOUtils.getTempFilePath();
        pendingLinkswriter = null;
        try
        {
            pendingLinkswriter = new XmlWriter(pendingLinks);
            pendingLinkswriter.setFormat(false);
            pendingLinkswriter.writeStartElement("list");
            
            RecursiveDescentSaxHandler.parse(path, new ElementHandlerAdapter()
            {
                @Override
                public IElementHandler startChildElement(String tagName, Attributes attributes)
                {
                    if (tagName.equals("bibDatabase"))
                    {
                        return new ElementHandlerAdapter()
                        {
                            @Override
                            public IElementHandler startChildElement(String tagName, Attributes attributes)
                            {
                                if (tagName.equals("domain"))
                                {
                                    // The top-level domain element maps onto the existing root
                                    // domain rather than creating a new one, so its title
                                    // attribute is not read.
                                    return new DomainHandler(domain);
                                }
                                else
                                {
                                    throw unexpectedTag(tagName);
                                }
                            }
                        };
                    }
                    else
                    {
                        throw unexpectedTag(tagName);
                    }
                }
            });

            // The list root is closed only when parsing succeeds, while the finally block closes
            // the writer either way.
            pendingLinkswriter.writeEndElement("list");
        }
        finally
        {
            if (pendingLinkswriter != null)
            {
                pendingLinkswriter.close();
            }
        }
    }

    /**
     * Handles a domain element's children: nested domains become new subdomains of the current
     * domain, items become records in it, and any other tag fails the import.
     */
    private class DomainHandler extends ElementHandlerAdapter
    {
        private BibDomain domain;

        public DomainHandler(BibDomain domain)
        {
            this.domain = domain;
        }

        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes)
        {
            if (tagName.equals("domain"))
            {
                // A missing title attribute gives a null title, which the BibDomain constructor
                // leaves stored as no title.
                BibDomain subDomain = new BibDomain(attributes.getValue("title"));
                domain.getSubdomains().add(subDomain);
                return new DomainHandler(subDomain);
            }
            else if (tagName.equals("item"))
            {
                return new ItemHandler(domain, attributes);
            }
            else
            {
                throw unexpectedTag(tagName);
            }
        }
    }

    /**
     * Builds one record from an item element and fills in its values from value children, each
     * read as raw content under its key attribute.
     */
    private class ItemHandler extends ElementHandlerAdapter
    {
        private BibRecord item;
        private RawElementHandler handler;
        private String key;

        public ItemHandler(BibDomain domain, Attributes attributes)
        {
            String id = attributes.getValue("id");
            item = new BibRecord(id,
                attributes.getValue("userId"),
                BibType.fromString(attributes.getValue("type")));

            // The dump calls this reference super, and the link list records it as superId.
            String superId = attributes.getValue("super");

            // links to superordinate items are resolved after all items are loaded
            if (superId != null)
            {
                pendingLinkswriter.writeElement(
                    "item",
                    new String[]
                    {
                        "id", id,
                        "superId", superId,
                    });
            }

            domain.getItems().add(item);
        }

        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes)
        {
            if (tagName.equals("value"))
            {
                key = attributes.getValue("key");
                return handler = new RawElementHandler();
            }
            else
            {
                throw unexpectedTag(tagName);
            }
        }

        @Override
        public void endChildElement(String tagName)
        {
            // Runs when a value child ends and stores that child's raw text under the key captured
            // when the child started.
            item.setValue(key, handler.toString());
        }
    }
}
