/*
 * Shows an app-information menu of three rows below a spacer, and opens a text page for the row
 * tapped. attachExtra builds the rows, binds them to the entry list view and wires the return
 * button to pop this page. onIndexSelected maps a row index to a label and a text, then creates,
 * fills and pushes a MainPageExtraPageText. release clears the list's adapter and the rows before
 * the base release. Taps and the return button both do nothing while the main view has pending
 * work.
 */
package jp.co.telteno.kakooyo.main.extra.appinfo;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.main.extra.ExtraEntry;
import jp.co.telteno.kakooyo.main.extra.MainPageExtra;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraEntryList;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageBase;
import jp.co.telteno.kakooyo.main.extra.MainPageExtraPageText;

/**
 *	MainPageExtraPageAppInfo
 */
public class MainPageExtraPageAppInfo extends MainPageExtraPageBase {
	private List<ExtraEntry> entries = new ArrayList<>();
	private WeakReference<ImageButton> returnButtonRef;
	private WeakReference<MainPageExtraEntryList> entryListRef;

	public MainPageExtraPageAppInfo( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	@Override
	public void onIndexSelected( int index ) {
		// While work is pending the tap is dropped, not queued, so nothing is pushed for it later.
		if ( getMainView().hasPendingWork() ) {
			return;
		}

		String label = "";
		String text = "";
		switch (index) {
			// Indices follow the order of menuList in attachExtra; 0 is the Spacer row, so it
			// opens nothing.
			case 0:
				return;

			case 1: {
				label = getResources().getString( R.string.label_version_info );
				String form = getResources().getString( R.string.label_version_form );
				// The version form string receives the activity's versionName as its only
				// argument.
				text = String.format( form, getActivity().versionName );
				break;
			}

			case 2: {
				label = getResources().getString( R.string.label_open_source_license_info );
				// For index 2 the text is the whole asset file text/license.txt, read through the
				// application context.
				text = Utils.readAssetText( getActivity().getApplicationContext(), "text/license.txt" );
				break;
			}

			case 3: {
				label = getResources().getString( R.string.label_license_agreement );
				text = Utils.readAssetText( getActivity().getApplicationContext(), "text/agreement.txt" );
				break;
			}

			default:
				return;
		}

		// The page is created by type through the extra and filled with label and text before it
		// is pushed horizontally.
		MainPageExtraPageText page = (MainPageExtraPageText)getExtra().createPage( MainPageExtra.PageType.Text );
		page.showText( getExtra(), label, text );
		getExtra().pushPage( page, Orientation.Horizon );
	}

	@Override
	public void attachExtra( MainPageExtra extra ) {
		super.attachExtra( extra );

		entryType = MainPageExtra.PageType.AppInfo;

		ImageButton btn;
		View view = findViewById( R.id.return_btn );
		returnButtonRef = new WeakReference<>( btn=(ImageButton)view );
		btn.setOnClickListener( new View.OnClickListener() {
									@Override
									public void onClick( View view ) {
										if ( getMainView().hasPendingWork() ) {
											return;
										}

										getExtra().popPage( false );
									}
								} );

		view = findViewById( R.id.app_info_entry );
		MainPageExtraEntryList entry = (MainPageExtraEntryList)view;

		entryListRef = new WeakReference<>( entry );

		Resources res = getResources();
		// Row positions here must match the cases in onIndexSelected: the row at position 3
		// carries the agreement label and opens text/agreement.txt.
		ExtraEntry[] menuList = new ExtraEntry[] {
				new ExtraEntry( ExtraEntry.EntryType.Spacer, null, null, false, false, null ),
				new ExtraEntry( ExtraEntry.EntryType.Indicator, res.getString( R.string.label_version_info ), null, true, false, null ),
				new ExtraEntry( ExtraEntry.EntryType.Indicator, res.getString( R.string.label_open_source_license_info ), null, true, false, null ),
				new ExtraEntry( ExtraEntry.EntryType.Indicator, res.getString( R.string.label_license_agreement ), null, true, false, null )
		};

		for ( ExtraEntry container : menuList ) {
			entries.add( container );
		}

		entry.bind( this, entries );
	}

	@Override
	public void release() {
		// The list's adapter is cleared first, then the rows it was bound to are emptied, then the
		// base release runs.
		entryListRef.get().clearAdapter();
		entries.clear();

		super.release();
	}
}
