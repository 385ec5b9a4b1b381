/*
 * Tests of the three local caches, each run under a fresh random account. They cover bitmap
 * merging and ordered reads, concurrent merges into one account, isolation between accounts, the
 * separate version and config slots of the config cache, and which entries each gray-cache clear
 * or removal drops.
 */
package kd.bos.license.service.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.roaringbitmap.RoaringBitmap;

import kd.bos.context.RequestContext;
import kd.bos.license.pojo.gray.GrayFeatScheApp;
import kd.bos.license.pojo.gray.GrayFeatScheCld;
import kd.bos.license.pojo.gray.GrayFeatScheObj;
import kd.bos.license.pojo.gray.GrayFeature;

class LocalCacheTest {

	@BeforeEach
	void newAccount() {
		// Entries are kept per account, as accountsDoNotSeeEachOther checks, so a new random
		// account keeps each test from seeing what an earlier one put.
		RequestContext.set(new RequestContext(UUID.randomUUID().toString()));
	}

	@Test
	void bitMapCacheMergesAndReadsInOrder() {
		RoaringBitmap a = RoaringBitmap.bitmapOf(1), b = RoaringBitmap.bitmapOf(2), c = RoaringBitmap.bitmapOf(3);
		// With no map stored yet for the account the result is an empty list, unlike the
		// null-per-missing-key list once a map exists.
		assertEquals(List.of(), LicenseBitMapLocalCache.getBitMap(List.of("a")));
		LicenseBitMapLocalCache.putAllBitMap(new HashMap<>(Map.of("a", a, "b", b)));
		// Merging replaces an existing key's bitmap (b becomes c) and keeps the keys it does not
		// name (a).
		LicenseBitMapLocalCache.putBitMap(Map.of("b", c));
		assertEquals(Map.of("a", a, "b", c), LicenseBitMapLocalCache.getAllBitMap());
		// One element per requested key, in request order, null for unknown x; Arrays.asList is
		// used because List.of rejects null.
		assertEquals(Arrays.asList(c, null, a), LicenseBitMapLocalCache.getBitMap(List.of("b", "x", "a")));
		LicenseBitMapLocalCache.putVersion("v1");
		// A null version is expected to be ignored, leaving v1 in place.
		LicenseBitMapLocalCache.putVersion(null);
		assertEquals("v1", LicenseBitMapLocalCache.getVersion());
		LicenseBitMapLocalCache.clear();
		// After clear the map reads as null, not as an empty map.
		assertNull(LicenseBitMapLocalCache.getAllBitMap());
		assertNull(LicenseBitMapLocalCache.getVersion());
	}

	@Test
	void concurrentMergesOfOneAccountKeepEveryEntry() throws Exception {
		RequestContext context = RequestContext.get();
		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<?>> merges = new ArrayList<>();
		for (int t = 0; t < 8; t++) {
			int first = t * 500;
			merges.add(pool.submit(() -> {
				// RequestContext is held per thread, so each pool thread sets the test's context
				// to write into the same account.
				RequestContext.set(context);
				for (int i = first; i < first + 500; i++) {
					LicenseBitMapLocalCache.putBitMap(Map.of("g" + i, RoaringBitmap.bitmapOf(i)));
					LicenseBitMapLocalCache.getBitMap(List.of("g" + first));
				}
			}));
		}
		for (Future<?> merge : merges) {
			// get() rethrows a task's failure as ExecutionException, so an error in any thread
			// fails the test.
			merge.get();
		}
		pool.shutdown();
		assertEquals(4000, LicenseBitMapLocalCache.getAllBitMap().size());
	}

	@Test
	void accountsDoNotSeeEachOther() {
		LicenseBitMapLocalCache.putBitMap(Map.of("a", RoaringBitmap.bitmapOf(1)));
		LicenseConfigLocalCache.putCurrCtrlVersion("v1");
		LicenseGrayLocalCache.setImportedGrayLic(true);
		// Switching to a fresh account mid-test; all three caches must then read as unset for it.
		newAccount();
		assertNull(LicenseBitMapLocalCache.getAllBitMap());
		assertNull(LicenseConfigLocalCache.getCurrCtrlVersion());
		// The flag is a Boolean, so an unset flag reads as null rather than false.
		assertNull(LicenseGrayLocalCache.isImportedGrayLic());
	}

	@Test
	void configCacheKeepsSlotsApart() {
		LicenseConfigLocalCache.putCurrCtrlVersion("cc");
		LicenseConfigLocalCache.putLatestCtrlVersion("lc");
		LicenseConfigLocalCache.putCurrAppCtrlVersion("ca");
		LicenseConfigLocalCache.putLatestAppCtrlVersion("la");
		// As with the bitmap version, a null put is expected to leave la in its slot.
		LicenseConfigLocalCache.putLatestAppCtrlVersion(null);
		assertEquals(List.of("cc", "lc", "ca", "la"), List.of(LicenseConfigLocalCache.getCurrCtrlVersion(),
				LicenseConfigLocalCache.getLatestCtrlVersion(), LicenseConfigLocalCache.getCurrAppCtrlVersion(),
				LicenseConfigLocalCache.getLatestAppCtrlVersion()));
		// The latest control version is also readable through getVersion under the key
		// "VERSION_LATEST_LICENSECONFIG".
		assertEquals("lc", LicenseConfigLocalCache.getVersion("VERSION_LATEST_LICENSECONFIG"));
		LicenseConfigLocalCache.putCurrCtrlConfig(Map.of("k", "cc"));
		LicenseConfigLocalCache.putLatestCtrlConfig(Map.of("k", "lc"));
		LicenseConfigLocalCache.putCurrAPPConfig(Map.of("k", "ca"));
		LicenseConfigLocalCache.putLatestAPPConfig(Map.of("k", "la"));
		assertEquals(List.of(Map.of("k", "cc"), Map.of("k", "lc"), Map.of("k", "ca"), Map.of("k", "la")),
				List.of(LicenseConfigLocalCache.getCurrCtrlConfig(), LicenseConfigLocalCache.getLatestCtrlConfig(),
						LicenseConfigLocalCache.getCurrAPPConfig(), LicenseConfigLocalCache.getLatestAPPConfig()));
		LicenseConfigLocalCache.clear();
		assertNull(LicenseConfigLocalCache.getCurrCtrlVersion());
		assertNull(LicenseConfigLocalCache.getLatestAPPConfig());
	}

	@Test
	void grayCacheFlagsAndFeatures() {
		LicenseGrayLocalCache.setImportedGrayLic(true);
		LicenseGrayLocalCache.setGrayLicExpiringSoon(false);
		LicenseGrayLocalCache.replaceRemindGrayLic(Map.of("days", 3));
		// Each gray clear method drops only its own entry: the imported flag goes here,
		// expiring-soon stays false until its own clear, and the remind map survives both until
		// clear() at the end.
		LicenseGrayLocalCache.clearImportedGrayLicLocCache();
		assertNull(LicenseGrayLocalCache.isImportedGrayLic());
		assertFalse(LicenseGrayLocalCache.isGrayLicExpiringSoon());
		LicenseGrayLocalCache.clearIsGrayLicExpiringSoonLocCache();
		assertNull(LicenseGrayLocalCache.isGrayLicExpiringSoon());
		assertEquals(Map.of("days", 3), LicenseGrayLocalCache.getLicenseGrayRemind());

		Map<String, GrayFeature> features = Map.of("f", new GrayFeature());
		LicenseGrayLocalCache.putGrayFeature(features);
		// assertSame shows the features map is kept as the very object given.
		assertSame(features, LicenseGrayLocalCache.getGrayFeature());
		LicenseGrayLocalCache.removeGrayFeature();
		assertNull(LicenseGrayLocalCache.getGrayFeature());
		LicenseGrayLocalCache.clear();
		assertNull(LicenseGrayLocalCache.getLicenseGrayRemind());
	}

	@Test
	void eachGrayRemoveAllDropsOneLevelOnly() {
		Map<String, Map<String, String>> labels = Map.of("x", Map.of("label", "on"));
		Map<String, GrayFeatScheApp> apps = Map.of("app", new GrayFeatScheApp());
		Map<String, GrayFeatScheObj> objects = Map.of("obj", new GrayFeatScheObj());
		LicenseGrayLocalCache.putGrayFeatScheCld(Map.of("cloud", new GrayFeatScheCld()));
		LicenseGrayLocalCache.putAllGrayCloudLabelInfo(labels);
		LicenseGrayLocalCache.putGrayFeatScheApp(apps);
		LicenseGrayLocalCache.putAllGrayAppLabelInfo(labels);
		LicenseGrayLocalCache.putGrayFeatureSchemeApp(apps);
		LicenseGrayLocalCache.putGrayFeatScheObj(objects);
		// Object-level labels carry one more level, keyed by app.
		LicenseGrayLocalCache.putAllGrayObjectLabelInfo(Map.of("app", labels));
		LicenseGrayLocalCache.putGrayFeatureSchemeObj(objects);

		LicenseGrayLocalCache.removeAllGrayCloudInfo();
		assertNull(LicenseGrayLocalCache.getGrayFeatScheCld());
		assertNull(LicenseGrayLocalCache.getAllGrayCloudLabelInfo());
		assertSame(apps, LicenseGrayLocalCache.getGrayFeatScheApp());

		LicenseGrayLocalCache.removeAllGrayAppInfo();
		assertNull(LicenseGrayLocalCache.getGrayFeatScheApp());
		assertNull(LicenseGrayLocalCache.getAllGrayAppLabelInfo());
		assertNull(LicenseGrayLocalCache.getGrayFeatureSchemeApp());
		assertSame(objects, LicenseGrayLocalCache.getGrayFeatScheObj());
		assertEquals(Map.of("app", labels), LicenseGrayLocalCache.getAllGrayObjectLabelInfo());
		assertSame(objects, LicenseGrayLocalCache.getGrayFeatureSchemeObj());

		LicenseGrayLocalCache.removeAllGrayObjectInfo();
		assertNull(LicenseGrayLocalCache.getGrayFeatScheObj());
		assertNull(LicenseGrayLocalCache.getAllGrayObjectLabelInfo());
		assertNull(LicenseGrayLocalCache.getGrayFeatureSchemeObj());
	}
}
