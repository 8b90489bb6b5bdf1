package cz.pribetec.wallp.prefs;

/**
 * Modes of picture diaplplay.
 *
 * moveOnTouch - static pictures that moves only when user touch the screen
 * distort - picture distorted to fill all space
 * moving - picture in original size and ratios that move on scroll
 * crop - picture cropped to remain original size
 * offsetBased - depends on zoom level, moving depend on scroll amount
 *
 */
public enum PrefPicSizing {
	moveOnTouch() ,
	distort() ,
	moving() ,
	crop() ,
	offsetBased();

	static PrefPicSizing parsePrefPicSizing(String txt) {
		// Null or unrecognised values fall back to moving, so an unset preference gives moving
		// mode. Matching is exact and case-sensitive.
		return txt == null ? moving : txt.equals("distort") ? distort :
			txt.equals("crop") ? crop :
				txt.equals("offsetBased") ? offsetBased :
					txt.equals("moveOnTouch") ? moveOnTouch : moving;
	}
}
