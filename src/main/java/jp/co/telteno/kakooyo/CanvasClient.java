/*
 * Builds binary request packets for a canvas server, sends them over the connection held by an
 * AppRoot, and for some requests waits for the matching reply. Public request methods wrap their
 * arguments in a Command tagged with a CommandType ordinal and post it. process takes the command
 * returned by get(0) and hands it to the handler for that type. Each handler switches on cmd.step
 * and either finishes at once or advances the step and returns without finishing, so later process
 * calls drive it onward. Replies arrive through receiverJob callbacks, which dispatch the caller's
 * callback and then call finish.
 */
package jp.co.telteno.kakooyo;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.telteno.kakooyo.canvas.command.CanvasAction;
import jp.co.telteno.kakooyo.command.BaseSession;
import jp.co.telteno.kakooyo.command.Command;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.AccountInfo;

/**
 * Queues canvas requests and runs them one at a time through process. Each handler is a small
 * state machine driven by cmd.step.
 */
public class CanvasClient extends BaseSession {
	/**
	 * Held weakly, so session() returns null once the AppRoot has been collected, and every
	 * handler dereferences session() with no null check. If setSession was never called,
	 * sessionRef itself is null and session() throws.
	 */
	private WeakReference<AppRoot> sessionRef;

	private AppRoot session() {
		return sessionRef.get();
	}

	public void setSession(AppRoot session) {
		sessionRef = new WeakReference<AppRoot>(session);
	}

	/**
	 * Ordinals are stored in Command.type by the request methods and decoded again in process.
	 */
	private enum CommandType {
		/**
		 * Order matters only as a mapping: each request method stores ordinal() and process maps
		 * it back with values(), so SendActionFile is 0 and BlockUser is 10.
		 */
		SendActionFile, // アクションをファイルに保存
		JoinCanvas,     // キャンバスに入室
		GetCanvasInfo,  // キャンバスの情報を取得
		GetStroke,      // キャンバスのストロークを得る
		CanvasEnd,      // キャンバス編集終了
		SendAction,     // サーバに送信
		GetChat,        // チャット取得
		SendChat,       // チャット送信
		ExtendCanvas,   // キャンバスの延長
		Ping,           // 接続維持確認
		BlockUser,      // ユーザのブロック
	}

	/**
	 * Writes a serialized action to disk, with no connection-state check and no server traffic,
	 * then dispatches and finishes in the same step.
	 */
	private void sendActionFile(Command cmd) {
		switch (cmd.step) {
		case 0:
			String canvasId = (String) cmd.getArg(0);
			CanvasAction action = (CanvasAction) cmd.getArg(1);
			// For example, canvasId "123" gives <documentPath>/canvas/123/action.tmp.
			StringBuffer buffer = new StringBuffer(session().getActivity().documentPath).append(File.separator)
					.append("canvas").append(File.separator).append(canvasId).append(File.separator).append("action.tmp");
			// For example, if serialize or saveToFile throws, the dispatch and finish below are
			// not reached.
			SerialBuffer b = action.serialize();
			b.saveToFile(buffer.toString(), true);
			
			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}
			
			finish(cmd); // コマンド完了
			break;
		}
	}
	
	
	/**
	 * Step 0 sends the request, and step 1 registers a wait for the reply. Step 2 matches no case,
	 * so any process call at that step does nothing until a receiver callback calls finish.
	 */
	private void joinCanvas(Command cmd) {
		switch (cmd.step) {
		case 0:
			// Every network handler uses this same guard: a live connection, isLoading true and
			// active false. If the guard fails, the caller gets dispatchWith(null) and the command
			// is finished without anything being sent.
			if (session().session != null && session().isLoading == true && session().active == false) {
				AccountInfo ai = session().accountManager;

				// Every request here starts with the same four-byte header: 0x01, a per-request
				// function code (0x02 here), 0x1 and 0. The body is a series of tagged fields,
				// each an int tag, an int byte length and the value.
				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x02);
				sb.writeByte(0x1);
				sb.writeByte(0);

				String canvasId = (String) cmd.getArg(0);
				int joinMode = (Integer) cmd.getArg(1);
				int maxPlayers = (Integer) cmd.getArg(2);
				int maxWatchers = (Integer) cmd.getArg(3);
				String userName = (String) cmd.getArg(4);

				// canvasId must parse as a decimal int. "42" is written as the tag, length 4, then
				// 42. A non-numeric id throws NumberFormatException out of process.
				sb.writeInt(0x64697663);
				sb.writeInt(4);
				sb.writeInt(Integer.valueOf(canvasId));

				// Optional fields are left out entirely when null. The tag is followed by whatever
				// writeString emits; no explicit length int is written here.
				if (ai.twitterId != null) {
					sb.writeInt(0x64697575);
					sb.writeString(ai.twitterId);
				}

				sb.writeInt(0x65707974);
				sb.writeInt(1);
				// joinMode and maxPlayers are declared as one-byte fields and maxWatchers as two
				// bytes, so the int arguments are written into those widths.
				sb.writeByte(joinMode);

				sb.writeInt(0x78616d70);
				sb.writeInt(1);
				sb.writeByte(maxPlayers);

				sb.writeInt(0x78616d77);
				sb.writeInt(2);
				sb.writeShort(maxWatchers);

				if (userName != null) {
					sb.writeInt(0x656d616e);
					sb.writeString(userName);
				}

				// Every message closes with this tag and a zero length, which ends the field list.
				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				// Switching to read mode lets readRemaining return the bytes written so far.
				sb.switchMode(SerialBuffer.Mode.Read);

				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
					// The command is left unfinished so it stays at the head. The next process
					// then runs step 1 to wait for the reply.
					cmd.step++;
					break;
				} else {
					if (cmd.callback != null) {
						cmd.callback.dispatchWith((Object) null);
					}
				}
			} else {
				if (cmd.callback != null) {
					cmd.callback.dispatchWith((Object) null);
				}
			}

			finish(cmd); // コマンド完了
			break;

		// The step is bumped before the wait is registered. Later process calls then land on step
		// 2, which has no case, so they cannot register a second wait.
		case 1:
			cmd.step++;
			// The wait key 0x02 matches the function code in the header of the step-0 request.
			session().receiverJob.requestWaitFunc(0x02, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int pid, Object userData) {
					final Command c = (Command) userData;

					// A pid of 0 is treated as no reply, and the callback gets null. A nonzero pid
					// is stored in c.data so the later removal uses the same id.
					if (pid != 0) {
						c.data.putInt("serial_id", pid);
						// 返答待ち
						session().receiverJob.requestGetData(pid, new CallbackHolder(userData) {
							@Override
							public void handlePair(Object underlyingResult,
									Object userData) {
								Command c = (Command) userData;

								// On success, the parsed PropertyBag goes to the caller first. The
								// stored reply is then removed, and only that removal's callback
								// finishes the command. The return keeps the trailing finish from
								// running a second time.
								if (underlyingResult != null) {
									byte[] data = (byte[]) underlyingResult;
									PropertyBag settings = session().receiverJob.parseResponse(data);
									if (c.callback != null) {
										c.callback.dispatchWith(settings);
									}

									int serialId = c.data.getInt("serial_id");
									session().receiverJob.requestRemoveData(serialId, new CallbackHolder(c) {
										@Override
										public void handle(Object userData) {
											Command c = (Command) userData;
											// コマンド完了
											finish(c);
										}
									});

									return;
								} else {
									if (c.callback != null) {
										c.callback.dispatchWith((Object) null);
									}
								}

								// コマンド完了
								finish(c);
							}
						});

						// Returning leaves finishing to the nested callbacks. Falling through
						// would finish the command while the reply is still pending.
						return;
					} else {
						if (c.callback != null) {
							c.callback.dispatchWith((Object) null);
						}
					}

					// コマンド完了
					finish(c);
				}
			});
			break;
		}
	}
	
	/**
	 * キャンバス情報
	 * @param cmd
	 */
	private void getCanvasInfo(Command cmd) {
		// Follows the same three-step flow as joinCanvas, using function code 0x05 and a
		// header-only request. The reply reaches the callback parsed into a PropertyBag.
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {
				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x05);
				sb.writeByte(0x1);
				sb.writeByte(0);
				sb.switchMode(SerialBuffer.Mode.Read);

				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
					cmd.step++;
					break;
				} else {
					if (cmd.callback != null) {
						cmd.callback.dispatchWith((Object) null);
					}
				}
			} else {
				if (cmd.callback != null) {
					cmd.callback.dispatchWith((Object) null);
				}
			}

			finish(cmd); // コマンド完了
			break;

		case 1:
			cmd.step++;
			session().receiverJob.requestWaitFunc(0x05, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int pid, Object userData) {
					final Command c = (Command) userData;

					if (pid != 0) {
						c.data.putInt("serial_id", pid);
						// 返答待ち
						session().receiverJob.requestGetData(pid, new CallbackHolder(userData) {
							@Override
							public void handlePair(Object underlyingResult,
									Object userData) {
								Command c = (Command) userData;

								if (underlyingResult != null) {
									byte[] data = (byte[]) underlyingResult;
									PropertyBag settings = session().receiverJob.parseResponse(data);
									if (c.callback != null) {
										c.callback.dispatchWith(settings);
									}

									int serialId = c.data.getInt("serial_id");
									session().receiverJob.requestRemoveData(serialId, new CallbackHolder(c) {
										@Override
										public void handle(Object userData) {
											Command c = (Command) userData;
											// コマンド完了
											finish(c);
										}
									});

									return;
								} else {
									if (c.callback != null) {
										c.callback.dispatchWith((Object) null);
									}
								}

								// コマンド完了
								finish(c);
							}
						});

						return;
					} else {
						if (c.callback != null) {
							c.callback.dispatchWith((Object) null);
						}
					}

					// コマンド完了
					finish(c);
				}
			});
			break;
		}
	}

	
	/**
	 * キャンバスのストロークを得る
	 * @param cmd
	 */
	private void getStroke(Command cmd) {
		// The request is sent without waiting for a reply. dispatch is called with no result
		// whether or not the guard passed, so the callback cannot tell whether anything was sent.
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {
				int fromId = (Integer) cmd.getArg(0);
				int toId = (Integer) cmd.getArg(1);

				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x06);
				sb.writeByte(0x1);
				sb.writeByte(0);

				// fromId and the second argument each go out as 4-byte fields. requestStroke
				// passes its count as that second value, so requestStroke(100, 20, cb) sends 100
				// and 20.
				sb.writeInt(0x7473666f);
				sb.writeInt(4);
				sb.writeInt(fromId);

				sb.writeInt(0x746d696c);
				sb.writeInt(4);
				sb.writeInt(toId);

				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				sb.switchMode(SerialBuffer.Mode.Read);

				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
				}
			}

			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}
			finish(cmd); // コマンド完了
			break;
		}
	}
	
	/**
	 * Sends only the header and terminator under code 0x0a, without waiting for a reply. The
	 * callback is dispatched unconditionally.
	 */
	private void canvasEnd(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {
				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x0a);
				sb.writeByte(0x1);
				sb.writeByte(0);

				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				sb.switchMode(SerialBuffer.Mode.Read);
				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
				}
			}

			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}

			finish(cmd); // コマンド完了
			break;
		}
	}

	/**
	 * Wraps an already serialized CanvasAction in a code 0x03 request and does not wait for a
	 * reply.
	 */
	private void sendAction(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {
				CanvasAction action = (CanvasAction) cmd.getArg(0);
				
				SerialBuffer acsb = action.serialize();

				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x03);
				sb.writeByte(0x1);
				sb.writeByte(0);
				
				// Actions of type 21 or 39 get an extra 4-byte field holding 1 ahead of the action
				// body; other types leave it out.
				if (action.type == 21 || action.type == 39) {
					sb.writeInt(0x7661656c);
					sb.writeInt(4);
					sb.writeInt(0x00000001);
				}
				
				// Unlike the other fields, this tag is followed directly by the action's
				// serialized bytes with no length int. The body's extent is therefore defined only
				// by CanvasAction's own format.
				sb.writeInt(0x6b727473);
				// serialize returns a buffer in write state, so it is switched to read mode before
				// readRemaining copies its bytes in.
				acsb.switchMode(SerialBuffer.Mode.Read);
				sb.writeBytes(acsb.readRemaining());

				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				sb.switchMode(SerialBuffer.Mode.Read);
				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
				}
			}

			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}

			finish(cmd); // コマンド完了
			break;
		}
	}

	/**
	 * Follows the same three-step flow as joinCanvas, using code 0x0e. The difference is that the
	 * callback receives the raw reply bytes instead of a parsed PropertyBag.
	 */
	private void getChat(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {
				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x0e);
				sb.writeByte(0x1);
				sb.writeByte(0);

				int fromId = (Integer) cmd.getArg(0);
				int toId = (Integer) cmd.getArg(1);

				sb.writeInt(0x7473666f);
				sb.writeInt(4);
				sb.writeInt(fromId);

				sb.writeInt(0x746d696c);
				sb.writeInt(4);
				sb.writeInt(toId);

				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				sb.switchMode(SerialBuffer.Mode.Read);

				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
					cmd.step++;
					break;
				} else {
					if (cmd.callback != null) {
						cmd.callback.dispatchWith((Object) null);
					}
				}
			} else {
				if (cmd.callback != null) {
					cmd.callback.dispatchWith((Object) null);
				}
			}

			finish(cmd); // コマンド完了
			break;

		case 1:
			cmd.step++;
			session().receiverJob.requestWaitFunc(0x0e, new CallbackHolder(cmd) {
				@Override
				public void handleCode(int pid, Object userData) {
					final Command c = (Command) userData;
					// 返答待ち

					if (pid != 0) {
						c.data.putInt("serial_id", pid);
						session().receiverJob.requestGetData(pid, new CallbackHolder(userData) {
							@Override
							public void handlePair(Object underlyingResult, Object userData) {
								Command c = (Command) userData;

								if (underlyingResult != null) {
									byte[] data = (byte[]) underlyingResult;
									if (c.callback != null) {
										// The byte[] is passed as is, and parsing is left to the
										// caller.
										c.callback.dispatchWith(data);
									}

									int serialId = c.data.getInt("serial_id");
									session().receiverJob.requestRemoveData(serialId, new CallbackHolder(c) {
										@Override
										public void handle(Object userData) {
											Command c = (Command) userData;
											
											// コマンド完了
											finish(c);
										}
									});

									return;
								} else {
									if (c.callback != null) {
										c.callback.dispatchWith((Object) null);
									}
								}

								// コマンド完了
								finish(c);
							}
						});

						return;
					} else {
						if (c.callback != null) {
							c.callback.dispatchWith((Object) null);
						}
					}

					// コマンド完了
					finish(c);
				}
			});
			break;
		}
	}

	/**
	 * Sends the chat text as UTF-8 and does not wait for a reply.
	 */
	private void sendChat(Command cmd) {
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {
				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x0c);
				sb.writeByte(0x1);
				sb.writeByte(0);

				String text = (String) cmd.getArg(0);
				byte[] data = null;
				// A null message makes getBytes throw NullPointerException. The catch swallows it,
				// leaving data null.
				try {
					data = text.getBytes("UTF-8");
				} catch (Exception e) {
				}

				// When data is null, the callback is dispatched and the command finished here. The
				// break exits the switch, so the shared dispatch and finish below do not run a
				// second time.
				if (data == null) {
					if (cmd.callback != null) {
						cmd.callback.dispatch();
					}

					finish(cmd); // コマンド完了
					break;
				}

				sb.writeInt(0x746e6d63);
				// The length field is the UTF-8 byte count, not the character count. For example,
				// "あい" is 2 characters but 6 bytes, so 6 is written.
				sb.writeInt(data.length);
				sb.writeBytes(data);

				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				sb.switchMode(SerialBuffer.Mode.Read);

				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
				}
			}

			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}

			finish(cmd); // コマンド完了
			break;
		}
	}

	/**
	 * キャンバス時間の延長
	 * @param cmd
	 */
	private void extendCanvas(Command cmd) {
		// Sends the minutes to add as a 4-byte field under code 0x0f. No reply is awaited, and the
		// callback runs even when the guard fails.
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {
				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x0f);
				sb.writeByte(0x1);
				sb.writeByte(0);

				int mins = (Integer) cmd.getArg(0); // 追加する時間
				sb.writeInt(0x736e696d);
				sb.writeInt(4);
				sb.writeInt(mins);

				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				sb.switchMode(SerialBuffer.Mode.Read);
				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
				}
			}

			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}

			finish(cmd); // コマンド完了
			break;
		}
	}

	/**
	 * セッション維持
	 * @param cmd
	 */
	private void ping(Command cmd) {
		// Sends only the header and terminator under code 0x11. The callback is dispatched whether
		// or not the packet went out.
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {

				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x11);
				sb.writeByte(0x1);
				sb.writeByte(0);

				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				sb.switchMode(SerialBuffer.Mode.Read);
				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
				}
			}

			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}

			finish(cmd); // コマンド完了
			break;
		}
	}

	/**
	 * ユーザのブロック
	 * @param cmd
	 */
	private void blockUser(Command cmd) {
		// Sends code 0x13. A null fbuid sends a request with no id field rather than failing.
		switch (cmd.step) {
		case 0:
			if (session().session != null && session().isLoading == true && session().active == false) {
				SerialBuffer sb = new SerialBuffer();
				sb.writeByte(0x01);
				sb.writeByte(0x13);
				sb.writeByte(0x1);
				sb.writeByte(0);
				
				String fbuid = (String) cmd.getArg(0);
				if (fbuid != null) {
					sb.writeInt(0x64697774);
					sb.writeString(fbuid);
				}

				sb.writeInt(0x6b686365);
				sb.writeInt(0);

				sb.switchMode(SerialBuffer.Mode.Read);
				byte[] b = sb.readRemaining();
				if (b != null && b.length > 0) {
					session().session.send((byte) 0x2, true, b);
				}
			}

			if (cmd.callback != null) {
				cmd.callback.dispatch();
			}

			finish(cmd); // コマンド完了
			break;
		}
	}

	@Override
	public void process() {
		// When get(0) returns null, nothing runs.
		Command cmd = get(0);

		if (cmd != null) {
			// cmd.type holds the ordinal stored by a request method. A value outside 0..10 would
			// throw ArrayIndexOutOfBoundsException here.
			CommandType type = CommandType.values()[cmd.type];

			switch (type) {
			case SendActionFile:
				sendActionFile(cmd);
				break;
			case JoinCanvas:
				joinCanvas(cmd);
				break;
			case GetCanvasInfo:
				getCanvasInfo(cmd);
				break;
			case GetStroke:
				getStroke(cmd);
				break;
			case CanvasEnd:
				canvasEnd(cmd);
				break;
			case SendAction:
				sendAction(cmd);
				break;
			case GetChat:
				getChat(cmd);
				break;
			case SendChat:
				sendChat(cmd);
				break;
			case ExtendCanvas:
				extendCanvas(cmd);
				break;
			case Ping:
				ping(cmd);
				break;
			case BlockUser:
				blockUser(cmd);
				break;
			}
		}
	}

	/**
	 * キャンバスのストロークを得る
	 * @param fromId
	 * @param count
	 * @param callback
	 */
	public void requestStroke(int fromId, int count, CallbackHolder callback) {
		// Request methods only build and post the command, and nothing is sent until process
		// handles it. Arguments must be added in the order the handler reads them with getArg.
		Command cmd = Command.create(CommandType.GetStroke.ordinal());
		cmd.addArg(Integer.valueOf(fromId));
		cmd.addArg(Integer.valueOf(count));
		cmd.callback = callback;

		post(cmd);
	}

	/**
	 * キャンバス時間の延長
	 * @param minute
	 * @param callback
	 */
	public void requestExtendCanvas(int minute, CallbackHolder callback) {
		// The minute value is sent unchanged as the 4-byte field read by extendCanvas.
		Command cmd = Command.create(CommandType.ExtendCanvas.ordinal());
		cmd.addArg(Integer.valueOf(minute));
		cmd.callback = callback;

		post(cmd);
	}
	
	/**
	 * キャンバスに入室
	 * @param canvasId
	 * @param joinMode
	 * @param maxPlayers
	 * @param maxWatchers
	 * @param userName
	 * @param callback
	 */
	public void requestJoinCanvas(String canvasId, int joinMode, int maxPlayers, int maxWatchers, String userName, CallbackHolder callback) {
		// The five arguments go in the order joinCanvas reads them. userName may be null, which
		// leaves its field out.
		Command cmd = Command.create(CommandType.JoinCanvas.ordinal());
		cmd.addArg(canvasId);
		cmd.addArg(Integer.valueOf(joinMode));
		cmd.addArg(Integer.valueOf(maxPlayers));
		cmd.addArg(Integer.valueOf(maxWatchers));
		cmd.addArg(userName);
		cmd.callback = callback;
		post(cmd);
	}
	
	/**
	 * アクションをファイルに保存
	 * @param canvasId
	 * @param action
	 * @param callback
	 */
	public void requestSendActionFile(String canvasId, CanvasAction action, CallbackHolder callback) {
		// The handler writes to action.tmp in a per-canvas directory under the activity's
		// documentPath. A later save for the same canvasId uses the same path.
		Command cmd = Command.create(CommandType.SendActionFile.ordinal());
		cmd.addArg(canvasId);
		cmd.addArg(action);
		cmd.callback = callback;
		post(cmd);
	}
	
	/**
	 * チャットを送信
	 * @param message
	 * @param callback
	 */
	public void requestSendChat(String message, CallbackHolder callback) {
		// A null message still reaches the handler, where it ends in dispatch with nothing sent.
		Command cmd = Command.create(CommandType.SendChat.ordinal());
		cmd.addArg(message);
		cmd.callback = callback;

		post(cmd);
	}

	/**
	 * アクションをサーバに送信
	 * @param action
	 * @param callback
	 */
	public void requestSendAction(CanvasAction action, CallbackHolder callback) {
		// action must be non-null once the guard passes, because sendAction calls serialize and
		// reads type on it.
		Command cmd = Command.create(CommandType.SendAction.ordinal());
		cmd.addArg(action);
		cmd.callback = callback;

		post(cmd);
	}
	
	/**
	 * キャンバスの情報を取得
	 * @param callback
	 */
	public void requestCanvasInfo(CallbackHolder callback) {
		// The result arrives through dispatchWith as a PropertyBag, or as null on any failure
		// path.
		Command cmd = Command.create(CommandType.GetCanvasInfo.ordinal());
		cmd.callback = callback;

		post(cmd);
	}

	/**
	 * チャットを取得
	 * @param fromId
	 * @param count
	 * @param callback
	 */
	public void requestChat(int fromId, int count, CallbackHolder callback) {
		// The result arrives as the raw reply bytes, or as null if the guard fails or no reply is
		// found.
		Command cmd = Command.create(CommandType.GetChat.ordinal());
		cmd.addArg(Integer.valueOf(fromId));
		cmd.addArg(Integer.valueOf(count));
		cmd.callback = callback;

		post(cmd);
	}
	
	/**
	 * ユーザをブロック
	 * @param fbuid
	 * @param callback
	 */
	public void requestBlockUser(String fbuid, CallbackHolder callback) {
		// The handler sends fbuid under its own tag only when it is non-null.
		Command cmd = Command.create(CommandType.BlockUser.ordinal());
		cmd.addArg(fbuid);
		cmd.callback = callback;

		post(cmd);
	}
	
	/**
	 * キャンバスの終了
	 * @param callback
	 */
	public void requestCanvasEnd(CallbackHolder callback) {
		// The callback fires with no result once the handler has run, whether or not the packet
		// was sent.
		Command cmd = Command.create(CommandType.CanvasEnd.ordinal());
		cmd.callback = callback;

		post(cmd);
	}
	
	/**
	 * Ping
	 * @param callback
	 */
	public void requestPing(CallbackHolder callback) {
		// As with the other send-only requests, the callback fires even when the guard fails.
		Command cmd = Command.create(CommandType.Ping.ordinal());
		cmd.callback = callback;

		post(cmd);
	}
	
}
