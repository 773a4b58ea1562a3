package jp.co.telteno.kakooyo;

import android.graphics.Bitmap;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.canvas.layer.Layer;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.KKG;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.BitmapCanvas;
import jp.co.telteno.kakooyo.model.BrushSettings3;
import jp.co.telteno.kakooyo.model.FloatRange;
import jp.co.telteno.kakooyo.model.FloatSize;
import jp.co.telteno.kakooyo.model.MaterialLoader;
import jp.co.telteno.kakooyo.view.KKScrollCellView;

/**
 * Loads the thumbnails that grid cells ask for. Each request method posts a Command and returns
 * its id (never 0), which the cell keeps to cancel it. AppRoot's command thread calls
 * shouldAdjustSize() on every pass; the bitmap is handed to the cell's setBitmap on the UI thread,
 * and the cell owns it from then on.
 */
public class ThumbLoader extends BaseSession {

	private enum CommandType {

		// ローカルキャンバスのthumb.png
		Canvas,

		// 素材のthumb.png
		Material,

		// ブラシ先端の画像
		Brush,

		// URLからダウンロード
		Download,

		// レイヤーの縮小画像
		Layer,
	}

	// Set while the bitmap is on its way to the UI thread; the pass skips such commands.
	private static final int STEP_DELIVER = 100;

	// AppRootへの参照を保持
	private WeakReference<AppRoot> ownerRef;

	// While true, a grid is laying out its cells and no thumbnail is loaded.
	private volatile boolean updating;

	private AppRoot getOwner() {
		return ownerRef.get();
	}

	public void setOwner(AppRoot owner) {
		ownerRef = new WeakReference<AppRoot>(owner);
	}

	private int request(CommandType type, KKScrollCellView cell, Object arg0, Object arg1) {
		Command c = Command.create(type.ordinal());
		c.addArg(new WeakReference<KKScrollCellView>(cell));
		c.addArg(arg0);
		c.addArg(arg1);
		post(c);
		return c.id;
	}

	public int requestCanvasThumb(KKScrollCellView cell, String canvasId) {
		return request(CommandType.Canvas, cell, canvasId, null);
	}

	public int requestMaterialThumb(KKScrollCellView cell, MaterialLoader item) {
		return request(CommandType.Material, cell, item, null);
	}

	public int requestBrushThumb(KKScrollCellView cell, BrushSettings3 brush) {
		return request(CommandType.Brush, cell, brush, null);
	}

	/**
	 * A null size keeps the downloaded image at its own size.
	 */
	public int requestDownloadThumb(KKScrollCellView cell, String url, FloatSize size) {
		return request(CommandType.Download, cell, url, size);
	}

	public int requestLayerThumb(KKScrollCellView cell, Layer layer) {
		return request(CommandType.Layer, cell, layer, null);
	}

	/**
	 * An id that is already done or cancelled is ignored. Call on the UI thread, so that a
	 * bitmap on its way to the cell is recycled instead.
	 */
	public void cancelThumbRequest(int id) {
		Command c = findById(id);
		if (c != null) {
			finish(c);
		}
	}

	public void onFocusChanged(boolean updating) {
		this.updating = updating;
	}

	/**
	 * One pass: downloads are started and collected, and at most one image is decoded, so the
	 * commands behind it in AppRoot's queue are not held up.
	 */
	public void shouldAdjustSize() {
		if (updating) {
			return;
		}

		for (int i = 0; i < size(); i++) {
			Command c = get(i);
			if (c == null) {
				break;
			}
			int id = c.id;
			boolean loaded = false;

			switch (CommandType.values()[c.type]) {
			case Canvas:
				loaded = onCanvasThumb(c);
				break;

			case Material:
				loaded = onMaterialThumb(c);
				break;

			case Brush:
				loaded = onBrushThumb(c);
				break;

			case Download:
				loaded = onDownloadThumb(c);
				break;

			case Layer:
				loaded = onLayerThumb(c);
				break;

			default:
				break;
			}

			if (loaded) {
				break;
			}

			// 処理済みで取り除かれた場合はインデックスを戻す
			if (findById(id) == null) {
				i--;
			}
		}
	}

	/**
	 * Drops every request; bitmaps already on their way are recycled on arrival.
	 */
	public void cancelAll() {
		Command c;
		while ((c = get(0)) != null) {
			finish(c);
		}
	}

	private boolean onCanvasThumb(Command c) {
		if (c.step != 0) {
			return false;
		}

		// <documentPath>/canvas/<id>/thumb.png, as Sheet saves it
		String path = new StringBuffer(getOwner().getActivity().documentPath).append(File.separator)
				.append("canvas").append(File.separator).append((String) c.getArg(1))
				.append(File.separator).append("thumb.png").toString();
		byte[] bytes = FileUtil.readFile(path, (FloatRange) null);
		deliver(c, KKG.decodeBytes(bytes, KKG.DecodeMode.Immutable));
		return true;
	}

	private boolean onMaterialThumb(Command c) {
		if (c.step != 0) {
			return false;
		}

		MaterialLoader item = (MaterialLoader) c.getArg(1);
		Bitmap bitmap = null;
		InputStream is = item.openStream(getOwner().getActivity().getApplicationContext(), "thumb.png");
		if (is != null) {
			bitmap = KKG.decodeStream(is, KKG.DecodeMode.Immutable);
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		deliver(c, bitmap);
		return true;
	}

	private boolean onBrushThumb(Command c) {
		if (c.step != 0) {
			return false;
		}

		// Rendered the way BrushStore renders a tool's preview, with this brush's material and
		// opacity.
		BrushSettings3 brush = (BrushSettings3) c.getArg(1);
		AppRoot owner = getOwner();
		int wh = owner.getActivity().getResources().getDimensionPixelSize(R.dimen.brush_head_thumb_wh_max);
		BitmapCanvas render = owner.brushEngine.createBrush(brush.getTool(), brush.imagePath, 100, 255,
				brush.opacity, wh, 0, BrushSettings3.BrushPart.Thumb);
		Bitmap bitmap = null;
		if (render != null) {
			bitmap = render.copyBitmap(false);
			render.release();
		}
		deliver(c, bitmap);
		return true;
	}

	private boolean onDownloadThumb(Command c) {
		switch (c.step) {
		case 0:
			c.step = 1;
			getOwner().api.enqueueGetData((String) c.getArg(1), new CallbackHolder(c) {
				@Override
				public void handlePair(Object data, Object target) {
					Command c = (Command) target;
					ApiResponse response = (ApiResponse) data;
					// 失敗時はbytesを入れずに進める
					if (response.status == ApiResponse.ResultCode.Success && response.data != null) {
						c.data.putObject("bytes", response.data);
					}
					c.step = 2;
				}
			});
			return false;

		case 2:
			Bitmap bitmap = KKG.decodeBytes((byte[]) c.data.get("bytes"), KKG.DecodeMode.Immutable);
			FloatSize size = (FloatSize) c.getArg(2);
			if (bitmap != null && size != null) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) size.width, (int) size.height, true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			deliver(c, bitmap);
			return true;

		default:
			return false;
		}
	}

	private boolean onLayerThumb(Command c) {
		if (c.step != 0) {
			return false;
		}

		// The layer image is fitted into the cell, keeping its aspect ratio.
		KKScrollCellView cell = ((WeakReference<KKScrollCellView>) c.getArg(0)).get();
		Bitmap src = ((Layer) c.getArg(1)).surface.getBitmap();
		Bitmap bitmap = null;
		if (cell != null && src != null && cell.getWidth() > 0 && cell.getHeight() > 0) {
			float scale = Math.min((float) cell.getWidth() / src.getWidth(), (float) cell.getHeight() / src.getHeight());
			int w = Math.max(1, Math.round(src.getWidth() * scale));
			int h = Math.max(1, Math.round(src.getHeight() * scale));
			bitmap = Bitmap.createScaledBitmap(src, w, h, true);
			if (bitmap == src) {
				bitmap = KKG.copyBitmap(src, false);
			}
		}
		deliver(c, bitmap);
		return true;
	}

	/**
	 * A null bitmap ends the request with nothing shown. Otherwise the cell gets it on the UI
	 * thread, unless the request was cancelled or the cell was collected meanwhile.
	 */
	private void deliver(Command c, final Bitmap bitmap) {
		if (bitmap == null) {
			finish(c);
			return;
		}

		c.step = STEP_DELIVER;
		new PostedCallback().postCallback(getOwner().getActivity().handler, new CallbackHolder(c) {
			@Override
			public void handle(Object target) {
				Command c = (Command) target;
				KKScrollCellView cell = ((WeakReference<KKScrollCellView>) c.getArg(0)).get();
				boolean pending = findById(c.id) != null;
				finish(c);
				if (!pending || cell == null) {
					bitmap.recycle();
					return;
				}
				cell.setBitmap(bitmap);
			}
		});
	}
}
