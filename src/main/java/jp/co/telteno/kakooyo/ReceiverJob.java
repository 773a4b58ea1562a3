/*
 * Runs a queue of receiver tasks that cache incoming stroke and comment payloads as files and pass
 * them to the view. Socket bytes enter through requestAddSockData and are sorted by function code.
 * The cacheable ones are reposted as WriteCache tasks, which parse the payload, give each item a
 * serial and write it under receiver_cache. The three fetch tasks (local file, socket and HTTP)
 * feed that same WriteCache path and read the shared fetching and rangeEnd fields to learn when a
 * batch has been cached. ContainerAct offers cached entries to the view one at a time and waits
 * for RemoveData to drop each, while Closer completes only once it is the last task queued.
 */
package jp.co.telteno.kakooyo;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.lib.Utils;
import jp.co.telteno.kakooyo.model.ApiResponse;
import jp.co.telteno.kakooyo.model.BrushSettings;
import jp.co.telteno.kakooyo.model.FloatRange;

/**
 * Each request method posts a Command that process() polls again on every pass; handlers keep their
 * progress in c.step and c.values and leave only by calling finish(c). Entries mirror the files
 * under receiver_cache.
 */
public class ReceiverJob extends BaseSession {

	/**
	 * Task kinds; a Command stores the ordinal of one of these as its type, and process maps it
	 * back through values().
	 */
	private enum CommandType {
		
		// Socketから取得したデータをキャッシュに保存する
		AddSockData,

		// Receiver cacheにデータを保存 
		WriteCache,
		
		// 指定タイプのデータがキャッシュされるのを待つ
		WaitFunc,
		
		// シリアルIDに対応するデータをReceiver cacheから取得
		GetData,
		
		// Receiver cacheデータを削除
		RemoveData,
		
		// ローカルのaction.binからストロークデータを取得
		GetStrokeLoc,
		
		// キャッシュ済みのエントリをViewに渡す
		ContainerAct,
		
		// データのクリア
		Clear,
		
		// 指定範囲のStrokeOpenデータを取得
		GetStrokeOpen,
		
		// 終了処理
		Closer,
		
		// 指定範囲のStrokeCloseデータを取得
		GetStrokeClose,
	}

	// キャッシュ済みエントリのリスト
	private List<BrushSettings> entries = new ArrayList<BrushSettings>();
	
	// 一意なキャッシュ名を作る為の連番を定義
	private int nextSerial = 1;
	
	// AppRootへの参照を保持
	private WeakReference<AppRoot> ownerRef;
	
	// タイムアウト確認用のタイマー ---------------------------------
	
	// WaitFunc開始時間
	private long waitStart;
	
	// 最後にレスポンスを受け取った時刻
	private long progressTime;
	
	// GetStrokeLocで読み込みを行った時刻
	private long loadTime;
	
	// 終了ストローク
	private int endStrokeIdx;
	
	// フェッチ終端
	private int rangeEnd;
	
	// フェッチ中フラグ
	private boolean fetching;

	/**
	 * The new entry's strokeWidth holds the data type and its strokeColor a fresh serial; serials
	 * start at 1 and are reset only by onClear. The entry is not added to entries here, so callers
	 * add it after writing its file.
	 */
	private BrushSettings createEntry(int width) {
		BrushSettings e = new BrushSettings();
		
		// widthにタイプを突っ込むのが定義
		e.strokeWidth = width;
		
		// 一意な識別子を突っ込む
		e.strokeColor = nextSerial++;
		
		return e;
	}
	
	/**
	 * entries keeps insertion order, so this returns the oldest entry of the type, or null when
	 * there is none.
	 */
	private BrushSettings findFirstOfType(int type) {
		for (int i = 0; i < entries.size(); i++) {
			BrushSettings e = entries.get(i);
			if (e.strokeWidth == type) {
				return e;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null once the AppRoot has been collected; handlers call methods on the result
	 * directly, so setOwner must run before process.
	 */
	private AppRoot getOwner() {
		return ownerRef.get();
	}
	
	/**
	 * Acts at step 0 and finishes the command in that same pass, also when the data is null,
	 * shorter than four bytes or of an unlisted function.
	 */
	private void onAddSockData(Command c) {
		if (c.step != 0) {
			return;
		}
		
		// ソケットから届いたデータをreceiver cacheに保存します。
		byte[] b = (byte[]) c.getArg(0);
		if ((b != null) && (b.length >= 4)) {

			// The second header byte is the function code; the four-byte minimum covers the header
			// that parseResponse skips.
			int func = b[1] & 0xff;
			
			switch (func) {
			
			case 16:
				getOwner().getView().onSockFunc16();
				break;
				
			case 18:
				getOwner().getView().onPong();
				break;
				
			// Only this function's payload is parsed here, to hand its twid string to the view.
			case 19:
				PropertyBag p = parseResponse(b);
				getOwner().getView().onStringEvent(p.getString("twid"));
				break;
				
			// 以降はキャッシュへ書き込む
			case 2:
			case 4:
			case 5:
			case 6:
			case 8:
			case 11:
			case 13:
			case 14:
				// Reposted as a separate WriteCache task, with the function code as the entry
				// type.
				requestWriteCache(func, b);
				break;

			default:
				break;
			}
		}
		
		finish(c);
	}
	
	/**
	 * 引数はint type, byte[] response
	 */
	private void onWriteCache(Command c) {
		if (c.step != 0) {
			return;
		}
		
		// レスポンス結果を取得
		int ret = (Integer) c.getArg(0);
		byte[] response = (byte[]) c.getArg(1);
		if (response != null) {

			switch (ret) {
			
			// ストロークデータ
			case 4:
			case 6:
			case 100:
			case 101:
			{
				// A stroke payload may carry several strk blocks; each becomes its own entry and
				// cache file.
				PropertyBag l = parseResponse(response);

				int strn = l.getInt("strn");
				int numk = l.getInt("strk_cnt");
				
				// numsが無い場合は-1
				int nums = -1;
				if (l.contains("nums")) {
					nums = l.getInt("nums");
				}
				
				// ストローク数分のBody情報を取得していきます
				int i;
				for (i = 0; i < numk; i++) {
					SerialBuffer os = (SerialBuffer) l.get(String.format("strk%d", i));
					if (os == null) {
						continue;
					}
					
					os.switchMode(SerialBuffer.Mode.Read);
					
					BrushSettings e = createEntry(ret);
					
					// The first int of each stroke body is skipped and the second is kept as
					// fillColor, which ContainerAct later passes to the view.
					os.readInt();
					e.fillColor = os.readInt();
					
					// strn is the index of the first stroke in this payload, so strn + i + 1 is
					// the 1-based position of stroke i. With strn 14, nums 16 and i 1 it gives 16,
					// so the second stroke here is flagged as the last.
					if (((ret == 101) || (ret == 100)) && ((strn + i + 1) == nums)) {
						Utils.logMessage("ReceiverJob", "STROKE END!!");
						e.enabled = true;
					}
					
					// GetStrokeOpenの終端ストローク
					if ((ret == 6) && ((strn + i + 1) == endStrokeIdx)) {
						e.enabled = true;
					}

					// receiverキャッシュにストロークを保存する
					String cachePath = receiverCachePath(e.strokeColor);
					// Rewinds after the two reads so the whole stroke body, those ints included,
					// goes into the file.
					os.rewind();
					
					FileUtil.writeFile(cachePath, os.readRemaining(), false);
					
					entries.add(e);
				}
				
				// フェッチ範囲の終端まで受け取ったらフェッチ完了
				if (((ret == 6) || (ret == 101) || (ret == 100)) && 
					fetching && ((strn + i) >= rangeEnd)){
					fetching = false;
				}
				
				break;
			}
				
			// Not cached; this type only notifies the view.
			case 11:
				getOwner().getView().onWatcherChanged();
				break;
				
			// コメントデータ
			case 13:
			case 14:
			{
				PropertyBag l = parseResponse(response);
				SerialBuffer os = (SerialBuffer) l.get("cmnt"); 
				if (os == null) {
					break;
				}
			
				// Comment data is stored as one entry per payload, holding only the cmnt block.
				BrushSettings e = createEntry(ret);
				String cachePath = receiverCachePath(e.strokeColor);
				FileUtil.writeFile(cachePath, os.readRemaining(), false);
				
				entries.add(e);
				
				// タイプ13のみViewに通知
				if (ret == 13) {
					getOwner().getView().onIntEvent(e.strokeColor);
				}
				
				break;
			}

			// その他はそのまま保存
			default:
			{
				// From onAddSockData, types 2, 5 and 8 reach this branch and are stored byte for
				// byte, header included.
				BrushSettings e = createEntry(ret);
				FileUtil.writeFile(receiverCachePath(e.strokeColor), response, false);
				entries.add(e);
				break;
			}
			}
		}
		
		finish(c);
	}
	
	// 終了処理が積まれているかどうか
	private boolean isClosing() {
		// Long-running handlers check this so they finish and onCloseRequest can find the queue
		// otherwise empty.
		return findByType(CommandType.Closer.ordinal()) != null;
	}
	
	/**
	 * 引数はint type, CallbackHolder
	 */
	private void onWaitFunc(Command c) {
		
		// Step 0 records the start time. Step 1 repeats on later passes until an entry of the type
		// exists, a Closer is queued, the owner stops loading, becomes active or disconnects, or
		// 10 seconds pass.
		switch (c.step) {
		case 0:
			
			waitStart = System.currentTimeMillis();
			c.step++;
			break;
			
		case 1:
			
			//::終了チェック::
			if(isClosing() || !getOwner().isLoading || getOwner().active || !getOwner().session.isConnected()) {
				if (c.callback != null) {
					// Code 0 means no entry was found; serials start at 1, so 0 never names one.
					c.callback.dispatchCode(0);
				}
				finish(c);
				return;
			}

			int width = (Integer) c.getArg(0);
			BrushSettings e = findFirstOfType(width);
			if (e != null) {
				if (c.callback != null) {
					// The callback gets the serial of the oldest matching entry, which stays in
					// the list.
					c.callback.dispatchCode(e.strokeColor);
				}
				
				finish(c);
				return;
			}
			
			if (System.currentTimeMillis() > (waitStart + 10000L)) {
				if (c.callback != null) {
					c.callback.dispatchCode(0);
				}
				finish(c);
				return;
			}
			
			break;
		}
	}
	
	// シリアルIDに対応するデータをキャッシュから読み出す
	private void onGetData(Command c) {
		if (c.step != 0) {
			return;
		}
		
		int serial_id = (Integer) c.getArg(0);
		
		byte b[] = null;
		// The file is read only while the serial is still listed; otherwise the callback receives
		// null.
		BrushSettings e = findBySerial(serial_id);
		if (e != null) {
			b = FileUtil.readFile(receiverCachePath(serial_id), (FloatRange) null);
		}
		
		if (c.callback != null) {
			c.callback.dispatchWith(b);
		}
		
		finish(c);
	}

	// 指定typeのエントリーの数を返す
	private int countOfType(int type) {
		
		// The fetch handlers use this count to stop fetching while 8 or more entries of their type
		// are waiting.
		int ret = 0;
		for (int i = 0; i < entries.size(); i++) {
			BrushSettings e = entries.get(i);
			if (e.strokeWidth == type) {
				ret++;
			}
		}
		
		return ret;
	}
	
	// キャッシュファイルとエントリを削除
	private void onRemoveData(Command c) {
		if (c.step != 0) {
			return;			
		}
		
		int serial = (Integer) c.getArg(0);
		
		// The file is deleted before the lookup, so it is removed even when no entry has this
		// serial.
		FileUtil.deleteRecursive(receiverCachePath(serial));
		
		BrushSettings e = findBySerial(serial);
		if (e != null) {
			// enabled marks the last stroke of a fetch, so removing that entry tells the view the
			// stream has ended.
			if (e.enabled) {
				getOwner().getView().onReceiverEnd();
			}
			
			removeEntry(serial);
		}
		
		if (c.callback != null) {
			// Fires whether or not the serial was known.
			c.callback.dispatch();
		}
		
		finish(c);
	}

	private BrushSettings findBySerial(int serial) {
		for (int i = 0; i < entries.size(); i++) {
			BrushSettings e = entries.get(i);
			if (e.strokeColor == serial) {
				return e;
			}
		}

		return null;
	}
	
	/**
	 * Stops at the first match, since each serial is issued once until onClear.
	 */
	private void removeEntry(int serial) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).strokeColor == serial) {
				entries.remove(i);
				return;
			}
		}
	}
	
	/**
	 * 引数は int max, String canvas_id
	 */
	private void onGetStrokeLoc(Command c) {

		// Loops over steps 0 to 2: step 0 sizes a batch of at most 16 strokes, step 1 reads them
		// from action.bin and queues them as type 100, and step 2 waits for WriteCache to clear
		// fetching before going back to step 0.
		switch (c.step) {
		case 0:
			
			if (isClosing()) {
				finish(c);
				return;
			}
			
			// While 8 or more type-100 entries are cached, step 0 returns without advancing and
			// retries on the next pass.
			if (countOfType(100) < 8) {
				
				int max = (Integer) c.getArg(0);
				int index = c.data.getInt("strk_idx");
				int range = 16;
				// With max 40 and strk_idx 32, range becomes 8 and rangeEnd 40; once strk_idx
				// reaches 40, range is 0 and the command finishes.
				if ((index + range) > max) {
					range = max - index;
				}

				// 取得する範囲が無いため処理不要
				if (range == 0) {
					finish(c);
					return;
				}
				
				fetching = true;
				rangeEnd = index + range;
				
				c.data.putInt("strk_to", rangeEnd);
			} else {
				return;
			}
			
			break;
			
		case 1: {
			
			if (isClosing()) {
				finish(c);
				return;
			}
			
			// ローカルのaction.binを読む
			String path = new StringBuffer(getOwner().getActivity().documentPath)
			.append(File.separator)
			.append("canvas")
			.append(File.separator)
			.append((String) c.getArg(1))
			.append(File.separator)
			.append("action.bin")
			.toString();

			// offset is the byte position the previous batch reached in action.bin, so each batch
			// resumes where the last one stopped.
			int offset = c.data.getInt("offset");
			int index = c.data.getInt("strk_idx");
			int range = c.data.getInt("strk_to");
			int len = FileUtil.fileSize(path);
			
			FileInputStream fssInput = null;
			try {
				fssInput = new FileInputStream(path);
				fssInput.skip(offset);
				
				// offset grows by each record's size plus 4, and the loop stops at the batch end
				// or when fewer than 4 bytes are left in the file.
				while ((index < range) && (len >= (offset + 4))) {

					SerialBuffer rawBuffer = new SerialBuffer();
					rawBuffer.readFromStream(fssInput, true);

					offset += (rawBuffer.size() + 4);
					
					// Wraps the record in the header-and-field layout parseResponse reads, as type
					// 100, so it takes the normal WriteCache path.
					SerialBuffer os = new SerialBuffer();
					os.writeByte(0x01);
					os.writeByte(100);
					os.writeByte(0x00);
					os.writeByte(0x00);

					os.writeInt(1852994675); // strn
					os.writeInt(4);
					os.writeInt(index);

					os.writeInt(1936553326); // nums
					os.writeInt(4);
					os.writeInt(((Integer) c.getArg(0)).intValue());
					
					os.writeInt(1802663027); // strk
					os.writeBuffer(rawBuffer);
					
					os.switchMode(SerialBuffer.Mode.Read);
					
					requestWriteCache(100, os.readRemaining());
					
					index++;
				}
			} catch(Exception e) {
				
			} finally {
				if (fssInput != null) {
					try {
						fssInput.close();
					} catch (Exception e) {
						
					}
				}
			}
			
			if (index < range) {
				// ローカルファイルから必要数を取得できなかった場合
				getOwner().getView().onSource(Source.Local);
				finish(c);
				return;
			}
			
			c.data.putInt("offset", offset);
			c.data.putInt("strk_idx", index);
				
			// Starts the 10-second wait measured in step 2.
			loadTime = System.currentTimeMillis();
			
			break;
		}
			
		case 2:
			
			if (isClosing()) {
				finish(c);
				return;
			}
			
			// フェッチ完了を待つ
			if (!fetching) {
				// Going back to step 0 starts the next batch from the stored strk_idx and offset.
				loadTime = 0;
				c.step = 0;
				return;
			}
			
			//::タイムアウトでキャンセルします::
			if ((System.currentTimeMillis() - loadTime) > 10000L) {
				Utils.logDebug("ReceiverJob", "GetStrokeLoc timeout!!");
				getOwner().getView().onSource(Source.Local);
				finish(c);
				return;
			}
			
			return;

		default:
			return;
			
		}
		
		c.step++;
	}
	
	// 指定範囲のStrokeOpenデータを取得
	private void onGetStrokeOpen(Command c) {
		// Step 0 waits until fewer than 8 type-6 entries are cached, step 1 requests the next
		// batch through canvasClient, step 2 waits for its callback, step 3 waits for fetching to
		// clear, and step 10 holds a timed-out command.
		switch (c.step) {
		case 0:
			
			if (isClosing()) {
				break;
			}
			
			if (countOfType(6) < 8) {

				c.data.putInt("index", 0);
				c.step++;
			}
			
			return;
			
		case 1: {
			
			int s = (Integer) c.getArg(0);
			int e = (Integer) c.getArg(1);
			int index = c.data.getInt("strk_idx");
			
			int range = 16;
			// Stroke positions are offsets from s. With s 100, e 120 and strk_idx 16, range is 4,
			// the request asks for 4 strokes from 116, and rangeEnd becomes 119.
			if (((s + index) + range) > e) {
				range = e - (s + index);
			}

			// 取得する範囲が無いため処理不要
			if (range == 0) {
				break;
			}
			
			fetching = true;
			rangeEnd = s + index + range - 1;

			// strk_idx advances only in the callback, so a request that never answers leaves it
			// unchanged.
			c.data.putInt("strk_idx_next", index + range);
			c.step++;
			
			// The callback moves the command from step 2 to 3 and stamps progressTime, from which
			// step 3 measures its 10-second timeout.
			getOwner().canvasClient.requestStroke(s + index, range, new CallbackHolder(c) {
				@Override
				public void handle(Object arg) {
					Command c = (Command) arg;
					int next = c.data.getInt("strk_idx_next");
					c.data.putInt("strk_idx", next);

					progressTime = System.currentTimeMillis();
					c.step++;
				}
			});
			
			return;
		}
			
		case 2:
			return;
			
		case 3:
			
			// フェッチ完了を待つ
			if (!fetching) {
				c.step = 0;
				return;
			}
			
			//::タイムアウトでキャンセルします::
			if ((System.currentTimeMillis() - progressTime) > 10000L) {
				Utils.logDebug("ReceiverJob", "GetStrokeOpen timeout!!");
				getOwner().getView().onSource(Source.Socket);
				// After a timeout the command stays queued at step 10 instead of finishing, until
				// a Closer appears.
				c.step = 10;
				return;
			}
			
			return;

		case 10:
			// 終了処理が積まれるまで待つ
			if (!isClosing()) {
				return;
			}
			
			break;

		default:
			return;
		}
		
		finish(c);
	}
	
	// 指定範囲のStrokeCloseデータを取得
	private void onGetStrokeClose(Command c) {
		// Follows the same steps as onGetStrokeOpen, except that batches come from the HTTP API
		// and are stored as type 101.
		switch (c.step) {
		case 0:
			
			if (isClosing()) {
				break;
			}
			
			if (countOfType(101) < 8) {
				
				c.data.putInt("index", 0);
				c.step++;
			}
			
			return;

		case 1: {
			
			int max = (Integer) c.getArg(0);
			int index = c.data.getInt("strk_idx");
			int range = 16;
			if ((index + range) > max) {
				range = max - index;
			}

			// 取得する範囲が無いため処理不要
			if (range == 0) {
				break;
			}
			
			fetching = true;
			// With max 40 and strk_idx 32, range is 8, rangeEnd is 40 and the request starts at
			// 33.
			rangeEnd = index + range;

			String canvas_id = (String) c.getArg(1);
			c.step++;
			c.data.putInt("strk_idx_next", rangeEnd);
			
			getOwner().api.enqueueGetStroke(canvas_id, index + 1, range, new CallbackHolder(c) {
				@Override
				public void handlePair(Object arg1, Object arg2) {
					Command c = (Command) arg2;
					ApiResponse apr = (ApiResponse) arg1;
					// A failed status, a missing body or a body shorter than 4 bytes reports
					// Source.Http to the view and finishes the command.
					if ((apr.status != ApiResponse.ResultCode.Success) || (apr.data == null) || (apr.data.length < 4)) {
						Utils.logDebug("ReceiverJob", "GetStrokeClose http");
						getOwner().getView().onSource(Source.Http);
						finish(c);
						return;
					}
					
					// Rebuilds the reply as a type-101 message whose strn is the batch start and
					// nums is max, followed by the body after its first 4 bytes, so onWriteCache
					// can flag the final stroke.
					SerialBuffer so = new SerialBuffer();
					so.writeByte(0x01);
					so.writeByte(101);
					so.writeByte(0x01);
					so.writeByte(0x01);

					so.writeInt(1852994675); // strn
					so.writeInt(4);
					so.writeInt(c.data.getInt("strk_idx"));

					so.writeInt(1936553326); // nums
					so.writeInt(4);
					so.writeInt(((Integer) c.getArg(0)).intValue());
					
					int l = (apr.data.length - 4);
					so.writeByteRange(apr.data, 4, l);
					
					so.switchMode(SerialBuffer.Mode.Read);
					
					{
						byte body[] = so.readRemaining();
						if ((body == null) || (body.length == 0)) {
							Utils.logDebug("ReceiverJob", "GetStrokeClose http");
							getOwner().getView().onSource(Source.Http);
							finish(c);
							return;
						}
						
						requestWriteCache(101, body);
					}
					
					int next = c.data.getInt("strk_idx_next");
					c.data.putInt("strk_idx", next);

					progressTime = System.currentTimeMillis();
					c.step++;
				}
			});
			
			return;
		}
			
		case 2:
			return;
			
		case 3:
			
			if (!fetching) {
				c.step = 0;
				return;
			}
			
			//::タイムアウトでキャンセルします::
			if ((System.currentTimeMillis() - progressTime) > 10000L) {
				Utils.logDebug("ReceiverJob", "GetStrokeClose timeout!!");
				getOwner().getView().onSource(Source.Http);
				// Unlike GetStrokeOpen, a timeout here finishes the command at once.
				break;
			}
			
			return;

		default:
			return;
		}
		
		finish(c);
	}
	
	/**
	 * One file per serial under documentPath/receiver_cache, so the serial alone locates the
	 * cached bytes.
	 */
	private String receiverCachePath(int value) {
		return new StringBuffer(getOwner().getActivity().documentPath).append(File.separator)
				.append("receiver_cache").append(File.separator).append(String.valueOf(value)).toString();
	}
	
	// 内部リストのクリア
	private void onClear(Command c) {
		if (c.step != 0) {
			return;			
		}
		
		// Only the list and the serial counter are reset here; no files are deleted.
		entries.clear();
		
		nextSerial = 1;
		
		finish(c);
	}
	
	// キャッシュ済みエントリを順にViewへ渡し、削除されるのを待つ
	private void onContainerAct(Command c) {
		
		// Step 0 offers one entry to the view and step 1 waits until that serial is removed, then
		// returns to step 0, so one ContainerAct has at most one entry out at a time.
		switch (c.step) {
			
		case 0:
			if (isClosing()) {
				finish(c);
				return;
			}
			
			// まずタイプ6/101/100、無ければ(GetStrokeOpen中でなければ)タイプ4のエントリを探す
			BrushSettings e = null;
			// e is cleared after each non-match, so the loop leaves it at the first match or null.
			for (int i = 0; i < entries.size(); i++) {
				e = entries.get(i);
				if ((e.strokeWidth == 6) ||
					(e.strokeWidth == 101) ||
					(e.strokeWidth == 100)) {
					break;
				}
					
				e = null;
			}
			
			if ((e == null) && (findByType(CommandType.GetStrokeOpen.ordinal()) == null)) {
				for (int i = 0; i < entries.size(); i++) {
					e = entries.get(i);
					if (e.strokeWidth == 4) {
						break;
					}
						
					e = null;
				}
			}
			
			if (e != null) {
				c.data.putInt("serial_id", e.strokeColor);
				
				int fillColor = e.fillColor;
				int serialId = e.strokeColor;
				int opCode = e.strokeWidth;
				
				getOwner().getView().onItemEvent(fillColor, serialId, opCode);
				
				c.step++;
			}
			
			return;
			
		case 1:
			if (isClosing()) {
				finish(c);
				return;
			}
			
			// 削除済みなら次のエントリへ
			int serial_id = c.data.getInt("serial_id");
			if (findBySerial(serial_id) == null) {
				c.step--;
			}
			
			return;

		default:
			return;
		}
	}
	
	private void onCloseRequest(Command c) {
		if (c.step != 0) {
			return;			
		}
		
		// 本queueの内容をすべて消化させてから返します。
		if (size() == 1) {
			if (c.callback != null) {
				c.callback.dispatch();
			}
			
			finish(c);
		}
	}
	
	public void setOwner(AppRoot owner) {
		// Held weakly, so this job does not keep the AppRoot alive.
		ownerRef = new WeakReference<AppRoot>(owner);
	}
	
	public void process() {
		// size() is read on every iteration, so tasks that handlers post during this pass also run
		// in it.
		for (int i = 0; i < size(); i++) {
			
			Command c = get(i);
			// The id is kept so the command can be looked up again after its handler, which may
			// remove it.
			int index = c.id;
			
			// c.type is the ordinal of CommandType, so reordering the enum constants changes what
			// queued tasks mean; add new ones at the end.
			switch (CommandType.values()[c.type]) {
			case AddSockData:
				onAddSockData(c);
				break;
				
			case WriteCache:
				onWriteCache(c);
				break;

			case WaitFunc:
				onWaitFunc(c);
				break;
				
			case GetStrokeLoc:
				onGetStrokeLoc(c);
				break;
				
			case ContainerAct:
				onContainerAct(c);
				break;
				
			case Clear:
				onClear(c);
				break;
				
			case GetData:
				onGetData(c);
				break;
				
			case RemoveData:
				onRemoveData(c);
				break;
				
			// 複数ストローク取得系
			case GetStrokeOpen:
				onGetStrokeOpen(c);
				break;
				
			case GetStrokeClose:
				onGetStrokeClose(c);
				break;	
	
			// クローズ系
			case Closer:
				onCloseRequest(c);
				break;

			default:
				break;
			}
			
			// 処理済みで取り除かれた場合はインデックスを戻す
			c = findById(index);
			if (c == null) {
				// Stepping back keeps the command that moved into this slot from being skipped.
				i--;
			}
		}
	}
	
	/**
	 * Passed to the view's onSource when a fetch stops early: Local from GetStrokeLoc, Socket from
	 * GetStrokeOpen and Http from GetStrokeClose.
	 */
	public enum Source {
		Socket,
		Http,
		Local,
	}
	
	public void requestContainerAct() {
		Command c = Command.create(CommandType.ContainerAct.ordinal());
		post(c);
	}

	public void requestAddSockData(byte[] data) {
		Command c = Command.create(CommandType.AddSockData.ordinal());
		c.addArg(data);
		post(c);
	}
	
	public void requestWriteCache(int width, byte[] response) {
		Command c = Command.create(CommandType.WriteCache.ordinal());
		c.addArg(Integer.valueOf(width));
		c.addArg(response);
		post(c);
	}
	
	public void requestWaitFunc(int width, CallbackHolder handler) {
		Command c = Command.create(CommandType.WaitFunc.ordinal());
		c.addArg(Integer.valueOf(width));
		c.callback = handler;
		post(c);
	}
	
	public void requestGetData(int serial_id, CallbackHolder handler) {
		Command c = Command.create(CommandType.GetData.ordinal());
		c.addArg(Integer.valueOf(serial_id));
		c.callback = handler;
		post(c);
	}
	
	public void requestRemoveData(int serial_id, CallbackHolder handler) {
		Command c = Command.create(CommandType.RemoveData.ordinal());
		c.addArg(Integer.valueOf(serial_id));
		c.callback = handler;
		post(c);
	}

	// ストローク取得 ---------------------------
	
	public void requestStrokeOpen(int numsStart, int numsEnd) {
		Command c = Command.create(CommandType.GetStrokeOpen.ordinal());
		c.addArg(Integer.valueOf(numsStart));
		c.addArg(Integer.valueOf(numsEnd));
		post(c);
		
		// endStrokeIdx is one field shared by all queued GetStrokeOpen tasks; onWriteCache
		// compares type-6 strokes with it, so a later request replaces the earlier end.
		endStrokeIdx = numsEnd;
	}
	
	public void requestStrokeClose(int numsEnd, String canvas_id) {
		Command c = Command.create(CommandType.GetStrokeClose.ordinal());
		c.addArg(Integer.valueOf(numsEnd));
		c.addArg(canvas_id);
		post(c);
	}

	public void requestStrokeLoc(int max, String canvas_id) {
		Command c = Command.create(CommandType.GetStrokeLoc.ordinal());
		
		c.addArg(Integer.valueOf(max));
		c.addArg(canvas_id);
		post(c);
	}
	
	// 終了コマンド
	public void requestClose(CallbackHolder arg) {
		Command c = Command.create(CommandType.Closer.ordinal());
		c.callback = arg;
		post(c);
	}

	/**
	 * Reads the 4 header bytes, then fields until the buffer is empty, each one an int tag, an int
	 * length and that many bytes.
	 */
	public PropertyBag parseResponse(byte[] response) {
		PropertyBag ret = new PropertyBag();

		// そして本文の取り出し
		SerialBuffer buffer = new SerialBuffer(response);
		buffer.switchMode(SerialBuffer.Mode.Read);
		
		// サービスID
		buffer.readByte();
		ret.putInt("func", buffer.readByte());
		
		// 返値ステータス
		buffer.readByte();
		ret.putInt("response", buffer.readByte());
		
		int numk = 0;
		
		// Payload
		while (buffer.remaining() != 0) {
			
			int type = buffer.readInt();
			int len = buffer.readInt();
			
			switch (type) {
			// Integer fields read exactly one int and do not use len.
			case 1852994675: ret.putInt("strn", buffer.readInt()); break;
			case 1668117870: ret.putInt("numc", buffer.readInt()); break;
			case 1936553326: ret.putInt("nums", buffer.readInt()); break;
			case 1920557420: ret.putInt("layr", buffer.readInt()); break;
			case 1836279154: ret.putInt("resm", buffer.readInt()); break;
			case 1836412528: ret.putInt("pnum", buffer.readInt()); break;
			case 1836412535: ret.putInt("wnum", buffer.readInt()); break;
			case 1701667182: ret.putString("name", new String(buffer.readBytes(len))); break;
			// Stroke blocks are stored as strk0, strk1 and so on in arrival order, and numk counts
			// them.
			case 1802663027: {
				byte[] b = buffer.readBytes(len);
				SerialBuffer os = new SerialBuffer(b);
				ret.putObject(String.format("strk%d", numk), os);
				numk++;
				}
				break;
			case 1953394019: {
				byte[] b = buffer.readBytes(len);
				SerialBuffer os = new SerialBuffer(b);
				ret.putObject("cmnt", os);
				}
				break;
				
			case 1684633460: {
				byte[] b = buffer.readBytes(len);
				String s = new String(b);
				ret.putString("twid", s);
			}
			break;

			// Unknown tags are skipped by their length, so later fields still line up.
			default: buffer.readBytes(len); break;
			}
		}

		// strk_cnt is set only when at least one stroke block was read.
		if (numk != 0) {
			ret.putInt("strk_cnt", numk);
		}
		
		return ret;
	}
}
