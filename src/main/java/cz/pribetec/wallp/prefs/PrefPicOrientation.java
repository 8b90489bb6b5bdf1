/*
 * Maps a stored text value to one of five orientation modes, falling back to system for null or
 * unrecognised text.
 */
package cz.pribetec.wallp.prefs;

/**
 * Enum of preffered picture orientation
 *
 */
@Deprecated
public enum PrefPicOrientation {
	automatic, portrait, landscape, both, system;

	static PrefPicOrientation parsePrefOrientation(String txt) {
		// Matching is exact and case-sensitive, so "Portrait" yields system.
		return txt == null ? system : txt.equals("portrait") ? portrait :
			txt.equals("automatic") ? automatic :
				txt.equals("landscape") ? landscape :
					txt.equals("both") ? both : system;
	}
}
