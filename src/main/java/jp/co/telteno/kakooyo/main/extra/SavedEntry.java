package jp.co.telteno.kakooyo.main.extra;

import java.io.Serializable;

/**
 * Saved Extra State
 */
public class SavedEntry implements Serializable {

	/* entry */
	public MainPageExtra.PageType entry;

	/* -- data */
	public Serializable payload;
}
