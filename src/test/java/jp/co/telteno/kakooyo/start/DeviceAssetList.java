package jp.co.telteno.kakooyo.start;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

/** AssetManager.list as on a device: the names directly inside the folder (Robolectric lists every file below it, so the preset brushes were never made); every test runs with it (robolectric.properties). */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class DeviceAssetList extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (String name : ShadowArscAssetManager10.nativeList(ptr, path)) names.add(name.split("/")[0]);
		return names.toArray(new String[0]);
	}
}
