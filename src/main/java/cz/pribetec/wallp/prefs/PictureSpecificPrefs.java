package cz.pribetec.wallp.prefs;

import java.io.Serializable;

/**
 * Settings of one picture, kept by PictureResources in the same order as the pictures and saved
 * with ObjectOutputStream.
 */
public class PictureSpecificPrefs implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Whether the wallpaper shows this picture.
	 */
	private boolean show;

	public PictureSpecificPrefs(boolean show) {
		this.show = show;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}
}
