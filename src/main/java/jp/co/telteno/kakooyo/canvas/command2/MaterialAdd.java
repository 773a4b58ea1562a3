/*
 * Deletes a named material, both its record and its folder on disk, as an undoable op. Step 0
 * builds a MaterialTask by name and records it with the sheet's undo manager. Step 1 looks the
 * material up and keeps its category, the name from getNextName and its folder path; it then calls
 * deleteMaterialRec, whose callback removes the folder and moves step to 3. Step 3 reloads the
 * material panel only when the panel shows the same category, then selects the kept name and moves
 * step to 5. A failed lookup at any step makes execute return true, which ends the op.
 */
package jp.co.telteno.kakooyo.canvas.command2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.telteno.kakooyo.canvas.CanvasView;
import jp.co.telteno.kakooyo.canvas.edit.Sheet;
import jp.co.telteno.kakooyo.canvas.panel.PanelCtrl;
import jp.co.telteno.kakooyo.canvas.panel.material.PanelMaterial;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.LayerManager;
import jp.co.telteno.kakooyo.lib.PostedCallback;
import jp.co.telteno.kakooyo.lib.SerialBuffer;
import jp.co.telteno.kakooyo.model.MaterialLoader;

//素材追加操作
public class MaterialAdd extends CanvasOp {

    //素材のノード名
    public String materialName;

    //アセットの種類
    private MaterialLoader.Category materialType;

    //データを確保しているフォルダ
    private String folderPath;
    
    //ファイルロケーション
    private String filePath;

    /**
     * Only materialName is serialised; the category and paths are rebuilt at step 1 from the
     * stored item.
     */
    @Override
    public SerialBuffer save() {
        SerialBuffer ret = super.newPacket();
        ret.writeString(materialName);
        return ret;
    }

    @Override
    public void attach(CanvasView canvasView, int sheetIndex) {

        super.attach(canvasView, sheetIndex);

        // Assigned after super.attach, so any type code set there is replaced by 104.
        super.opType = 104;
    }

    @Override
    public void restore(SerialBuffer data) {

        super.readHeader(data);
        materialName = data.readString();
    }

    @Override
    public boolean execute(boolean isUndo) {

        boolean r = false;
        // Steps: 0 records state, 1 deletes, 2 waits, 3 refreshes the panel, 4 waits, 5 finishes.
        // Failures set r to true and break instead of returning.
        switch (super.step) {

            //素材の状態を記録
            case 0: {

                //情報を取得
                MaterialTask stateItem = new MaterialTask();
                stateItem.attach(getView(), super.canvasIndex);

                //情報の作成に失敗した
                if (!stateItem.loadByName(materialName)) {

                    r = true;
                    break;
                }

                //シートを取得
                Sheet sheet = getView().sheets.findSheetByOwnerId(super.canvasIndex);
                if (sheet == null) {

                    r = true;
                    break;
                }

                //登録
                sheet.undoManager.recordUndo(stateItem, !isUndo);
                stateItem.release();

                super.step++;
                break;
            }

            //レコードとファイルを削除
            case 1: {

                //ノード情報を取得
                MaterialLoader material = getDocument().materialLoader.findItem(materialName, null, LayerManager.FilterMode.None);
                // A name not found among all entries, hidden ones included under FilterMode.None,
                // ends the op without deleting.
                if (material == null) {

                    r = true;
                    break;
                }

                //種類を保持
                materialType = material.findCategory();
                // Taken before deleting and kept for panelManager.selectMaterial after the panel
                // reload.
                filePath = getDocument().materialLoader.getNextName(materialName, materialType, LayerManager.FilterMode.None);
                
                // Built as documentPath, separator, source folder, separator, material folder;
                // e.g. with separator '/', documentPath D, source folder S and folder F it becomes
                // D/S/F.
                folderPath = new StringBuffer(getActivity().documentPath)
                		//区切り文字
                		.append(File.separator)
                		//ソース種別名
                		.append(MaterialLoader.Source.values()[material.sourceIndex].folder)
                		//区切り文字
                		.append(File.separator)
                		//ノードのフォルダ名
                		.append(material.folder)
                		//文字列化する
                		.toString();

                List<String> names = new ArrayList<String>();
                names.add(materialName);

                // Step is 2 while the delete runs, and the completion callback moves it to 3.
                super.step++;

                // The folder is deleted only in the completion callback, after deleteMaterialRec has
                // finished with the record.
                getDocument().deleteMaterialRec(names, materialType, new CallbackHolder(null) {

                    @Override
                    public void handle(Object data) {

                        //素材フォルダを削除
                        FileUtil.deleteRecursive(folderPath);

                        //ステップを進める
                        ++step;
                    }

                });

                break;
            }

            //ステップ3
            case 3: {

                //パネルを検索
                PanelMaterial panel = (PanelMaterial)getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);

                //リストの属性を確認する
                if (panel.getList().materialType == materialType) {

                    // Reached only when the panel lists the deleted material's category; step is 4
                    // until the grid callback sets 5. Otherwise the op ends at once with r true.
                    super.step++;

                    PostedCallback postedCallback = new PostedCallback();
                    postedCallback.postCallback(getActivity().handler, new CallbackHolder(null) {

                        @Override
                        public void handle(Object data) {

                            //ノード情報をパネルに反映
                            PanelMaterial panel = (PanelMaterial)getView().getPanelCtrl().findPanel(PanelCtrl.PanelType.Material);
                            // Items are replaced before reload so the grid redraws without the
                            // removed material.
                            panel.getList().materials = getDocument().materialLoader.queryItems(materialType, LayerManager.FilterMode.None, null);

                            //リストを更新
                            panel.getList().getGrid().updateCellCount(new CallbackHolder(null) {

                                // Runs after the grid's cell count is updated, so the selection
                                // applies to the reloaded list.
                                @Override
                                public void handle(Object data) {

                                    //登録
									getView().panelManager.selectMaterial(materialType, filePath);

                                    //ステップを進める
                                    ++step;
                                }
                            });
                        }
                    });

                    r = false;
                } else
                    r = true;
                break;
            }

            //ステップ5
            case 5: {

                // Step 5 is reached only through the grid update callback.
                r = true;
                break;
            }
        }

        return r;
    }
}
