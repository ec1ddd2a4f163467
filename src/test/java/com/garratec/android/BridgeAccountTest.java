/*
 * Drives the shell's account ops (auth, session, logout, api) through ShellHarness.request as JSON
 * messages against StandInServer. Each test checks both the bridge reply and what the shell's
 * ApiClient keeps in SessionStore. setUp starts the server and builds a new harness for every
 * test, and tearDown stops the server. The helpers build a request, then either assert success and
 * return its data or assert failure and return the error status. Signing in takes two steps:
 * login/start reports that verification is needed, and login/verify sends the code read back with
 * StandInServer.lastCode.
 */
package com.garratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.StandInServer;
import session.SessionStore;

/** Bridge ops against the stand-in server: auth, session, logout, api. */
@RunWith(RobolectricTestRunner.class)
public class BridgeAccountTest {
    private static final String DEMO = "demo@berry.example";
    private ShellHarness harness;
    /**
     * Request id counter. JUnit makes a new instance per test, so the ids run r0, r1, … from zero
     * in each test.
     */
    private int next;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        harness = new ShellHarness();
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    private JSONObject call(String op, String more) throws Exception {
        // The message is built by concatenation, so more must be empty or start with a comma.
        // Values go in unescaped, so callers pass only strings without quotes or backslashes.
        return harness.request("{\"id\":\"r" + next++ + "\",\"op\":\"" + op + "\"" + more + "}");
    }

    private JSONObject ok(String op, String more) throws Exception {
        JSONObject reply = call(op, more);
        // The whole reply is the assertion message, so a failure shows the error the bridge
        // returned.
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("data");
    }

    private int status(String op, String more) throws Exception {
        JSONObject reply = call(op, more);
        assertFalse(reply.toString(), reply.getBoolean("ok"));
        return reply.getJSONObject("error").getInt("status");
    }

    private JSONObject auth(String route, String body) throws Exception {
        // body is raw JSON text inserted as is, so both "null" and an object literal work.
        return ok("auth", ",\"path\":\"" + route + "\",\"body\":" + body);
    }

    private JSONObject api(String method, String path, String body) throws Exception {
        return ok("api", ",\"method\":\"" + method + "\",\"path\":\"" + path + "\",\"body\":" + body);
    }

    private JSONObject stored() throws Exception {
        // Reads the store behind the shell's ApiClient directly, which exposes the tokens that
        // bridge replies leave out. An empty object (length 0) means no session is stored.
        return ((SessionStore) harness.shell.apiClient.store).readSession();
    }

    private JSONObject signIn() throws Exception {
        JSONObject started = auth("login/start", "{\"email\":\"" + DEMO + "\",\"password\":\"berry-demo\"}");
        assertTrue(started.getBoolean("verificationRequired"));
        // lastCode returns the verification code the server issued for that e-mail during
        // login/start.
        return auth("login/verify", "{\"email\":\"" + DEMO + "\",\"code\":\"" + StandInServer.lastCode(DEMO) + "\"}");
    }

    @Test
    public void signsInThroughTheBridgeAndLogsOut() throws Exception {
        assertFalse(ok("session", "").getBoolean("signedIn"));

        JSONObject started = auth("login/start", "{\"email\":\"" + DEMO + "\",\"password\":\"berry-demo\"}");
        assertEquals(30, started.getInt("retryAfter"));
        assertFalse(started.has("accessToken"));
        String code = StandInServer.lastCode(DEMO);
        // Picks a code that always differs from the real one: if the real code is 000000 the wrong
        // one is 111111, otherwise it is 000000.
        String wrong = code.equals("000000") ? "111111" : "000000";
        assertEquals(401, status("auth", ",\"path\":\"login/verify\",\"body\":{\"email\":\"" + DEMO + "\",\"code\":\"" + wrong + "\"}"));
        // A rejected verification must leave nothing in the store.
        assertEquals(0, stored().length());

        JSONObject session = auth("login/verify", "{\"email\":\"" + DEMO + "\",\"code\":\"" + code + "\"}");
        assertTrue(session.getBoolean("signedIn"));
        assertEquals(DEMO, session.getJSONObject("user").getString("email"));
        assertEquals("p1", session.getString("activeProfileId"));
        // The session reply carries no token, while the store keeps one.
        assertFalse(session.has("accessToken"));
        // Stored encrypted: the token is not readable in the preferences file.
        String token = stored().getString("accessToken");
        // Scans the raw berry_session preferences; the test fails if the token appears there in
        // readable form.
        assertFalse(harness.shell.getSharedPreferences("berry_session", 0).getAll().toString().contains(token));
        assertEquals("Demo", ok("session", "").getJSONObject("activeProfile").getString("name"));

        JSONObject out = ok("logout", "");
        // remoteRevoked is true when the server accepted the logout.
        assertTrue(out.getBoolean("remoteRevoked"));
        assertFalse(ok("session", "").getBoolean("signedIn"));
        assertEquals(0, stored().length());
    }

    @Test
    public void authRoutesRunTheirVerificationAndOthersAreRefused() throws Exception {
        // The server's status and message reach the page; a refused route gets the generic message.
        JSONObject error = call("auth", ",\"path\":\"login/start\",\"body\":{\"email\":\"" + DEMO + "\",\"password\":\"nope\"}")
                .getJSONObject("error");
        assertEquals(401, error.getInt("status"));
        assertEquals("E-mail ou senha incorretos.", error.getString("message"));
        // refresh is not an allowed auth route, so it gets the generic message rather than a
        // server one.
        assertEquals("Nao foi possivel concluir. Tente novamente.",
                call("auth", ",\"path\":\"refresh\"").getJSONObject("error").getString("message"));

        String fresh = "new@berry.example";
        assertTrue(auth("register/start", "{\"name\":\"New\",\"email\":\"" + fresh + "\",\"password\":\"secret-123\"}")
                .getBoolean("verificationRequired"));
        // A resend right after register/start is refused with 429 because the retry wait has not
        // passed; setting retryAfterSeconds to 0 lets the next one through.
        assertEquals(429, status("auth", ",\"path\":\"resend\",\"body\":{\"email\":\"" + fresh + "\"}"));
        StandInServer.retryAfterSeconds = 0;
        assertTrue(auth("resend", "{\"email\":\"" + fresh + "\"}").getBoolean("verificationRequired"));
        JSONObject registered = auth("register/verify", "{\"email\":\"" + fresh + "\",\"code\":\"" + StandInServer.lastCode(fresh) + "\"}");
        assertEquals(fresh, registered.getJSONObject("user").getString("email"));

        assertTrue(auth("password/forgot", "{\"email\":\"" + DEMO + "\"}").getBoolean("verificationRequired"));
        // The first password/forgot with only an e-mail asks for a code; the second, with code and
        // new password, signs the user in and stores the session.
        JSONObject reset = auth("password/forgot", "{\"email\":\"" + DEMO + "\",\"code\":\"" + StandInServer.lastCode(DEMO)
                + "\",\"password\":\"another-pass\"}");
        assertEquals(DEMO, reset.getJSONObject("user").getString("email"));
        assertEquals(DEMO, stored().getJSONObject("user").getString("email"));

        // Routes the server has but the bridge does not allow are refused before any call.
        for (String route : new String[] {"refresh", "logout", "login/start/", "../login/start", ""}) {
            // The route is the assertion message. The refreshToken body shows these routes are
            // refused even with a plausible body: a trailing slash, a parent-directory prefix and
            // an empty route all give 400.
            assertEquals(route, 400, status("auth", ",\"path\":\"" + route + "\",\"body\":{\"refreshToken\":\"x\"}"));
        }
        // The refused requests left the stored session as it was.
        assertEquals(DEMO, stored().getJSONObject("user").getString("email"));
    }

    @Test
    public void logoutClearsTheLocalSessionWhenTheServerFails() throws Exception {
        signIn();
        // With the server down, the remote logout fails, yet the local session must still be
        // cleared.
        StandInServer.stop();
        JSONObject out = ok("logout", "");
        // The data object itself carries ok true alongside remoteRevoked false.
        assertTrue(out.getBoolean("ok"));
        assertFalse(out.getBoolean("remoteRevoked"));
        assertEquals(0, stored().length());
        assertFalse(ok("session", "").getBoolean("signedIn"));
    }

    /** A logout while a token refresh holds the lock clears the session that the refresh stores. */
    @Test
    public void logoutWaitsForATokenRefreshInFlight() throws Exception {
        signIn();
        JSONObject refreshed = stored();
        // The reply count before posting is the index where the logout reply will land.
        int before = harness.page.replies.size();
        // The test holds the lock as a refresh does from reading the session until it stores the new one.
        synchronized (ApiClient.LOCK) {
            // Posted without waiting; the logout runs on another thread and must block on
            // ApiClient.LOCK held here.
            harness.page.postMessage("BerryHost", ShellHarness.ORIGIN, true, "{\"id\":\"o1\",\"op\":\"logout\"}");
            long deadline = System.currentTimeMillis() + 10000;
            // Polls every 5 ms until the logout thread is blocked inside ApiClient.logout, the
            // session is already empty, or 10 seconds pass.
            while (stored().length() > 0 && !waitingInLogout() && System.currentTimeMillis() < deadline) {
                Thread.sleep(5);
            }
            ((SessionStore) harness.shell.apiClient.store).writeSession(refreshed);
        }
        assertTrue(harness.reply(before).getJSONObject("data").getBoolean("remoteRevoked"));
        // An empty store proves the logout ran after the write, not before it.
        assertEquals(0, stored().length());
    }

    private static boolean waitingInLogout() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // Arrays.toString of the frames includes class and method names, so a BLOCKED thread
            // whose stack mentions ApiClient.logout counts as waiting.
            if (t.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(t.getValue()).contains("ApiClient.logout")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void apiCallsAndTheirSessionMerges() throws Exception {
        signIn();
        assertEquals(DEMO, api("GET", "bootstrap", "null").getJSONObject("user").getString("email"));
        assertEquals(1, api("GET", "animes?q=night", "null").getInt("total"));
        // Creating a profile returns the new profile, here p101.
        assertEquals("p101", api("POST", "profiles", "{\"name\":\"Guest\"}").getJSONObject("profile").getString("id"));

        // PATCH: a profile other than the active one leaves the session; the active one and settings merge.
        api("PATCH", "profiles/p101", "{\"name\":\"Guest 2\"}");
        // Renaming p101, which is not active, leaves the stored activeProfile still named Demo.
        assertEquals("Demo", stored().getJSONObject("activeProfile").getString("name"));
        api("PATCH", "profiles/p1", "{\"name\":\"Main\"}");
        assertEquals("Main", stored().getJSONObject("activeProfile").getString("name"));
        api("PATCH", "settings", "{\"name\":\"Renamed\"}");
        assertEquals("Renamed", stored().getJSONObject("user").getString("name"));

        // profiles/select stores the confirmed profile; deleting the active profile clears it.
        api("POST", "profiles/select", "{\"profileId\":\"p101\"}");
        assertEquals("p101", stored().getString("activeProfileId"));
        assertEquals("Guest 2", ok("session", "").getJSONObject("activeProfile").getString("name"));
        api("DELETE", "profiles/p101", "null");
        // Deleting the active profile removes both activeProfileId and activeProfile but keeps the
        // tokens.
        assertFalse(stored().has("activeProfileId") || stored().has("activeProfile"));
        assertTrue(ok("session", "").isNull("activeProfile"));
        assertTrue(stored().has("accessToken"));

        // Outside the allow-list: refused as bad requests, the session untouched.
        String[][] refused = {{"PUT", "settings"}, {"PATCH", "settings?x=1"}, {"DELETE", "settings"}, {"POST", "progress"},
                {"GET", "watch/ep-0001"}, {"GET", "animes/../auth/refresh"}, {"GET", "/bootstrap"}, {"GET", "animes/a1#x"}, {"", "home"}};
        for (String[] r : refused) {
            assertEquals(r[0] + " " + r[1], 400, status("api", ",\"method\":\"" + r[0] + "\",\"path\":\"" + r[1] + "\""));
        }
        // A server error comes through with its status.
        assertEquals(409, status("api", ",\"method\":\"GET\",\"path\":\"home\""));
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceAndRetried() throws Exception {
        signIn();
        JSONObject before = stored();
        // The server now rejects the current access token, so the bridge refreshes once and
        // retries. Both tokens rotate while sessionId stays the same.
        StandInServer.expireAccessTokens();
        assertEquals("p1", api("GET", "profiles", "null").getString("activeProfileId"));
        JSONObject after = stored();
        assertNotEquals(before.getString("accessToken"), after.getString("accessToken"));
        assertNotEquals(before.getString("refreshToken"), after.getString("refreshToken"));
        assertEquals(before.getString("sessionId"), after.getString("sessionId"));

        // The refreshed token is expired too: one refresh, one retry, then the 401 reaches the page.
        StandInServer.accessTokenMillis = 0;
        StandInServer.expireAccessTokens();
        assertEquals(401, status("api", ",\"method\":\"GET\",\"path\":\"profiles\""));
        JSONObject kept = stored();
        assertNotEquals(after.getString("refreshToken"), kept.getString("refreshToken"));

        // A refresh token the server no longer knows ends the local session.
        StandInServer.stop();
        // The restarted server no longer knows the stored refresh token; the failed refresh
        // empties the store.
        StandInServer.start();
        assertEquals(401, status("api", ",\"method\":\"GET\",\"path\":\"profiles\""));
        assertEquals(0, stored().length());
    }
}
