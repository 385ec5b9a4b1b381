/*
 * A caller of the library: sets a request context for an account, uses the three local caches,
 * puts a few license rows into the database and reads them through LicenseConfigUtil.
 */
package kd.bos.license.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.roaringbitmap.RoaringBitmap;

import kd.bos.context.RequestContext;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheCld;
import kd.bos.license.service.cache.LicenseBitMapLocalCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseConfigLocalCache;
import kd.bos.license.service.cache.LicenseGrayLocalCache;
import kd.bos.license.util.LicenseConfigUtil;

public class LicenseExample {

	public static void main(String[] args) throws Exception {
		// Every cache call below is keyed by the account id in the thread's RequestContext;
		// LicenseCacheMrg builds its Redis keys from RequestContext.get().getAccountId(), so the
		// context must be set before any of them.
		RequestContext.set(new RequestContext("example"));

		// putBitMap then adds g2 beside the g1 that putAllBitMap stored, the merge LocalCacheTest
		// expects, so both keys can be read back.
		LicenseBitMapLocalCache.putAllBitMap(new HashMap<>(Map.of("g1", RoaringBitmap.bitmapOf(1, 2, 3))));
		LicenseBitMapLocalCache.putBitMap(Map.of("g2", RoaringBitmap.bitmapOf(7, 8)));
		LicenseBitMapLocalCache.putVersion("v1");
		// Results follow the requested order, with null for a key that was never put (as
		// LocalCacheTest checks), so this prints g2's bitmap {7,8}, then g1's {1,2,3}, then null
		// for g9, and version v1.
		System.out.println("bitmaps g2, g1, g9: " + LicenseBitMapLocalCache.getBitMap(List.of("g2", "g1", "g9"))
				+ ", version " + LicenseBitMapLocalCache.getVersion());

		LicenseConfigLocalCache.putCurrCtrlVersion("c1");
		LicenseConfigLocalCache.putLatestAppCtrlVersion("a2");
		System.out.println("current control version " + LicenseConfigLocalCache.getCurrCtrlVersion()
				+ ", latest app version " + LicenseConfigLocalCache.getLatestAppCtrlVersion());
		// clear() empties every version and config slot of this account, as LocalCacheTest checks,
		// so later users of this account start with nothing.
		LicenseConfigLocalCache.clear();

		LicenseGrayLocalCache.setImportedGrayLic(true);
		LicenseGrayLocalCache.putGrayFeatScheCld(Map.of("cloud1", new GrayFeatScheCld()));
		LicenseGrayLocalCache.putGrayFeatScheApp(Map.of("app1", new GrayFeatScheApp()));
		// This drops only the cloud-level gray entries, so clouds prints null while apps still
		// prints [app1].
		LicenseGrayLocalCache.removeAllGrayCloudInfo();
		System.out.println("gray imported " + LicenseGrayLocalCache.isImportedGrayLic() + ", clouds "
				+ LicenseGrayLocalCache.getGrayFeatScheCld() + ", apps " + LicenseGrayLocalCache.getGrayFeatScheApp().keySet());

		// g3 has no module, so the left join in LicenseCache.loadCtrlGroup yields "g3_null" for
		// key "BY". A and X give app A = "g1;g2" and key "AX" = "g1_m1;g2_m2".
		resetTables(new String[][] { { "g1", "A", "X", "m1" }, { "g2", "A", "X", "m2" }, { "g3", "B", "Y", null } });
		// The first call for this account finds nothing in Redis and reads the database;
		// LicenseConfigUtilTest expects each map to also hold the DATA_LOADED marker.
		System.out.println("current app config " + LicenseConfigUtil.getCurrAppConfig());
		System.out.println("latest app config " + LicenseConfigUtil.getLatestAppConfig());
		System.out.println("current license config " + LicenseConfigUtil.getCurrLicenseConfig());
		System.out.println("latest license config " + LicenseConfigUtil.getLatestLicenseConfig());
		// Single-key lookups return the joined value of one key, here "g1_m1;g2_m2" and "g3_null".
		System.out.println("current AX " + LicenseConfigUtil.getCurrLicenseConfig("AX")
				+ ", latest BY " + LicenseConfigUtil.getLatestLicenseConfig("BY"));
		// Redis is refilled after the calls above return, so this polls at most 100 times, 100 ms
		// apart (about 10 s), and prints null if no version appears by then.
		for (int i = 0; i < 100 && LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4CtrlGroup()) == null; i++) {
			Thread.sleep(100);
		}
		System.out.println("redis version of " + LicenseCacheMrg.getType4CtrlGroup() + ": "
				+ LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4CtrlGroup()));
	}

	/**
	 * Applies the schema and replaces the tables' rows; each row is group id, app id, object id
	 * and module number, the module number null for a row with no module.
	 */
	public static void resetTables(String[][] rows) throws Exception {
		// The same settings and defaults as DB.query, so these rows land in the database that
		// LicenseCache reads.
		try (Connection connection = DriverManager.getConnection(
				System.getProperty("db.url", "jdbc:postgresql://localhost:5432/license"),
				System.getProperty("db.user", "license"), System.getProperty("db.password", "license"));
				Statement statement = connection.createStatement();
				InputStream schema = LicenseExample.class.getResourceAsStream("/license-schema.sql");
				PreparedStatement group = connection.prepareStatement("insert into t_lic_licensegroupctrl values (?, ?, ?, ?)");
				PreparedStatement module = connection.prepareStatement("insert into t_lic_module values (?, ?) on conflict do nothing")) {
			// getResourceAsStream gives null when /license-schema.sql is not on the classpath, and
			// readAllBytes then throws NullPointerException.
			statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
			// Both tables are emptied so each call replaces the rows rather than adding to them;
			// an empty rows array leaves the group table empty, which makes loadCtrlGroup return
			// false.
			statement.execute("delete from t_lic_licensegroupctrl; delete from t_lic_module");
			for (String[] row : rows) {
				// The module id is derived from the number, e.g. "m1" gives "id_m1"; a null number
				// keeps fmoduleid null, so the join finds no module.
				String moduleId = row[3] == null ? null : "id_" + row[3];
				group.setString(1, row[0]);
				group.setString(2, row[1]);
				group.setString(3, row[2]);
				group.setString(4, moduleId);
				group.executeUpdate();
				// Only rows with a module get a t_lic_module row, and on conflict do nothing skips
				// an insert that would break a unique constraint rather than failing.
				if (moduleId != null) {
					module.setString(1, moduleId);
					module.setString(2, row[3]);
					module.executeUpdate();
				}
			}
		}
	}
}
