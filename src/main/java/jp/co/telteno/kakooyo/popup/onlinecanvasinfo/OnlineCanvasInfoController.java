/*
 * Declares the calls through which the canvas-info popup hands user actions to an implementing
 * object: closing, deleting, hearting, following, reporting, opening a player, and searching or
 * editing tags. The popup keeps its implementation only through a weak reference and calls these
 * methods from click and listener handlers.
 */
package jp.co.telteno.kakooyo.popup.onlinecanvasinfo;

import jp.co.telteno.kakooyo.lib.PropertyBag;
import jp.co.telteno.kakooyo.model.CanvasInfo;
import jp.co.telteno.kakooyo.model.UserInfo;
import jp.co.telteno.kakooyo.popup.tagtable.TagTable;
import jp.co.telteno.kakooyo.view.ReportProblemView;

public interface OnlineCanvasInfoController {

	public void onClose () ;

	public void deleteCanvas (CanvasInfo canvasInfo) ;

	public void heartCanvas (String canvasId) ;

	public void followUser (UserInfo userInfo) ;

	public void reportProblem (ReportProblemView reportProblemView, String target, String userId) ;

	public void showPlayer (String twId) ;

	public void searchTag (String tag) ;

	public void addTag (TagTable tagTable, String tag, String target) ;

	public void removeTag (TagTable tagTable, String tag, String target) ;

	public void sendReport (ReportProblemView view, boolean sendLog) ;

	public void submitReport (PropertyBag loginData) ;
}
