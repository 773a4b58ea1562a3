/*
 * Holds one row of an extra page's entry list: its kind, title, summary, indicator flag, switch
 * state and detail text; MainPageExtraPageAppInfo builds Spacer and Indicator rows with it.
 */
package jp.co.telteno.kakooyo.main.extra;

/**
 *	ExtraEntry
 */
public class ExtraEntry {
	public ExtraEntry( EntryType kind,
						String title,
						String summary,
						boolean showIndicator,
						boolean checked,
						String detail ) {
		// Assigning kind here replaces its Plain default, even when null is passed.
		this.kind = kind;
		this.title = title;
		this.summary = summary;
		this.showIndicator = showIndicator;
		this.checked = checked;
		this.detail = detail;
	}

	/* entry kind */
	public enum EntryType {
		Plain,
		Indicator,
		Switch,
		Button,
		Spacer
	}

	/* entry's one kind */
	public EntryType kind = EntryType.Plain;

	/* title */
	public String title;

	/* summary */
	public String summary;

	/* show indicator */
	public boolean showIndicator;

	/* check switch */
	public boolean checked;

	/* detail */
	public String detail;
}
