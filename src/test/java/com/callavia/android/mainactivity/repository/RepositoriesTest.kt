/*
 * Runs every repository call end to end through a real Volley queue against a local PublisherStub
 * server, checking both parsed results and failures. The three repository implementations share
 * one queue, which has a URL rewriter and inline delivery. Each test blocks in runBlocking until
 * its suspending calls return. The notification tests depend on call order, since registration,
 * subscription and token refresh change server state.
 */
package com.callavia.android.mainactivity.repository

import com.android.volley.ExecutorDelivery
import com.android.volley.ParseError
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.callavia.android.config.model.LiveSchedule
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.feed.model.Marker
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PublisherStub

/** Each job through the real repositories and a real Volley queue, pointed at the stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class RepositoriesTest {
    /**
     * This is the host that repository URLs use; the queue's rewriter swaps this prefix for the
     * local server's address, so URLs built from it reach PublisherStub.
     */
    private val site = "https://news-publisher.example"
    private val stub = PublisherStub()
    /**
     * NoCache makes every call reach the server. The direct Executor delivers results on the
     * network thread, so callbacks never wait for the main looper while runBlocking holds the test
     * thread. Without start(), no request would ever be dispatched.
     */
    private val queue = RequestQueue(
        NoCache(), BasicNetwork(HurlStack(HurlStack.UrlRewriter { it.replace(site, stub.url) })), 1,
        ExecutorDelivery(Executor { it.run() })
    ).apply { start() }
    private val main = MainRepositoryImpl(queue)
    private val notifications = NotificationRepositoryImpl(queue)
    private val weather = WeatherRepositoryImpl(queue)

    /**
     * JUnit makes a new instance, and so a new queue and server, for each test; stopping both here
     * frees the network thread and the port.
     */
    @After
    fun stop() {
        queue.stop()
        stub.stop()
    }

    @Test
    fun profileIsTheNewestUnlessAVersionIsChosen() = runBlocking {
        // Version 0 yields the newest profile, here 2; any other number asks for that exact
        // version.
        assertEquals(2, JSONObject(main.getProfile(0)).getInt("version"))
        assertEquals(1, JSONObject(main.getProfile(1)).getInt("version"))
    }

    @Test
    fun configComesForASuffixOrAFullUrl() = runBlocking {
        assertEquals("News", JSONObject(main.getMainConfig("news")).getString("name"))
        // A bare suffix and the same path given as a full URL must give identical text.
        assertEquals(main.getMainConfig("news"), main.getMainConfig("$site/news"))
        assertEquals("Local", JSONArray(main.getSectionsConfig("news")).getJSONObject(0).getString("title"))
    }

    @Test
    fun sectionFeedComesFromTheUrlTheConfigGives() = runBlocking {
        // Fetching a URL taken from the sections config checks that links in config resolve
        // through the same rewritten queue.
        val url = JSONArray(main.getSectionsConfig("news")).getJSONObject(0).getString("feed")
        val items = JSONObject(main.getSectionFeed(url)).getJSONArray("items")
        assertEquals("Council votes on budget", items.getJSONObject(0).getString("title"))
        assertEquals("Bridge reopens", items.getJSONObject(1).getString("title"))
    }

    @Test
    fun recentMarkers() = runBlocking {
        // Marker is a data class, so the lists compare field by field once Gson has filled them.
        assertEquals(listOf(Marker("m1", "Opening kickoff"), Marker("m2", "Halftime")), main.getRecentMarkers("token"))
    }

    @Test
    fun liveScheduleComesFromAUrl() = runBlocking {
        val url = JSONObject(main.getMainConfig("news")).getString("live")
        assertEquals(
            listOf(LiveSchedule("Morning News", "06:00"), LiveSchedule("Evening News", "18:00")),
            main.getLiveVideoSchedule(url)
        )
    }

    @Test
    fun tokenIsRegisteredAndRefreshedWithItsTopics() = runBlocking {
        assertTrue(notifications.registerFirebaseToken("old:token"))
        assertTrue(notifications.subscribe("old:token", "sports"))
        // Refreshing moves the subscription set from the old token to the new one, as the next two
        // assertions check.
        assertTrue(notifications.updateFirebaseToken("old:token", "new:token"))
        assertEquals(listOf(NotificationTopic("sports", "Sports")), notifications.getSubscribedTopics("new:token"))
        assertEquals(emptyList<NotificationTopic>(), notifications.getSubscribedTopics("old:token"))
        // The old token is no longer registered, so a second refresh from it fails.
        assertFalse(notifications.updateFirebaseToken("old:token", "other"))
    }

    @Test
    fun topicsAreSubscribedAndUnsubscribed() = runBlocking {
        notifications.registerFirebaseToken("token")
        assertTrue(notifications.subscribe("token", "breaking"))
        assertTrue(notifications.subscribe("token", "sports"))
        // The id unknown is not in the profile's topic list, so subscribing to it returns false.
        assertFalse(notifications.subscribe("token", "unknown"))
        assertEquals(
            listOf(NotificationTopic("breaking", "Breaking News"), NotificationTopic("sports", "Sports")),
            notifications.getSubscribedTopics("token")
        )
        assertTrue(notifications.unsubscribe("token", "breaking"))
        assertEquals(listOf(NotificationTopic("sports", "Sports")), notifications.getSubscribedTopics("token"))
    }

    @Test
    fun hourlyWeatherCoversTwoDays() = runBlocking {
        val hours = weather.getHourlyWeather("10001")
        assertEquals(48, hours.size)
        // PublisherStub sets base = 10001 % 30 = 11, and hour i reads base + i % 24 / 2, so hour 0
        // gives 11 and hour 47 gives 11 + 23 / 2 = 22.
        assertEquals(HourlyWeather("2026-01-01T00:00", 11), hours.first())
        assertEquals(HourlyWeather("2026-01-02T23:00", 22), hours.last())
    }

    @Test
    fun dailyWeatherCoversAWeek() = runBlocking {
        val days = weather.getDailyWeather("10001")
        assertEquals(7, days.size)
        // Day i has low base + i and high base + 12 + i, so with base 11, day 0 is 23/11 and day 6
        // is 29/17.
        assertEquals(DailyWeather("2026-01-01", 23, 11), days.first())
        assertEquals(DailyWeather("2026-01-07", 29, 17), days.last())
    }

    @Test
    fun failedRequestsAndUnparsableBodiesThrow() {
        // A four-digit zipcode fails PublisherStub's five-digit check with a 400, which
        // BasicNetwork reports as a ClientError, a VolleyError.
        assertThrows(VolleyError::class.java) { runBlocking { weather.getHourlyWeather("1000") } }
        // A file that does not exist gives a 404, reported the same way.
        assertThrows(VolleyError::class.java) { runBlocking { main.getSectionFeed("$site/news/sections/missing.json") } }
        // VolleyGetRequest turns Gson's JsonParseException into a ParseError; this body can't be
        // read as a list of LiveSchedule.
        assertThrows(ParseError::class.java) { runBlocking { main.getLiveVideoSchedule("$site/news/index.json") } }
    }
}
