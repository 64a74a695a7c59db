/*
 * Defines the two kinds of feedback report. Each gives the template resource that FeedbackFrame
 * loads, the field IDs that must be filled before Submit is enabled, and a fixed English title
 * that ignores the locale. FeedbackFrame also puts the lower-cased constant name in the upload URL
 * and the type field.
 */
package org.jallerex.richDoc.gui.feedback;

import java.util.Locale;

import org.jallerex.utils.lang.ArrayUtils;

public enum ReportType
{
	BUG
	{
		@Override
		public String getTemplateName()
		{
			return "bugReport.xml";
		}

		@Override
		public boolean isRequired(String id)
		{
			return ArrayUtils.contains(id, new String[]	
				  { "syn", "desc", "name", "email", "os", "java", "richDoc" });
		}

		@Override
		public String getTitle(Locale locale)
		{
			return "Bug Report";
		}
	},
	RFE
	{
		@Override
		public String getTemplateName()
		{
			return "rfe.xml";
		}

		@Override
		public boolean isRequired(String id)
		{
			return ArrayUtils.contains(id, new String[]	
			    { "syn", "desc" });
		}

		@Override
		public String getTitle(Locale locale)
		{
			return "Request for Enhancement";
		}
	};

	public abstract String getTemplateName();

	public abstract boolean isRequired(String id);

	public abstract String getTitle(Locale locale);
}
