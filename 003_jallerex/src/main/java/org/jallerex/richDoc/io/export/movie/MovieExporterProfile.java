/*
 * Typed accessors over a Profile's integer settings for movie export: frame rate (fallback 30),
 * bit rate (400), and slide and movie sizes, each with fallback 30.
 */
package org.jallerex.richDoc.io.export.movie;

import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.utils.profile.Profile;

public class MovieExporterProfile extends ProfileBase {
	protected MovieExporterProfile(Profile profile) {
		super(profile);
	}

	public int getFrameRate() {
		return getValue("frameRate", 30);
	}

	public int getBitRate() {
		return getValue("bitRate", 400);
	}
	
	public int getWidth() {
		return getValue("width", 30);
	}

	public int getHeight() {
		return getValue("height", 30);
	}
	
	public int getMovieWidth() {
		return getValue("movieWidth", 30);
	}

	public int getMovieHeight() {
		return getValue("movieHeight", 30);
	}
}
