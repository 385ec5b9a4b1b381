/*
 * Integration tests of LicenseConfigUtil, each under a fresh account with the three rows
 * LicenseExample writes. They check the first load from the database and the later Redis refill,
 * single-key lookups, and that a newer Redis version replaces the local map. They also check that
 * readers blocked on the reload lock see what Redis got meanwhile, that matching versions skip the
 * database, that an empty table reloads Redis at once and that the circuit breaker stops the
 * reload.
 */
package kd.bos.license.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.license.example.LicenseExample;
import kd.bos.license.service.cache.LicenseCacheMrg;

/** Runs against the Redis and PostgreSQL servers that .ci/run starts; each test has its own account. */
class LicenseConfigUtilTest {

	/**
	 * From the rows: A has g1 and g2, B has g3, plus the DATA_LOADED marker that reloadCtrlGroup
	 * writes.
	 */
	private static final Map<String, String> APPS = Map.of("DATA_LOADED", "DATA_LOADED", "A", "g1;g2", "B", "g3");

	/**
	 * "AX" joins two group_module entries, and "BY" is "g3_null" because g3 has no module.
	 */
	private static final Map<String, String> CTRL = Map.of("DATA_LOADED", "DATA_LOADED", "AX", "g1_m1;g2_m2", "BY", "g3_null");

	@BeforeEach
	void newAccountAndRows() throws Exception {
		// Redis keys end in the account id, so a new account starts with empty Redis entries; the
		// database is shared, so its rows are reset each time.
		RequestContext.set(new RequestContext(UUID.randomUUID().toString()));
		LicenseExample.resetTables(new String[][] { { "g1", "A", "X", "m1" }, { "g2", "A", "X", "m2" }, { "g3", "B", "Y", null } });
	}

	private static void awaitRefill() throws InterruptedException {
		// reloadCtrlGroup versions the latest control-group type last, so once it is set all four
		// types are written; after about 10 s the wait gives up and the assertions decide.
		for (int i = 0; i < 100 && LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getLatestTypeCtrlGroup()) == null; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	void firstCallLoadsFromDatabaseThenRedisIsRefilled() throws Exception {
		assertEquals(APPS, LicenseConfigUtil.getCurrAppConfig());
		assertEquals(APPS, LicenseConfigUtil.getLatestAppConfig());
		assertEquals(CTRL, LicenseConfigUtil.getCurrLicenseConfig());
		assertEquals(CTRL, LicenseConfigUtil.getLatestLicenseConfig());
		awaitRefill();
		assertEquals(APPS, LicenseCacheMrg.getCache(LicenseCacheMrg.getType4LicenseGroupConfig()));
		assertEquals(APPS, LicenseCacheMrg.getCache(LicenseCacheMrg.getLatestTypeLicenseGroupConfig()));
		assertEquals(CTRL, LicenseCacheMrg.getCache(LicenseCacheMrg.getType4CtrlGroup()));
		assertEquals(CTRL, LicenseCacheMrg.getCache(LicenseCacheMrg.getLatestTypeCtrlGroup()));
		assertNotNull(LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4LicenseGroupConfig()));
	}

	@Test
	void singleKeyLookup() {
		assertEquals("g1_m1;g2_m2", LicenseConfigUtil.getCurrLicenseConfig("AX"));
		assertNull(LicenseConfigUtil.getLatestLicenseConfig("ZZ"));
	}

	@Test
	void newerRedisVersionReplacesLocalMap() throws Exception {
		LicenseConfigUtil.getLatestLicenseConfig();
		awaitRefill();
		String type = LicenseCacheMrg.getLatestTypeCtrlGroup();
		// "newer" differs from the generated version, so the next lookup must take Redis's map; CZ
		// is not in the database, so g9_m9 can come only from Redis.
		LicenseCacheMrg.putCache(type, "CZ", "g9_m9");
		LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type), "newer");
		assertEquals("g9_m9", LicenseConfigUtil.getLatestLicenseConfig("CZ"));
		assertEquals("g9_m9", LicenseConfigUtil.getLatestLicenseConfig().get("CZ"));
		String appType = LicenseCacheMrg.getType4LicenseGroupConfig();
		LicenseCacheMrg.putCache(appType, "C", "g9");
		LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(appType), "newer");
		assertEquals("g9", LicenseConfigUtil.getCurrAppConfig().get("C"));
	}

	@Test
	void redisChangedWhileWaitingOnTheLockIsServed() throws Exception {
		LicenseConfigUtil.getLatestLicenseConfig();
		awaitRefill();
		RequestContext context = RequestContext.get();
		List<FutureTask<Map<String, String>>> reads = List.of(
				new FutureTask<>(() -> { RequestContext.set(context); return LicenseConfigUtil.getCurrAppConfig(); }),
				new FutureTask<>(() -> { RequestContext.set(context); return LicenseConfigUtil.getLatestLicenseConfig(); }));
		// The test holds the reload lock of this account, so both readers block; the loop waits
		// until each reader is parked (WAITING) or already done.
		try (DLock dlock = DLock.createReentrant("reloadLicConfigLocalCache_" + context.getAccountId())) {
			dlock.lock();
			for (FutureTask<Map<String, String>> read : reads) {
				Thread reader = new Thread(read);
				reader.start();
				while (reader.getState() != Thread.State.WAITING && !read.isDone()) {
					Thread.sleep(10);
				}
			}
			// Redis changes only while the readers wait, so g9 in their results shows that a
			// waiter rereads Redis after it gets the lock.
			for (String type : List.of(LicenseCacheMrg.getType4LicenseGroupConfig(), LicenseCacheMrg.getLatestTypeCtrlGroup())) {
				LicenseCacheMrg.putCache(type, "C", "g9");
				LicenseCacheMrg.setVersion(LicenseCacheMrg.getTypeLicenseConfigVersion(type), "newer");
			}
		}
		for (FutureTask<Map<String, String>> read : reads) {
			assertEquals("g9", read.get().get("C"));
		}
		assertEquals("g9", LicenseConfigUtil.getCurrAppConfig().get("C"));
		assertEquals("g9", LicenseConfigUtil.getLatestLicenseConfig().get("C"));
	}

	@Test
	void matchingVersionsServeLocalMapWithoutDatabase() throws Exception {
		LicenseConfigUtil.getCurrLicenseConfig();
		awaitRefill();
		assertEquals(CTRL, LicenseConfigUtil.getCurrLicenseConfig());
		// The database now holds only g5, yet CTRL is still served, so with matching versions the
		// database is not read.
		LicenseExample.resetTables(new String[][] { { "g5", "E", "F", "m5" } });
		assertEquals(CTRL, LicenseConfigUtil.getCurrLicenseConfig());
		assertEquals("g3_null", LicenseConfigUtil.getCurrLicenseConfig("BY"));
	}

	@Test
	void emptyTableReloadsRedisAtOnce() throws Exception {
		// With no rows, loadCtrlGroup returns false and Redis is reloaded at once, giving only the
		// marker.
		LicenseExample.resetTables(new String[0][]);
		Map<String, String> marker = Map.of("DATA_LOADED", "DATA_LOADED");
		assertEquals(marker, LicenseConfigUtil.getCurrAppConfig());
		String version = LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4CtrlGroup());
		assertNotNull(version);
		assertEquals(marker, LicenseConfigUtil.getCurrLicenseConfig());
		// The version is unchanged, so the second lookup found the marker in Redis and did not
		// reload again.
		assertEquals(version, LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4CtrlGroup()));
	}

	@Test
	void circuitBreakerStopsTheReload() throws Exception {
		LicenseExample.resetTables(new String[0][]);
		// The breaker is set under type "ctrl" before any load; with an empty table the result is
		// an empty map and no version is written.
		LicenseCacheMrg.putCache(LicenseCacheMrg.getLicenseCircuitBreakerType(), "ctrl", "true");
		assertEquals(Map.of(), LicenseConfigUtil.getCurrAppConfig());
		assertNull(LicenseConfigUtil.getRedisVersion(LicenseCacheMrg.getType4LicenseGroupConfig()));
	}
}
