/*
 * Describes one material (stamp, background, accessory or effect) held in one of several storage
 * places, and reads its material.js settings into a property bag. openStream resolves a file name
 * either to the bundled assets or to a folder under the app's external files directory, chosen by
 * sourceIndex. loadMaterial reads material.js through openStream and parses it with JsonStore. For
 * stamp materials it then copies the recognised keys from the root object into properties.
 */
package jp.co.telteno.kakooyo.model;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import jp.co.telteno.kakooyo.R;
import jp.co.telteno.kakooyo.lib.FileUtil;
import jp.co.telteno.kakooyo.lib.PropertyBag;

//
// マテリアルの取得結果
//

public class MaterialLoader {
    public static final FloatSize defaultSize = new FloatSize(120, 120);

    /**
     * Kinds of material; key is matched against categoryKey and labelRes is a string resource for
     * the label. Max is a sentinel whose ordinal bounds the search in findCategory, so it is never
     * matched.
     */
    public enum Category {
        Stamp("stamp", R.string.label_stamp),               // スタンプ
        Background("background", R.string.label_background), // 背景
        Accessory("accessory", R.string.label_accessory),   // アクセサリ
        Effect("effect", R.string.label_effect),            // 効果
        Max(null, 0),
        ;

        public String key;
        public int labelRes;

        Category(String key, int labelRes) {
            this.key = key;
            this.labelRes = labelRes;
        }
    }

    // マテリアルの取得場所
    public enum Source {
        /**
         * folder is a directory name: an asset folder for PreIn, and a subfolder of the external
         * files directory for the other sources.
         */
        PreIn("material"),          // 同梱マテリアル
        Download("download"),       // ダウンロードしたマテリアル
        CameraRoll("cameraroll"),   // カメラロールインポートしたマテリアル
        Cache("material_cache"),    // キャッシュフォルダのマテリアル
        ;

        public String folder;

        private Source(String s) {
            folder = s;
        }
    }

    /**
     * Must be a valid Source ordinal, since openStream indexes Source.values() with it unchecked.
     */
    public int sourceIndex;                         // マテリアルの取得元 (Sourceの序数)
    public Date modified;
    public String label;
    public String thumbnail;
    public String name;
    public String path;
    public String checksum;
    public int sortOrder;
    public String iconName;
    public String colorName;
    public int pageCount;
    public int revision;
    public String categoryKey;                  // 種別キー
    /**
     * Last directory level before the file name in openStream's paths.
     */
    public String folder;                       // ディレクトリ名

    public String shape;

    // スタンプの設定
    public PropertyBag properties = new PropertyBag();

    public MaterialLoader() {
    }

    /**
     * Linear search over the real categories; returns null when categoryKey is null or matches
     * none, e.g. categoryKey "stamp" gives Stamp.
     */
    public Category findCategory() {
        for (int i = 0; i < Category.Max.ordinal(); i++) {
            Category category = Category.values()[i];
            if (category.key.equals(categoryKey)) {
                return category;
            }
        }

        return null;
    }

    /**
     * Returns null when context or fileName is null, when the asset cannot be opened, or when the
     * file does not exist; the caller owns any returned stream and must close it.
     */
    public InputStream openStream(Context context, String fileName) {
        InputStream stream = null;

        if (fileName == null || context == null) {
            return stream;
        }

        StringBuffer buf;

        switch (Source.values()[sourceIndex]) {
            case PreIn:
                AssetManager mgr = context.getResources().getAssets();
                // Asset paths are relative to the assets root, e.g. folder abc and material.js
                // give abc/material.js.
                buf = new StringBuffer(folder).append(File.separator).append(fileName);
                try {
                    stream = mgr.open(buf.toString());
                } catch (Exception e) {
                }
                break;
            default:
                // Builds externalFilesDir/sourceFolder/folder/fileName, e.g. a Download material
                // in folder abc gives .../download/abc/material.js.
                buf = new StringBuffer(FileUtil.getExternalFilesDirPath(context)).append(File.separator).
                        append(Source.values()[sourceIndex].folder).append(File.separator).append(folder).append(File.separator).append(fileName);
                try {
                    String path = buf.toString();
                    File file = new File(path);
                    // The existence check turns a missing file into a null result instead of an
                    // exception.
                    if (file.exists()) {
                        stream = new FileInputStream(path);
                    }
                } catch (Exception e) {
                }
                break;
        }

        return stream;
    }

    // マテリアルの読み込み
    public void loadMaterial(Context context) {
        // Cleared first so a failed or non-stamp load leaves no settings from an earlier call.
        properties.clear();

        StringBuffer buf = new StringBuffer();
        InputStream stream = null;
        InputStreamReader sr = null;
        BufferedReader reader = null;
        try {
            stream = openStream(context, "material.js");
            if (stream != null) {
                sr = new InputStreamReader(stream, "UTF-8");
                reader = new BufferedReader(sr);
                while (true) {
                    // Lines are joined without separators, so the JSON must not depend on line
                    // breaks, such as inside string values.
                    String w = reader.readLine();
                    if (w == null) {
                        break;
                    }
                    buf.append(w);
                }
                reader.close();
                sr.close();
                stream.close();
            }
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (sr != null) {
                    sr.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e2) {
            }
        }

        // An empty buffer means the file was missing, unreadable or empty; properties then stays
        // empty.
        if (buf.length() == 0) {
            return;
        }
        JsonStore json = new JsonStore(buf.toString());
        // The settings must sit in a "root" object at the top level; otherwise, as for a file that
        // is not JSON (a damaged download), nothing is loaded.
        if (json.getJson() == null || !json.has("root")) {
            return;
        }
        // Still needed after has: a root that is not an object makes getObject return null.
        JsonStore root = json.getObject("root");
        if (root == null) {
            return;
        }

        Category category = findCategory();

        // Only stamp materials carry settings; every other category returns with properties left
        // empty.
        switch (category) {
            case Stamp:
                do {
                    // Each key is copied only when present, so absent keys stay absent in
                    // properties rather than becoming 0; Name and TiltStampId are strings, all
                    // others ints.
                    if (root.has("Name")) properties.putString("Name", root.getString("Name"));
                    if (root.has("Type")) properties.putInt("Type", root.getInt("Type"));
                    if (root.has("IriNuki")) properties.putInt("IriNuki", root.getInt("IriNuki"));
                    if (root.has("PressSize")) properties.putInt("PressSize", root.getInt("PressSize"));
                    if (root.has("PressOpaque")) properties.putInt("PressOpaque", root.getInt("PressOpaque"));
                    if (root.has("MinWidth")) properties.putInt("MinWidth", root.getInt("MinWidth"));
                    if (root.has("ApplyFore")) properties.putInt("ApplyFore", root.getInt("ApplyFore"));
                    if (root.has("BrushInterval")) properties.putInt("BrushInterval", root.getInt("BrushInterval"));
                    if (root.has("BrushAlong")) properties.putInt("BrushAlong", root.getInt("BrushAlong"));
                    if (root.has("BrushRandom")) properties.putInt("BrushRandom", root.getInt("BrushRandom"));
                    if (root.has("ScatterStrength")) properties.putInt("ScatterStrength", root.getInt("ScatterStrength"));
                    if (root.has("ParticleSize")) properties.putInt("ParticleSize", root.getInt("ParticleSize"));
                    if (root.has("ParticleRandom")) properties.putInt("ParticleRandom", root.getInt("ParticleRandom"));
                    if (root.has("ParticleOpaque")) properties.putInt("ParticleOpaque", root.getInt("ParticleOpaque"));
                    if (root.has("Hidden")) properties.putInt("Hidden", root.getInt("Hidden"));
                    if (root.has("DefaultSize")) properties.putInt("DefaultSize", root.getInt("DefaultSize"));
                    if (root.has("TiltStampId")) properties.putString("TiltStampId", root.getString("TiltStampId"));
                    if (root.has("IriNukiType")) properties.putInt("IriNukiType", root.getInt("IriNukiType"));
                    if (root.has("MinPress")) properties.putInt("MinPress", root.getInt("MinPress"));
                    if (root.has("Iri")) properties.putInt("Iri", root.getInt("Iri"));
                    if (root.has("Nuki")) properties.putInt("Nuki", root.getInt("Nuki"));
                } while (false);
                break;
            default:
                return;
        }
    }
}
