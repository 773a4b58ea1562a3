package jp.co.telteno.kakooyo.canvas.draw;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Selection;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.command2.LayerVisibilityAction;
import jp.co.telteno.kakooyo.canvas.command2.RestoreSelectionAction;
import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.canvas.command.LayerLockUndoItem;
import jp.co.telteno.kakooyo.canvas.command.MagicWandUndoItem;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.layer.PanelLayer;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.ColorMode;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.model.ArgbColor;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.FloatPoint;
import jp.co.telteno.kakooyo.model.FloatRect;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.popup.CanvasToolListener;
import jp.co.telteno.kakooyo.popup.RefreshListener;
import jp.co.telteno.kakooyo.popup.SelectionListener;
import jp.co.telteno.kakooyo.popup.colchooser.ColChooserListener;

public class DrawCanvasView extends CanvasView implements CanvasToolListener, SelectionListener, ColChooserListener, RefreshListener {
	private final static int [] DEFAULT_SIZES = {5,1};

	public WeakReference <ToolBar> toolBarRef;

	public int drawHeight;
	public BrushStore	drawState2 = new BrushStore();
	private enum GalleryKind
	{
		GalleryPicture,
		GalleryBackground,
		GalleryAccessory,
		GalleryEffect,
	}

	/**
	 * Runs one step per call as a state machine: each even step starts work and moves to the
	 * following odd wait step, and the posted callback advances to the next even step. Step 4
	 * always jumps to 10, so the progress view is hidden and busy is cleared whether or not
	 * anything was selected.
	 */
	private void stepShowEnd(final Command command)
	{
		switch(command.step)
		{
		case 0:
			// Advance before scheduling so a repeat call lands on the wait step instead of
			// scheduling again.
			command.step++;
			canvasLifecycle.schedule(0, new CallbackHolder(command)	{	@Override public void handle(Object arg)
			{
				Command command = (Command )arg;
				command.step++;
			}});
			break;
		case 1:
			// Wait
			break;
		case 2:
		{
			// progress
			getBaseManager().setBusy(true);

			String message = getResources().getString(jp.co.telteno.kakooyo.R.string.label_processing);
			command.step++;
			getProgressView().show(message, new CallbackHolder(command)	{	@Override public void handle(Object arg)
			{
				Command command = (Command )arg;
				command.step++;
			}});
			break;
		}
		case 3:
			// Wait
			break;
		case 4:
		{
			FloatPoint point = (FloatPoint )command.getArg(0);
			int layer = (Integer )command.getArg(1);
			float tolerance = (Float )command.getArg(2);
			Sheet sheet = sheets.getActive();
			if (sheet != null)
			{
				Layer tile = sheet.getLayer(layer);
				if (tile != null)
				{
					point = sheet.toRenderPoint(point);
					point.truncate();

					// 描画されるところなのでこの時点でオフにしておく
					sheet.selection.animated = false;

					// 選択できる画像を取得
					BitmapCanvas bitmap = new BitmapCanvas();
					bitmap.createBlank(sheet.renderReso, Bitmap.Config.ARGB_4444);
					// Flood fill from the truncated render point paints matching pixels into the
					// blank mask, returning their bounds; an empty rect means nothing matched and
					// the selection is left untouched.
					FloatRect rect = getBaseManager().algorithmModel.floodSelect(point, null, new ArgbColor(255, 255, 255, 255), tile.surface.getBitmap(), bitmap.getCanvas(), ColorMode.rgba, tolerance, null);
					if (rect.isEmpty() == false)
					{
						// 選択範囲を画像から切り出し
						Bitmap select = KKG.cropWithMask(bitmap.getBitmap(), rect, null, null);

						// 選択範囲の画像を使って切り抜き
						BitmapCanvas bitmap2 = new BitmapCanvas();
						FloatRect rect2 = new FloatRect(rect);
						// Drawing the crop at (2, 2) leaves a 2-pixel transparent margin on the
						// left and top so the outline tracer starts outside the shape.
						rect2.inflate(2, 2);
						bitmap2.createBlank(new FloatSize(rect2.width, rect2.height), Bitmap.Config.ARGB_4444);
						bitmap2.getCanvas().drawBitmap(select, 2, 2 , null);

						// ここで輪郭のデータ抽出
						List<List<FloatPoint>> list = getBaseManager().algorithmModel.traceOutlines(bitmap2.getBitmap());
						if (list != null && list.size() > 0)
						{
							// 選択範囲の更新
							RestoreSelectionAction undo1 = new RestoreSelectionAction();
							undo1.attach(this, sheet.viewId);
							undo1.selectionData = sheet.selection.save();
							sheet.drawState.add(undo1, null);

							// アンドゥ元
							MagicWandUndoItem undo2 = new MagicWandUndoItem();
							{
								undo2.attach(this, sheet.viewId);
								undo2.selection.set(sheet.copyRenderToView(rect2));
								undo2.bitmapData = bitmap2.toData();
							}
							sheet.tileCache.push(canvasId, undo2, null);

							// Traced points are relative to the padded bitmap, so the padded
							// origin plus half a pixel maps them back to render coordinates.
							sheet.selection.addStrokes(rect, list, rect2.left + 0.5f, rect2.top + 0.5f);
							sheet.selection.buildPreview(Selection.SelectMode.Stroke, rect, select);
							sheet.selection.drawOutline((Path) null);
							sheet.setClipRect(null);
						}

						select.recycle();
						bitmap2.release();
					}
					bitmap.release();
					sheet.selection.animated = true;
				}
			}
			command.step = 10;
			break;
		}
		case 10:
			command.step++;
			getProgressView().hide(new CallbackHolder(command)	{	@Override public void handle(Object arg)
			{
				Command command = (Command )arg;
				command.step++;
			}});
			break;
		case 11:
			// Wait
			break;
		case 12:
		{
			List <PanelCtrl.PanelType> active = new ArrayList <PanelCtrl.PanelType>();
			active.add(PanelCtrl.PanelType.Select);
			getPanelCtrl().changeLayout(active, null);
			getBaseManager().setBusy(false);

			thread.finish(command);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Steps 0 to 3 set layer visibility and record an undo action; step 4 pushes a lock undo item.
	 * If there is no active sheet or no layer at the index, step 2 finishes the command at once.
	 */
	private void stepLayerChange(final Command command)
	{
		switch(command.step)
		{
		case 0:
			command.step++;
			canvasLifecycle.schedule(0, new CallbackHolder(command) {	@Override	public void handle(Object arg)
			{
				Command command = (Command) arg;
				command.step++;
			}});
			return;
		case 1:
			// Wait
			return;
		case 2:
		{
			Sheet sheet = sheets.getActive();
			if (sheet != null)
			{
				int index = (Integer) command.getArg(0);
				Layer layer = sheet.getLayer(index);
				if (layer != null)
				{
					// undo
					LayerVisibilityAction undo = new LayerVisibilityAction();
					undo.attach(this, sheet.viewId);
					undo.layerIndex = index;
					undo.visible = layer.dirty;

					sheet.drawState.add(undo, null);
					layer.setDirty((Boolean) command.getArg(1));

					sheet.drawComposite(null, null);

					// The posted callback refreshes the clip and layer panel on the handler
					// thread, then releases the wait step.
					command.step++;
					new PostedCallback().post(getActivity().handler, new CallbackHolder(command) {	@Override	public void handle(Object arg)
					{
						Command command = (Command) arg;
						sheets.getActive().setClipRect(null);
						((PanelLayer) getPanelCtrl().findPanel(PanelCtrl.PanelType.Layer)).refresh(-1);
						command.step++;
					}});
					return;
				}
			}

			break;
		}
		case 3:
			// wait
			return;
		case 4:
		{
			Sheet sheet = sheets.getActive();
			int index = (Integer) command.getArg(0);
			boolean flag = (Boolean) command.getArg(1);

			LayerLockUndoItem undo1 = new LayerLockUndoItem();
			undo1.attach(this, sheet.viewId);
			undo1.layerIndex = index;
			undo1.flag = flag;
			sheet.tileCache.push(canvasId, undo1, null);
			break;
		}
		default:
			return;
		}
		thread.finish(command);
	}
	/**
	 * Returns null on any exception or when decoding fails.
	 */
	private Bitmap loadBitmapFromIntent(Intent data)
	{
		Bitmap bitmap = null;

		InputStream stream1 = null;
		InputStream stream2 = null;
		try
		{
			// まず画像のサイズ取得のみ
			stream1 = getActivity().getContentResolver().openInputStream(data.getData());
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(stream1, null, bitmapOptions);
			// The bounds-only pass consumes the stream, so a second stream is opened for the real
			// decode.
			stream1.close();
			stream1 = null;

			// 画像のサイズが大きい場合は縮小して読み込む
			int w = bitmapOptions.outWidth;
			int h = bitmapOptions.outHeight;
			int scale = 1;
			// Halves the measured size until it fits within the maximum image size; any pass
			// raises the sample size above 1.
			while (config.maxImageSize.width < w || config.maxImageSize.height < h)
			{
				scale++;
				w /= 2;
				h /= 2;
			}

			stream2 = getActivity().getContentResolver().openInputStream(data.getData());
			if (scale > 1)
			{
				bitmapOptions.inJustDecodeBounds = false;
				bitmapOptions.inSampleSize = scale;
				bitmap = BitmapFactory.decodeStream(stream2, null, bitmapOptions);
			}
			else
			{
				bitmap = BitmapFactory.decodeStream(stream2);
			}
			stream2.close();
			stream2 = null;

			if (bitmap == null) return null;

			w = bitmap.getWidth();
			h = bitmap.getHeight();

			// ARGB_8888 のビットマップにいったん描画し直す
			{
				Bitmap bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap2);
				canvas.drawBitmap(bitmap, 0, 0, null);
				bitmap.recycle();
				bitmap = bitmap2;
			}

			// 向きは EXIF 参照
			int orientation = ExifInterface.ORIENTATION_UNDEFINED;
			Cursor cursor = null;
			String[] proj = { MediaStore.Images.Media.DATA };
			// Document URIs need their ID resolved to a media or download row before the file path
			// column can be queried.
			if (Build.VERSION.SDK_INT >= 19)
			{
				String wholeID = DocumentsContract.getDocumentId(data.getData());
				// Split at colon, use second item in the array
				switch(data.getData().getAuthority())
				{
				case "com.android.providers.media.documents":
					// The media document ID has the form "type:id"; only the part after the colon
					// is the row ID.
					wholeID = wholeID.split(":")[1];
					String sel = MediaStore.Images.Media._ID + "=?";
					cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, sel, new String[]{ wholeID }, null);
					break;
				case "com.android.providers.downloads.documents":
					Uri uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(wholeID));
					cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
					break;
				// No file path is available here, so EXIF is read from the stream; the stream
				// constructor of ExifInterface requires API 24. Failures leave the orientation
				// undefined.
				case "com.google.android.apps.docs.storage":
					if (24 <= Build.VERSION.SDK_INT)
					{
						InputStream stream = null;
						try
						{
							stream = this.getActivity().getContentResolver().openInputStream(data.getData());
							ExifInterface exif = new ExifInterface(stream);
							String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
							orientation = Integer.parseInt(orient);
						}
						catch(Exception e)
						{
						}
						finally
						{
							if (stream != null)
							{
								try
								{
									stream.close();
								}
								catch(Exception v)
								{
								}
							}
						}
					}
					break;
				}
			}
			else
			{
				cursor = getActivity().getContentResolver().query(data.getData(), proj, null, null, null);
			}
			if (cursor != null)
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst())
				{
					String path = cursor.getString(column_index);
					if (path != null)
					{
						// Exif
						try
						{
							ExifInterface exif = new ExifInterface(path);
							String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
							orientation = Integer.parseInt(orient);
						}
						catch(Exception e)
						{
							orientation = ExifInterface.ORIENTATION_UNDEFINED;
						}

					}
				}
				cursor.close();
			}
			Matrix matrix = new Matrix();
			switch(orientation)
			{
			default:
			case ExifInterface.ORIENTATION_UNDEFINED:
				break;
			case ExifInterface.ORIENTATION_NORMAL:
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.postScale(1.0f, -1.0f);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.postScale(-1.0f, 1.0f);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180.0f);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.postScale(1.0f, -1.0f);
				// fall through
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270.0f);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.postScale(1.0f, -1.0f);
				// fall through
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90.0f);
				break;
			}

			// Uses the size of the decoded bitmap, not the bounds pass, so the matrix applies to
			// the whole image.
			Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
			bitmap.recycle();
			bitmap = bitmap2;

		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (stream1 != null)
				try
				{
					stream1.close();
					stream1 = null;
				}
				catch(Exception e)	{}
			if (stream2 != null)
				try
				{
					stream2.close();
					stream2 = null;
				}
				catch(Exception e)	{}
		}

		return bitmap;
	}
}
