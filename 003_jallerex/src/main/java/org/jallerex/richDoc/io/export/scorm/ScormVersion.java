/*
 * SCORM versions an export can target; each supplies the code written as the manifest's
 * schemaversion.
 */
package org.jallerex.richDoc.io.export.scorm;

import java.util.Locale;

import org.jallerex.utils.lang.TitleProvider;

public enum ScormVersion implements TitleProvider {
	
	cam13 {
		
		@Override
		public String getCode() {
			return "CAM 1.3";
		}
		
	},
	scrorm2004_3rdEd {

		@Override
		public String getCode() {
			return "2004 3rd Edition";
		}

	};

	public abstract String getCode();

	/**
	 * The display title is the same as the code for every constant.
	 */
	public String getTitle(Locale locale) {
		return getCode();
	}
	
}
