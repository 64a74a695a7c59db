/*
 * Image source kinds named in XML, each building its matching ImageSourceInfo from the element
 * attributes. Neither constant uses the build context.
 */
package org.jallerex.richDoc.model;

import org.xml.sax.Attributes;

public enum BitmapSourceType
{
	eps {
		public  ImageSourceInfo createInfo(DocumentBuildContext ctx, Attributes atts)
		{
			return new EpsImageSourceInfo(atts);
		}
	},
	jar {
		public  ImageSourceInfo createInfo(DocumentBuildContext ctx, Attributes atts)
		{
			return new JarImageSourceInfo(atts);
		}
	};
	public abstract ImageSourceInfo createInfo(DocumentBuildContext ctx, Attributes atts);
}
