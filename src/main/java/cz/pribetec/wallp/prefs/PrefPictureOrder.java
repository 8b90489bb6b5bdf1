package cz.pribetec.wallp.prefs;

/**
 * Order of pictures choice.
 * RANDOM - random order
 * SEQUENCE - the same order as in the directory
 *
 */
public enum PrefPictureOrder {
	RANDOM, SEQUENCE;
	
	static PrefPictureOrder parsePictureOrder(String txt) {
		// Only lowercase "sequence" gives SEQUENCE; null or anything else is RANDOM.
		return txt == null ? RANDOM : 
			txt.equals("sequence") ? SEQUENCE :
					RANDOM;
	}
}
