/*
 * Tests the collection API against the test server. Each test gets its own collection name and
 * seeds or inspects the server's stored rows for it directly. The tests drive LiveOpsObject and
 * LiveOpsQuery through helpers that turn each callback into a blocking call. Each helper puts the
 * callback's arguments into an AtomicReference, then runs the main looper until that reference is
 * set, so that callbacks posted to the looper can run.
 */
package com.igaworks.liveops.example;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.igaworks.liveops.core.LiveOpsException;
import com.igaworks.liveops.core.LiveOpsObject;
import com.igaworks.liveops.core.LiveOpsQuery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 19: collection rows saved, updated, deleted and queried through LiveOpsObject and LiveOpsQuery. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

	private Context context;
	private String coll;
	private Map<String, JsonObject> rows;

	@Before
	public void setUp() {
		// Touching SERVER first runs Backend's static setup, which starts the server and sets the
		// backend properties before any library class reads them.
		Backend.SERVER.url();
		context = RuntimeEnvironment.getApplication();
		// Unique per test, so rows from different tests do not share a collection.
		coll = "Score" + System.nanoTime();
		// The server's own map for this app key and collection: rows put here are seen by queries,
		// and saves and deletes show up here.
		rows = Backend.SERVER.rows("example_app_key", coll);
	}

	@Test
	public void saveGetUpdateDelete() throws Exception {
		LiveOpsObject score = new LiveOpsObject(coll);
		score.put("player", "p1");
		score.put("score", 120);
		score.put("cleared", true);
		assertNull(save(score));
		// Copied before stripping so that the stored row stays untouched. The server adds the id
		// and both timestamps, so removing them leaves just the three values that were put.
		JsonObject row = rows.get(score.getObjectId()).deepCopy();
		row.remove("objectId");
		row.remove("createdAt");
		row.remove("updatedAt");
		assertEquals(JsonParser.parseString("{\"player\":\"p1\",\"score\":120,\"cleared\":true}"), row);

		Object[] got = get(score.getObjectId());
		assertNull(got[1]);
		LiveOpsObject fetched = (LiveOpsObject) got[0];
		assertEquals(coll, fetched.getClassName());
		assertEquals("p1", fetched.getString("player"));

		fetched.put("score", 150);
		// A fetched row keeps its id, so saving it updates in place: there is still one row, and
		// its score is now 150.
		assertNull(save(fetched));
		assertEquals(1, rows.size());
		assertEquals(150, rows.get(score.getObjectId()).get("score").getAsInt());

		assertNull(delete(fetched));
		assertTrue(rows.isEmpty());
	}

	@Test
	public void findWithWhereOrderSkipLimit() throws Exception {
		seed();
		// Traced through seed: score > 10 keeps b 20, c 30 and d 40; descending order gives d, c,
		// b; skip 1 leaves c, b; limit 2 keeps both.
		List<LiveOpsObject> found = find(q -> {
			q.whereGreaterThan("score", 10);
			q.orderDescending("score");
			q.setSkip(1);
			q.setLimit(2);
		});
		assertEquals("c,b", ids(found));
		assertEquals(coll, found.get(0).getClassName());
		assertEquals("abc", found.get(0).getString("name"));
	}

	/** Each where builder sends the operator the server applies; "contains" needs the whole string, taken as it is. */
	@Test
	public void whereOperators() throws Exception {
		seed();
		// With seed, name equal to xab matches only b; score >= 30 gives c and d; < 30 gives a and
		// b; <= 30 adds c; tag exists only on b and d.
		assertEquals("b", ids(find(q -> q.whereEqualTo("name", "xab"))));
		assertEquals("a,c,d", ids(find(q -> q.whereNotEqualTo("name", "xab"))));
		assertEquals("c,d", ids(find(q -> q.whereGreaterThanOrEqualTo("score", 30))));
		assertEquals("a,b", ids(find(q -> q.whereLessThan("score", 30))));
		assertEquals("a,b,c", ids(find(q -> q.whereLessThanOrEqualTo("score", 30))));
		assertEquals("b,d", ids(find(q -> q.whereExists("tag"))));
		assertEquals("a,c", ids(find(q -> q.whereDoesNotExist("tag"))));
		// abc is inside xabcx (a) and abc (c) but not inside xab (b); a.c matches no row, so the
		// dot is not a wildcard.
		assertEquals("a,c", ids(find(q -> q.whereContains("name", "abc"))));
		assertEquals("", ids(find(q -> q.whereContains("name", "a.c"))));
		// With no where clause, all four rows come back, ascending from 10 to 40.
		assertEquals("a,b,c,d", ids(find(q -> q.orderAscending("score"))));
		assertEquals("", ids(find(q -> q.whereEqualTo("name", "none"))));
	}

	/** A server error code, a missing row, the requests the library refuses before sending, and a row it cannot convert. */
	@Test
	public void errorsReachTheCallback() throws Exception {
		LiveOpsObject unknown = new LiveOpsObject(coll);
		unknown.setObjectId("r_unknown");
		unknown.put("score", 1);
		// For an id the server does not know, its error code comes back behind the prefix "Message
		// from server: ", and no row is created.
		assertEquals("Message from server: CANT_FIND_DOCUMENT", save(unknown).getMessage());
		assertEquals("Message from server: CANT_FIND_DOCUMENT", delete(unknown).getMessage());
		assertTrue(rows.isEmpty());
		// While UserTest.serverAnswers overrides createRow, saving a new row ends in the library's
		// JSON error.
		try (AutoCloseable refused = UserTest.serverAnswers("/v1/collections/createRow", 4, new AtomicInteger())) {
			LiveOpsObject notCreated = new LiveOpsObject(coll);
			notCreated.put("score", 1);
			assertEquals("Save ERROR: JSON Error", save(notCreated).getMessage());
		}
		// A missing row is not an error: the callback gets null for both the object and the
		// exception.
		Object[] got = get("r_unknown");
		assertNull(got[0]);
		assertNull(got[1]);

		// The library refuses these three before sending anything, each with its own message.
		assertEquals("Empty Object ID!", ((LiveOpsException) get("")[1]).getMessage());
		assertEquals("Save ERROR: ClassName is null", save(new LiveOpsObject()).getMessage());
		LiveOpsObject noId = new LiveOpsObject(coll);
		noId.setObjectId(null);
		assertEquals("Object ID is null", delete(noId).getMessage());

		// Stored under the class's simple name, which is the collection that the NoDefault query
		// reads.
		Backend.SERVER.rows("example_app_key", "NoDefault").put("n1", JsonParser.parseString("{'objectId':'n1'}").getAsJsonObject());
		AtomicReference<Object[]> done = new AtomicReference<>();
		LiveOpsQuery.getQuery(NoDefault.class).getInBackground("n1", context, (o, e) -> done.set(new Object[] {o, e}));
		// The row is found, but a NoDefault cannot be made from it, so the callback gets the
		// convert error.
		assertEquals("JSON convert error!", ((LiveOpsException) await(done)[1]).getMessage());
	}

	/** An app's row class that the library cannot create. */
	public static class NoDefault extends LiveOpsObject {
		/**
		 * NoDefault has only this one-argument constructor, and errorsReachTheCallback depends on
		 * that to get the convert error.
		 */
		public NoDefault(String name) {
		}
	}

	/**
	 * Four rows: scores 10 to 40, a tag only on b and d, and names chosen so that "abc" is inside
	 * a and c only.
	 */
	private void seed() {
		String[] json = {
				"{'objectId':'a','name':'xabcx','score':10}",
				"{'objectId':'b','name':'xab','score':20,'tag':'t'}",
				"{'objectId':'c','name':'abc','score':30}",
				"{'objectId':'d','name':'zzz','score':40,'tag':'t'}"};
		for (String j : json) {
			JsonObject row = JsonParser.parseString(j).getAsJsonObject();
			rows.put(row.get("objectId").getAsString(), row);
		}
	}

	/**
	 * Returns the callback's exception, or null on success.
	 */
	private LiveOpsException save(LiveOpsObject o) {
		AtomicReference<Object[]> done = new AtomicReference<>();
		o.save(context, e -> done.set(new Object[] {e}));
		return (LiveOpsException) await(done)[0];
	}

	private LiveOpsException delete(LiveOpsObject o) {
		AtomicReference<Object[]> done = new AtomicReference<>();
		o.delete(context, e -> done.set(new Object[] {e}));
		return (LiveOpsException) await(done)[0];
	}

	/**
	 * Returns {object, exception} as the callback gave them.
	 */
	private Object[] get(String objectId) {
		AtomicReference<Object[]> done = new AtomicReference<>();
		LiveOpsQuery.getQuery(coll).getInBackground(objectId, context, (o, e) -> done.set(new Object[] {o, e}));
		return await(done);
	}

	@SuppressWarnings("unchecked")
	private List<LiveOpsObject> find(Consumer<LiveOpsQuery<LiveOpsObject>> build) {
		LiveOpsQuery<LiveOpsObject> q = LiveOpsQuery.getQuery(coll);
		build.accept(q);
		AtomicReference<Object[]> done = new AtomicReference<>();
		q.findInBackground(context, (list, e) -> done.set(new Object[] {list, e}));
		Object[] r = await(done);
		assertNull(r[1]);
		return (List<LiveOpsObject>) r[0];
	}

	private static String ids(List<LiveOpsObject> found) {
		return found.stream().map(LiveOpsObject::getObjectId).collect(Collectors.joining(","));
	}

	/**
	 * Waits up to 30 s of real time, running the main looper every 50 ms.
	 */
	private static Object[] await(AtomicReference<Object[]> done) {
		Backend.await("the callback", () -> done.get() != null);
		return done.get();
	}
}
