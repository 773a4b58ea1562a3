/*
 * Opens the app's database through the base manager of a view attached to a freshly launched
 * activity, and ensures its tables exist. Each test then saves lists of model objects into one
 * table and reads them back through query methods. The query methods filter by a name list and one
 * more value, and some of them take a sort choice. Delete methods take the same kinds of filters.
 * @Before and @After open and close the database around every test, so each test starts from a new
 * activity and view.
 */
package jp.co.telteno.kakooyo.db;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.os.Environment;

import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import jp.co.telteno.kakooyo.*;
import jp.co.telteno.kakooyo.lib.CallbackHolder;
import jp.co.telteno.kakooyo.model.*;
import standin.StandInServer;

/** The app's database, opened through the AppRoot of a view attached to a launched activity: each table saved, queried and deleted. */
@RunWith(RobolectricTestRunner.class)
public class KakooyoDatabaseTest {
	private ViewBase view;
	private final KakooyoDatabase db = new KakooyoDatabase();

	/**
	 * External storage is marked mounted before the activity launches, and the view is attached
	 * before the database is opened through its base manager.
	 */
	@Before
	public void open() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
		activity.setContentView(view = new ViewBase(activity, null));
		view.attach(activity);
		db.openDatabase(view.getBaseManager());
		assertTrue(db.ensureTables());
	}

	@After
	public void close() {
		db.closeDatabase();
		view.destroy();
	}

	/**
	 * Maps each row to one column value, in order, so a query's result can be compared with
	 * asList.
	 */
	private static <T> List<Object> rows(List<T> rows, Function<T, Object> column) {
		List<Object> values = new ArrayList<Object>();
		for (T row : rows) values.add(column.apply(row));
		return values;
	}

	@Test
	public void tablesAreMadeOnceInTheDocumentFolderAndBrushesKeepEachField() {
		assertEquals(view.getActivity().documentPath + "/kakooyo.db", db.dbPath);
		for (String table : asList("brush", "palette", "material", "canvas", "blockuser", "hearthist")) assertTrue(table, db.hasTable(table));
		List<BrushSettings3> brushes = new ArrayList<BrushSettings3>();
		for (int i = 1; i <= 3; i++) {
			BrushSettings3 brush = new BrushSettings3();
			brush.label = "b" + i; brush.size = 10 + i; brush.color = 200; brush.opacity = 80;
			brush.toolIndex = i == 1 ? 1 : 2; brush.imagePath = "m" + i; brush.alpha = i == 1 ? 3 : i - 1;
			brushes.add(brush);
		}
		// Saving b1 again with alpha 0 overwrites its row instead of adding one: b1 reads back
		// with alpha 0, and the next query still has three labels.
		db.saveBrushes(brushes);
		brushes.get(0).alpha = 0;
		db.saveBrushes(brushes.subList(0, 1));
		BrushSettings3 b1 = db.queryBrushes(null, null).get(0);
		assertEquals(asList("b1", 11, 200, 80, 1, "m1", 0), asList(b1.label, b1.size, b1.color, b1.opacity, b1.toolIndex, b1.imagePath, b1.alpha));
		// b1 matches by label, and b2 and b3, the two with toolIndex 2, come back too, so a row
		// matching either filter is returned.
		assertEquals(asList("b1", "b2", "b3"), rows(db.queryBrushes(asList("b1"), "2"), b -> b.label));
		// The label b1 and the imagePath m2 remove b1 and b2, leaving b3.
		db.deleteBrushes(asList("b1"), null, asList("m2"));
		assertEquals(asList("b3"), rows(db.queryBrushes(null, null), b -> b.label));
		db.deleteBrushes(null, "2", null);
		assertTrue(db.queryBrushes(null, null).isEmpty());
	}

	@Test
	public void palettesAndBlockUsersKeepTheirFields() {
		List<PaintState> palettes = new ArrayList<PaintState>();
		for (int i = 0; i < 3; i++) {
			PaintState palette = new PaintState();
			palette.name = "p" + i; palette.index = 2 - i;
			palette.applySettings(new RgbColor(10 * i, 20, 255));
			palettes.add(palette);
		}
		db.savePalettes(palettes);
		// p2 was saved with index 0 and comes back first, with its colour's channels (20, 20, 255)
		// and the hue computed when it was saved.
		PaintState p2 = db.queryPalettes(null).get(0);
		assertEquals(asList("p2", 20, 20, 255, palettes.get(2).getParams().hue), asList(p2.name, p2.getSettings().red, p2.getSettings().green, p2.getSettings().blue, p2.getParams().hue));
		db.deletePalettes(asList("p0", "p2"));
		// After p0 and p2 are deleted, asking for p0 and p1 finds only p1.
		assertEquals(asList("p1"), rows(db.queryPalettes(asList("p0", "p1")), p -> p.name));
		ErrorInfo blocked = new ErrorInfo();
		blocked.message = "blk1"; blocked.errorCode = 4; blocked.detail = "1001";
		db.saveBlockUsers(asList(blocked));
		assertEquals(asList("blk1"), rows(db.queryBlockUsers(null, "1001"), b -> b.message));
		// The name matches although 9999 does not, so here too either filter is enough.
		assertEquals(asList(4), rows(db.queryBlockUsers(asList("blk1"), "9999"), b -> b.errorCode));
		// Dropping and recreating the table leaves it empty.
		db.dropTable("blockuser");
		db.createBlockUserTable();
		assertTrue(db.queryBlockUsers(null, null).isEmpty());
	}

	/** The app's own heart job: each canvas hearted gets its own row in the history the next start reads. */
	@Test
	public void everyHeartGivenIsKeptInTheHistory() throws Exception {
		// The server's port and keystore come from system properties; it is stopped in finally, so
		// a failed assertion does not leave it running.
		StandInServer server = StandInServer.start(Integer.getInteger("standin.port"), System.getProperty("standin.keystore"));
		try {
			LinkedBlockingQueue<Object> done = new LinkedBlockingQueue<Object>();
			for (int i = 0; i < 2; i++) {
				view.getBaseManager().addHeart(String.valueOf(server.state.newCanvas().id), false, new CallbackHolder() { @Override public void handlePair(Object result, Object info) { done.add(result); } });
				// Each heart is awaited before the next is sent, so the rows are written in the
				// order given.
				assertEquals(ApiResult.ResultCode.Success, ((ApiResult) done.poll(15, TimeUnit.SECONDS)).code);
			}
		} finally {
			server.stop();
		}
		List<Notice> hearts = db.queryHearthHistories(null, null);
		// The two rows' messages read 1 and 2, in the order the hearts were given.
		assertEquals(asList("1", "2"), rows(hearts, h -> h.message));
		assertEquals(asList(hearts.get(1).title), rows(db.queryHearthHistories(null, "2"), h -> h.title));
		// The first row's title and the value 2 between them delete both rows.
		db.deleteHearthHistories(asList(hearts.get(0).title), "2");
		assertTrue(db.queryHearthHistories(null, null).isEmpty());
	}

	@Test
	public void materialsKeepTheirDateAndAreFoundByCategoryAndDeletedByStatus() {
		List<MaterialLoader> materials = new ArrayList<MaterialLoader>();
		for (int i = 0; i < 3; i++) {
			MaterialLoader material = new MaterialLoader();
			material.name = "mt" + i; material.modified = new Date(1700000000000L); material.sortOrder = 10 - i;
			material.categoryKey = (i == 0 ? MaterialLoader.Category.Background : MaterialLoader.Category.Stamp).key;
			material.sourceIndex = MaterialLoader.Source.Download.ordinal(); material.revision = i;
			material.iconName = "service" + i; material.folder = "sub" + i;
			materials.add(material);
		}
		db.saveMaterials(materials);
		List<MaterialLoader> stamps = db.queryMaterials(null, "stamp");
		// mt1 and mt2 are the stamps, with sortOrder 9 and 8; mt2 comes first, so lower sortOrder
		// sorts earlier, and mt0, a background, is left out.
		assertEquals(asList("mt2", "mt1"), rows(stamps, m -> m.name));
		MaterialLoader mt1 = stamps.get(1);
		assertEquals(asList(new Date(1700000000000L), 1, 1, "service1", "sub1", MaterialLoader.Category.Stamp), asList(mt1.modified, mt1.sourceIndex, mt1.revision, mt1.iconName, mt1.folder, mt1.findCategory()));
		// This removes mt0, whose iconName is service0, and mt2, leaving mt1.
		db.deleteMaterials(null, null, "service0", null, "2", null);
		assertEquals(asList("mt1"), rows(db.queryMaterials(null, null), m -> m.name));
		// All null filters delete every row.
		db.deleteMaterials(null, null, null, null, null, null);
		assertTrue(db.queryMaterials(null, null).isEmpty());
	}

	@Test
	public void canvasesKeepTheirSizesAndSortByDateOrTitle() {
		List<CanvasInfo> canvases = new ArrayList<CanvasInfo>();
		String[] titles = { "Sea", "Sky", "Seaside" };
		for (int i = 0; i < 3; i++) {
			CanvasInfo canvas = new CanvasInfo();
			canvas.id = "c" + i; canvas.title = titles[i]; canvas.typeId = i == 1 ? 2 : 0;
			canvas.createdAt = new Date(1700000000000L + i * 1000L);
			canvas.canvasSize.set(CanvasInfo.CanvasType.values()[canvas.typeId].canvasSize);
			canvas.canvasSizeDoubleDensity.set(CanvasInfo.CanvasType.values()[canvas.typeId].canvasSizeDoubleDensity);
			canvases.add(canvas);
		}
		db.saveCanvases(canvases);
		// Sort 0 puts the newest createdAt first: c2 was made 2000 ms after c0.
		assertEquals(asList("c2", "c1", "c0"), rows(db.queryCanvases(null, null, null, 0), c -> c.id));
		// Sort 2 orders the titles descending, and sort 3 ascending; the Sea filter keeps Sea and
		// Seaside but not Sky.
		assertEquals(asList("Sky", "Seaside", "Sea"), rows(db.queryCanvases(null, null, null, 2), c -> c.title));
		assertEquals(asList("Sea", "Seaside"), rows(db.queryCanvases(null, "Sea", null, 3), c -> c.title));
		CanvasInfo sky = db.queryCanvases(asList("c1"), null, null, 0).get(0);
		CanvasInfo.CanvasType type = CanvasInfo.CanvasType.values()[2];
		assertEquals(asList(canvases.get(1).createdAt, 2, type.canvasSize.width, type.canvasSizeDoubleDensity.height),
				asList(sky.createdAt, sky.typeId, sky.canvasSize.width, sky.canvasSizeDoubleDensity.height));
		// Seaside survives, so the title here is not matched as loosely as in the query; Sky, the
		// only canvas of type 2, is removed.
		db.deleteCanvases(null, "Sea", "2");
		assertEquals(asList("c2"), rows(db.queryCanvases(null, null, null, 0), c -> c.id));
	}
}
